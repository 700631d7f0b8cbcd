/*
 * Signs a user in from a username and password form, then picks a finishing path from preference
 * flags and the returned model's isGatherFace value: finish at once, run face verification, or
 * open real-name authentication first. The sign-in click handler checks the input and calls
 * requestLogin. Its success callback stores the model in userInfoModel, rewrites
 * Network.networkConfig.defaultArgs with the user id and calls completeLogin. userInfoModel is the
 * state shared by that callback, completeLogin and onActivityResult, so it must be set before
 * either of the latter two runs.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.BuildConfig
import com.ixdalio.qx.R
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    // Model from the last successful sign-in; it stays null until requestLogin's onSuccess runs.
    var userInfoModel: UserInfoModel? = null

    // Built lazily on first use, so `this` is a fully constructed activity when PreferenceUtils
    // receives it.
    private val preferenceUtils by lazy { PreferenceUtils(this) }

    companion object {
        private val TAG = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Hidden at start; requestLogin shows it only while a request is in flight.
        progressbar_login.visibility = View.GONE

        // Enter (IME_NULL) or the done action on the password field submits through the sign-in
        // button's click handler, so both routes share one set of checks; returning true consumes
        // the event.
        password.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                sign_in_button.callOnClick()
                return@OnEditorActionListener true
            }
            false
        })
        // The register button is shown only when this flag is on; otherwise it keeps its
        // visibility from the layout.
        if (preferenceUtils.isEnableRegister()){
            registerButton.visibility = View.VISIBLE
        }

        setupClick()
    }

    private fun setupClick() {
        sign_in_button.setOnClickListener { v ->
            RXAnalyties.onEvent(this, v, "LOGIN")
            // Trimming every char <= ' ' strips spaces and control characters at both ends, e.g. "
            // bob\t" becomes "bob".
            val username = user_name.text.toString().trim { it <= ' ' }
            val password = password.text.toString().trim { it <= ' ' }

            // The checks run in order and stop at the first failure, which puts error text on that
            // field and focuses it; the request is sent only when all pass.
            if(username.isBlank()){
                user_name.error = getString(R.string.forgot_username_null_tip)
                user_name.requestFocus()
                return@setOnClickListener

            }
            if(Tool.isStringlegal(username)){
                user_name.error = getString(R.string.forgot_username_ilegel_tip)
                user_name.requestFocus()
                return@setOnClickListener

            }
            if (password.isBlank()){
                // The local val `password` shadows the view property, so the view is reached
                // through this@LoginActivity.
                this@LoginActivity.password.error = getString(R.string.forgot_password_null_tip)
                this@LoginActivity.password.requestFocus()
                return@setOnClickListener
            }

            hideSoftInput()
            requestLogin(username, password)

        }

        visitor.setOnClickListener {
            finish()
        }

        registerButton.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
    }

    private fun hideSoftInput() {
        // With no focused view there is no window token, so nothing is hidden.
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun goToRealNameAuth(realName: String, idCard: String){
        // Request code 17, with the user's realName and idCard passed as extras.
        startActivityForResult(Intent(this, RealNameAuthActivity::class.java)
                .putExtra("realName", realName)
                .putExtra("idCard", idCard), 17)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only when the returned result code is 17; it then marks the stored user as
        // face-gathered before saving and broadcasting, while the toast and finish happen even if
        // userInfoModel is null.
        if(resultCode == 17) {
            userInfoModel?.let {
                it.isGatherFace = 1
                UserManager.setUser(this, it)
                sendBroadcast(Intent("LOGIN_ACTION"))
            }

            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
            finish()

        }

    }

    private fun faceLogin(model: UserInfoModel){
        // A true result finishes through loginSuccessSave; on false, defaultArgs is rebuilt from
        // the id UserManager holds, and the activity stays open.
        FaceKit.login(this){
            success->
            if(success){
                loginSuccessSave(model)
            } else {
                Network.networkConfig.defaultArgs = {
                    val id = UserManager.getUserId(this)
                    hashMapOf<String, String>(
                            "user_id" to id,
                            "userId" to id,
                          "webPlatformId" to BuildConfig.PlatformId

                    )
                }
            }
        }
    }

    private fun completeLogin(){
        userInfoModel?.let {
            if(preferenceUtils.isEnableVerifyFace()){
                // Only 0 and 1 are handled; any other value leaves the activity open with nothing
                // saved.
                when(it.isGatherFace){
                    0 -> {
                        goToRealNameAuth(it.realName, it.idCard)

                    }
                    1 -> {
                        if(preferenceUtils.isEnableLoginVerifyFace()){
                            faceLogin(it)
                        }else {
                            Toast.makeText(this, getText(R.string.login_success), Toast.LENGTH_SHORT).show()
                            UserManager.setUser(this, it)
                            sendBroadcast(Intent("LOGIN_ACTION"))

                            this@LoginActivity.finish()
                        }

                    }
                }

            } else {
                Toast.makeText(this, getText(R.string.login_success), Toast.LENGTH_SHORT).show()
                UserManager.setUser(this, it)
                sendBroadcast(Intent("LOGIN_ACTION"))

                this@LoginActivity.finish()
            }

        }

    }

    private fun requestLogin(login_name: String, password: String) {
        progressbar_login.visibility = View.VISIBLE
        // Blocks repeated taps while the request runs; each of the three callbacks makes the
        // button clickable again.
        sign_in_button.isClickable = false
        ApiUser.signIn("",login_name,
                password,
                object : Network.OnResponseModelListener<UserInfoModel> {
                    override fun onSuccess(model: UserInfoModel?) {
                        progressbar_login.visibility = View.GONE
                        sign_in_button.isClickable = true

                        userInfoModel = model
                        // A null model or id becomes "", so defaultArgs still carries all three
                        // keys; e.g. id "42" yields user_id=42 and userId=42.
                        val id = userInfoModel?.id?:""
                        // Replaces the shared default-argument lambda, capturing this id, before
                        // completeLogin runs.
                        Network.networkConfig.defaultArgs = {
                            hashMapOf<String, String>(
                                    "user_id" to id,
                                    "userId" to id,
                                    "webPlatformId" to BuildConfig.PlatformId
                            )
                        }
                        completeLogin()


                    }

                    override fun onFailure(status: Int, message: String) {
                        Log.d(TAG, "onFailure: $status $message")
                        progressbar_login.visibility = View.GONE
                        sign_in_button.isClickable = true
                        // On failure or error the server or library message is shown, and the user
                        // may try again.
                        ToastUtils.showToast(this@LoginActivity, message)
                    }

                    override fun onError(message: String) {
                        Log.d(TAG, "onFailure: $message")
                        progressbar_login.visibility = View.GONE
                        sign_in_button.isClickable = true
                        ToastUtils.showToast(this@LoginActivity, message)
                    }
                })

    }

    // Common finishing path once face login succeeds: save the user, broadcast LOGIN_ACTION,
    // close.
    private fun loginSuccessSave(userInfo: UserInfoModel){
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        UserManager.setUser(this, userInfo)
        sendBroadcast(Intent("LOGIN_ACTION"))

        this@LoginActivity.finish()
    }

    override fun onResume() {
        super.onResume()
        // Page tracking is opened here and closed in onPause under the same page name.
        MobclickAgent.onPageStart("登录页")
        RXAnalyties.onResume(this, "登录页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("登录页")
        RXAnalyties.onPuase(this, "登录页")
    }
}
