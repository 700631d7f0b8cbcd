/*
 * Shows a single-choice dialog of the two sex labels. It preselects the label that matches the
 * Tool gender code and checks none for any other code. Tapping a label closes the dialog and
 * passes that label, not a code, to the listener.
 */
package com.ixdalio.rx.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.utils.Tool

/** Sex picker: 男/女, preselecting [gender] (Tool.GENDER_*); the chosen label goes to [listener]. */
class SelectGenderView(private val activity: Activity, private val gender: Int, private val listener: OnGenderChangeListener) {

    interface OnGenderChangeListener {
        fun onGenderChange(sex: String)
    }

    fun show() {
        val labels = arrayOf("男", "女")
        val checked = when (gender) {
            Tool.GENDER_MALE -> 0
            Tool.GENDER_FEMALE -> 1
            else -> -1
        }
        AlertDialog.Builder(activity)
            .setTitle("选择性别")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                listener.onGenderChange(labels[which])
            }
            .show()
    }
}
