/*
 * Runs an optional listener when the back key is released while this field has focus; onKeyPreIme
 * sees the key before the input method does.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/** EditText that reports the back key, which otherwise only closes the soft keyboard. */
class BackEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private var backListener: (() -> Unit)? = null

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backListener?.invoke()
        }
        // The result of super is still returned, so the key goes on to the keyboard and the screen
        // as usual.
        return super.onKeyPreIme(keyCode, event)
    }
}
