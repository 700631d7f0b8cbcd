/*
 * Collects a trimmed name and ID number and passes them to FaceKit.realNameAuth, setting result
 * code 17 and finishing when the callback reports success. Two TextWatchers keep the name and
 * idCard fields in step with the inputs, and optional intent extras can pre-fill both. The next
 * button validates the fields before calling FaceKit. The back key is swallowed, so in this code
 * the screen closes itself only from the success branch.
 */
package com.ixdalio.rx.activity

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceKit

class RealNameAuthActivity : BaseActivity() {
    /**
     * Trimmed copies of the two inputs, kept current by the watchers. goToFacePick reads these
     * fields rather than the views, so input made only of spaces counts as empty.
     */
    private var name = ""
    private var idCard = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_real_name_auth
    }

    override fun initSubView() {
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.apply {
            text = getText(R.string.real_name_auth)
        }
        window.decorView.apply {
            setBackgroundColor(ContextCompat.getColor(this@RealNameAuthActivity, R.color.background))
        }
       // The watchers must be attached before the auto-fill below, because setText then fires
       // onTextChanged and fills name and idCard. If the auto-fill ran first, both fields would
       // stay empty until the user edited the inputs.
       initRealNameWatcher()
        initIdWatcher()
        findViewById<AppCompatButton>(R.id.realNameNextButton)?.apply {
            this.setOnClickListener {
                goToFacePick()
            }
        }
        val autoFillName= intent.getStringExtra("realName")
        val autoFillId= intent.getStringExtra("idCard")
        // Auto-fill happens only when both extras are present and non-empty. A single extra fills
        // neither input.
        if (!autoFillName.isNullOrEmpty()&&!autoFillId.isNullOrEmpty()){
            findViewById<AppCompatEditText>(R.id.realName)?.setText(autoFillName)
            findViewById<AppCompatEditText>(R.id.realNameId)?.setText(autoFillId)
            findViewById<AppCompatTextView>(R.id.realNameAutoFillHit)?.visibility=View.VISIBLE
        }
    }

    private fun initRealNameWatcher() {
        findViewById<AppCompatEditText>(R.id.realName)?.apply {
            addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    name=s.toString().trim()
                }
            })
        }
    }

    private fun initIdWatcher() {
        findViewById<AppCompatEditText>(R.id.realNameId)?.apply {
            addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    idCard=s.toString().trim()
                }
            })
        }
    }

    /**
     * Left empty so that back presses routed here do not run the default behaviour of finishing
     * the activity.
     */
    override fun onBackPressed() {
    }

    /**
     * Consumes the key-down of the back key so it never reaches the default handling. Key-up
     * events and other keys fall through to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun goToFacePick() {
        // The checks run in order and stop at the first failure, showing a toast: empty name, then
        // empty ID, then an ID shorter than 18 characters. A 17-character ID is rejected, while
        // any length of 18 or more passes, since there is no upper bound here.
        if (name.isEmpty()) {
            Toast.makeText(this@RealNameAuthActivity, getText(R.string.please_fill_name), Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (idCard.isEmpty()) {
            Toast.makeText(this@RealNameAuthActivity,getText(R.string.please_fill_id) , Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (idCard.length < 18) {
            Toast.makeText(
                this@RealNameAuthActivity,
                getText(R.string.please_input_right_id_card),
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        Log.d(RealNameAuthActivity::class.simpleName, "start real name auth")
        // The callback receives a Boolean. On false nothing happens, and the user stays on this
        // screen.
        FaceKit.realNameAuth(this@RealNameAuthActivity, name, idCard) {
            if (it) {
                Toast.makeText(this@RealNameAuthActivity, getText(R.string.auth_success), Toast.LENGTH_SHORT).show()
                // result code telling the caller the auth succeeded
                this@RealNameAuthActivity.setResult(17)
                this@RealNameAuthActivity.finish()
            }
        }
    }
}
