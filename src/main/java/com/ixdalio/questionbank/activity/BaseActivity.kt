/*
 * Gives subclasses a fixed start: onCreate sets the layout from getLayoutResId and only then calls
 * init, so init can look up views.
 */
package com.ixdalio.questionbank.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutResId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        init()
    }
}
