package com.ixdalio.rx.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.network.user.UserModel

/** Platform picker: the platforms by name, [curPlatformId] preselected; [onSelect] gets the chosen name and id. */
class SelectPlatformView(
    private val activity: Activity,
    private val curPlatformId: String?,
    platforms: List<UserModel.PlatformIdsModel>?,
    private val onSelect: (label: String, id: String) -> Unit
) {
    // A platform without an id cannot be switched to.
    private val platforms = platforms?.filter { it.platformId != null } ?: emptyList()

    fun show() {
        val labels = platforms.map { it.platformName ?: "" }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("选择平台")
            .setSingleChoiceItems(labels, platforms.indexOfFirst { it.platformId == curPlatformId }) { dialog, which ->
                dialog.dismiss()
                onSelect(labels[which], platforms[which].platformId!!)
            }
            .show()
    }
}
