/*
 * A comment dialog anchored to the bottom of the screen and as wide as it. The send button rejects
 * blank text with a toast; otherwise it passes the text to the listener and closes.
 */
package com.ixdalio.rx.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.ixdalio.qx.R
import com.ixdalio.rx.listener.ClickToCommentListener

/** 评论输入框: a bottom dialog whose send button hands the text to listener and closes. */
class sendCommentView(activity: Activity, private val listener: ClickToCommentListener) : Dialog(activity) {

    val comment_text: EditText

    init {
        setContentView(R.layout.dialog_send_comment)
        comment_text = findViewById(R.id.send_comment_et)
        // The gravity and size are applied to the window after the content view is set; the window
        // may be null, hence the safe call.
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        findViewById<Button>(R.id.send_comment_btn).setOnClickListener {
            val content = comment_text.text.toString()
            // Text of only whitespace counts as blank, but text that is not blank is passed on
            // untrimmed.
            if (content.isBlank()) {
                Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            listener.toComment(content)
            dismiss()
        }
    }
}
