/*
 * Lets the user enter or confirm a nickname and then submits it to the server. initData fills the
 * field from the intent extra only when a login name is already stored, and wires the clear
 * button, the protocol link and the submit button. Both the submit button and the back key run
 * sendPostRequest, which checks the name and the network before updateNickName sends it together
 * with the login name from the intent. On success the returned user is stored, UserTitleActivity
 * may be opened, the screen finishes and a LOGIN_ACTION broadcast is sent. onResume and onPause
 * start and end page tracking under the same page label.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

class UserSureActivity : BaseActivity() {


    companion object {
        /**
         * The extra key string is spelled differently from the constant's name, so callers must
         * use the constant rather than retype the key.
         */
        const val KEY_NICK_NAME = "NIKE_NAME"
        const val KEY_LOGIN_NAME = "LOGIN_NAME"
        private const val TAG = "UserSureActivity"
    }

    /**
     * Only the nickname field is handled; a watcher built with any other view id does nothing.
     */
    private inner class EditTextWatcher(private val viewId: Int) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (viewId == R.id.editRegisterUName) {

                val editTextUName = findViewById<EditText>(R.id.editRegisterUName)
                // The trim predicate drops spaces and control characters at both ends, so "
                // Bob\t" becomes "Bob".
                var name = editTextUName?.text.toString().trim { it <= ' ' }

                // Blank text hides the clear button, so a field holding only "   " shows no clear
                // button.
                findViewById<ImageButton>(R.id.nickname_clear)?.visibility =
                    if (name.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_sure
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text="完善信息"
        findViewById<EditText>(R.id.editRegisterUName)?.addTextChangedListener(
            EditTextWatcher(
                R.id.editRegisterUName
            )
        )
        // A missing extra becomes an empty string, which the isNotBlank check below then skips.
        val nickName = intent.getStringExtra(KEY_NICK_NAME) ?: ""
        val loginName =
            UserManager.getLoginName(context)
        // The field is prefilled only when a login name is stored and the passed nickname has
        // visible characters; otherwise it keeps its layout text.
        if (loginName.isNotEmpty() && nickName.isNotBlank()) {
            findViewById<EditText>(R.id.editRegisterUName)?.setText(nickName)
        }
        setClick()
    }

    override fun initSubView() {

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("完善信息页")
        RXAnalyties.onPuase(this, "完善信息页")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("完善信息页")
        RXAnalyties.onResume(this, "完善信息页")
    }

    private fun setClick() {
        // These are typed as non-null, so each view must exist in the layout or this method fails.
        val procotolText1: TextView = findViewById(R.id.procotol_text1)
        val buttonLogin: Button = findViewById(R.id.buttonLogin)
        val clearButton: ImageButton = findViewById(R.id.nickname_clear)

        procotolText1.setOnClickListener {
            val intent = Intent(context, ProcotolActivity::class.java)
            intent.putExtra("ProtocolType", 9990)
            context.startActivity(intent)
        }
        buttonLogin.setOnClickListener {
            sendPostRequest()
        }
        // Clearing the text fires the watcher, which hides this button again.
        clearButton.setOnClickListener {
            val editTextUName = findViewById<EditText>(R.id.editRegisterUName)
            editTextUName?.setText("")
        }
    }


    private fun sendPostRequest() {
        val uname: EditText? = findViewById(R.id.editRegisterUName)
        val name = uname?.text.toString().trim { it <= ' ' }
        // The checks run in order (blank, rejected by Tool.isStringlegal, offline); each failure
        // shows a toast and sends no request.
        if (name.isNullOrBlank()) {
            // 昵称为空时弹出提示
            Toast.makeText(this, R.string.login_nickname_notnull_tip, Toast.LENGTH_SHORT).show()
            uname?.requestFocus()
            return
        }


        //check is legal string
        // A true result from Tool.isStringlegal rejects the name.
        if (Tool.isStringlegal(name)) {
            Toast.makeText(this, R.string.forgot_username_ilegel_tip, Toast.LENGTH_SHORT).show()
            uname?.requestFocus()
            return
        }

        if (NetUtil.isNetworkAvalibleService(context))
            updateNickName(name)
        else {
            Toast.makeText(this, R.string.net_unavailable, Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * The login name comes from the intent and is passed as is, even when that extra is missing.
     */
    private fun updateNickName(name: String) {
        // Every callback below calls hideLoading, so the spinner closes whatever the outcome.
        showLoading()
        ApiUser.updateNickName(
            intent.getStringExtra(KEY_LOGIN_NAME),
            name,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {

                    hideLoading()
                    // A null model skips storing the user, but the screen still finishes and the
                    // broadcast is still sent.
                    model?.also {
                        UserManager.setUser(context,it)
                        // The title screen is opened only for users whose isUpdateTitle is false.
                        if (!it.isUpdateTitle()){
                            startActivity(Intent(context, UserTitleActivity::class.java))
                        }
                    }
                    // finish does not stop this callback, so the broadcast below is still sent.
                    finish()
                    context.sendBroadcast(Intent("LOGIN_ACTION"))

                }

                // On failure or error the screen stays open with the typed name, so the user can
                // submit again.
                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: ${status} ${message}")

                    hideLoading()
                    Toast.makeText(this@UserSureActivity, message, Toast.LENGTH_SHORT).show()
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: ${message}")

                    hideLoading()
                    Toast.makeText(this@UserSureActivity, message, Toast.LENGTH_SHORT).show()
                }

            })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Back runs the same submit path and is consumed, so this screen closes only after a
        // successful update.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            sendPostRequest()
            return true
        }


        return super.onKeyDown(keyCode, event)
    }
}
