/*
 * Registration screen that checks the phone number, image code, password, SMS code and nickname in
 * a fixed order, then signs up through ApiUser. Typing a number that Tool.isMobileNumber accepts
 * shows the image-code row and loads a Base64 captcha image, whose text the SMS-code request sends
 * along. Tapping the SMS button starts a 60-second countdown on that button, driven by handler and
 * runnable and reset by either failure callback. A successful sign-up saves the model in
 * userInfoModel and rebinds the network default args to its id. It then either saves the user and
 * finishes, or opens real-name auth and lets onResume finish once
 * FaceAuthorizeActivity.is_authorized is set.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.ixdalio.qx.BuildConfig
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_register

    override fun initData() {
        common_title_tv?.text = "注册"
        // The agreement box starts checked, so the final check in the register handler passes
        // unless the user clears it.
        checkbox.isChecked = true
        progressbar.visibility = View.GONE
        phone_num.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Each edit first hides the row, and onTextChanged shows it again only when the
                // new text is a valid number. So every edit that leaves a valid number fires a new
                // image-code request.
                image_code_layout.visibility = View.GONE
                line.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (Tool.isMobileNumber(s.toString())) {
                    image_code_layout.visibility = View.VISIBLE
                    line.visibility = View.VISIBLE
                    requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
                    image_code.requestFocus()
                } else {
                    image_code_layout.visibility = View.GONE
                    line.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        setupClick()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("注册页")

        RXAnalyties.onResume(this, "注册页")
        // The flag is cleared before use so a later resume does not log in twice. The user is
        // saved only if sign-up already stored a model; otherwise nothing happens.
        if (FaceAuthorizeActivity.is_authorized) {
            FaceAuthorizeActivity.is_authorized = false
            userInfoModel?.let { userInfoModel ->
                ToastUtils.showToast(context, "注册成功")
                UserManager.setUser(context, userInfoModel)
                finish()
            }
        } else {
            // The lambda reads UserManager each time it runs, so requests carry whichever user id
            // is stored at that moment.
            Network.networkConfig.defaultArgs =
                {
                    val userId = UserManager.getUserId(this@RegisterActivity)
                    hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to BuildConfig.PlatformId)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册页")
        RXAnalyties.onPuase(this, "注册页")
    }

    override fun initSubView() {
    }

    private fun setupClick() {
        register.setOnClickListener {
            RXAnalyties.onEvent(this, it, "REGISTER")
            val username = phone_num.text.toString().trim()
            val password = password.text.toString().trim()
            val snsCode = sns_code.text.toString().trim()
            val nickName = nick_name.text.toString().trim()
            val imageCode = image_code.text.toString().trim()
            // Only the first failing check is shown, with an error and focus on its field. For
            // example, a blank image code is reported before a blank password.
            if (username.isBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
            } else if (!Tool.isMobileNumber(username)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
            } else if (imageCode.isBlank()) {
                image_code.error = "输入右侧计算结果"
                image_code.requestFocus()
            } else if (password.isBlank()) {
                this.password.error = getString(R.string.forgot_password_null_tip)
                this.password.requestFocus()
            } else if (password.length < 6) {
                this.password.error = getString(R.string.forgot_password_too_short)
                this.password.requestFocus()
            } else if (snsCode.isBlank()) {
                this.sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                this.sns_code.requestFocus()
            } else if (nickName.isBlank()) {
                nick_name.error = getString(R.string.forgot_nick_name_null_tip)
                nick_name.requestFocus()
            } else if (Tool.isStringlegal(nickName)) {
                nick_name.error = getString(R.string.forgot_username_ilegel_tip)
                nick_name.requestFocus()
            } else if (nickName.length > 12) {
                nick_name.error = getString(R.string.login_nickname_less_than_10)
                nick_name.requestFocus()
            } else {
                hideSoftInput()
                // The agreement is checked only after every field passes. When unchecked, only a
                // toast is shown and nothing is sent.
                if (checkbox.isChecked) {
                    requestRegister(username, password, snsCode, nickName)
                } else {
                    ToastUtils.showToast(context, "请阅读注册协议")
                }
            }
        }

        // The SMS code needs both a valid number and a non-empty image code, which is sent with
        // the request.
        get_sns_code.setOnClickListener {
            val username = phone_num.text.toString().trim()
            if (username.isBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
            } else if (!Tool.isMobileNumber(username)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
            } else {
                val imageCode = image_code.text.toString().trim()
                if (imageCode.isBlank()) {
                    image_code.error = getString(R.string.identityCode)
                    image_code.requestFocus()
                } else {
                    requestSnsCode(username, imageCode)
                    // The countdown starts as soon as the request is sent, without waiting for the
                    // reply. The failure callbacks in requestSnsCode stop it and reset it.
                    handler.post(runnable)
                    sns_code.requestFocus()
                }
            }
        }

        refresh_image_code.setOnClickListener {
            val username = phone_num.text.toString().trim()
            // The current phone text is sent as-is, without the mobile-number check.
            requestImageCode(username, RxApplication.getTokenId())
        }

        procotol_text1.setOnClickListener {
            val intent = Intent(context, ProcotolActivity::class.java).apply {
                putExtra("ProtocolType", 9991)
            }
            context.startActivity(intent)
        }
    }

    // Holds the sign-up result while the face-authorization screen is open, so onResume can save
    // it on return.
    var userInfoModel: UserModel.UserInfoModel? = null

    override fun hideSoftInput() {
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusedView = currentFocus //获取当前获得焦点的view
        // With no focused view the keyboard is left as it is.
        focusedView?.let {
            inputMethodManager //隐藏软件盘
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun goToRealNameAuth() {
        val intent = Intent(this, RealNameAuthActivity::class.java)
        startActivity(intent)
    }

    private fun requestRegister(loginName: String, password: String, snsCode: String, name: String) {
        progressbar.visibility = View.VISIBLE
        // Register stays unclickable while the request is pending; each of the three callbacks
        // makes it clickable again.
        register.isClickable = false
        ApiUser.signUp(loginName, name, password, snsCode, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                progressbar.visibility = View.GONE
                register.isClickable = true
                this@RegisterActivity.userInfoModel = model
                // The id is captured once here, falling back to an empty string when the model or
                // its id is null.
                val userId = (userInfoModel?.id ?: "")
                // Unlike the lambda in onResume, this one returns the captured id rather than
                // reading UserManager, because on the face-verification path the user has not been
                // saved yet.
                Network.networkConfig.defaultArgs =
                    {
                        hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to BuildConfig.PlatformId)
                    }
                // A null model only hides the progress bar: no toast, no save and no navigation.
                model?.let {
                    // On this path the user is not saved here; onResume saves it after
                    // authorization succeeds.
                    if (PreferenceUtils(this@RegisterActivity).isEnableVerifyFace) {
                        goToRealNameAuth()
                    } else {
                        ToastUtils.showToast(context, "注册成功")
                        UserManager.setUser(context, model)
                        finish()
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                progressbar.visibility = View.GONE
                register.isClickable = true
                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                progressbar.visibility = View.GONE
                register.isClickable = true
                ToastUtils.showToast(context, message)
            }
        })
    }

    private fun requestSnsCode(loginName: String, identityCode: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.smsCode(loginName, identityCode, TYPE, object : Network.OnResponseStringListener {
            override fun onSuccess(result: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, "获取验证成功$result")
                // After a successful send, a new captcha is loaded, replacing the one whose text
                // was just used.
                requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                progressbar.visibility = View.GONE
                // Stops the countdown, restores the label and enabled state, and resets time to 60
                // so the next tap counts from the start.
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                progressbar.visibility = View.GONE
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)
            }
        })
    }

    // The token argument is removed from the returned code string before Base64 decoding. The rest
    // is decoded into bitmap bytes.
    fun requestImageCode(loginName: String, token: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.imageCode(loginName, TYPE, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                progressbar.visibility = View.GONE
                model?.let {
                    val bos: ByteArray =
                        Base64.decode(
                            model.code.replace(token, ""),
                            Base64.DEFAULT
                        )
                    // BitmapFactory returns null for bytes it cannot decode, so the image view is
                    // then given a null bitmap.
                    val bitmap = BitmapFactory.decodeByteArray(bos, 0, bos.size)
                    image.setImageBitmap(bitmap)
                }
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, message)
            }
        })
    }

    // Seconds left in the SMS countdown; it is set back to 60 when the countdown ends or a request
    // fails.
    internal var time = 60
    // The no-argument Handler binds to the looper of the thread that creates the activity, so the
    // runnable runs on the main thread.
    internal var handler = Handler()
    // Each run decrements time and reschedules itself one second later. Starting from 60, the
    // label shows 59秒 down to 0秒. The next run sees time 0, restores the label, re-enables the
    // button and resets time to 60, so the button stays disabled for about 60 seconds.
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            if (time > 0) {
                time--
                runOnUiThread {
                    get_sns_code.isEnabled = false
                    get_sns_code.text = "$time" + "秒"
                }
                handler.postDelayed(this, 1000)
            } else {
                runOnUiThread {
                    get_sns_code.text = "获取验证码"
                    get_sns_code.isEnabled = true
                }
                time = 60
            }
        }
    }

    override fun onDestroy() {
        // Removing the pending runnable keeps the countdown from touching views after the activity
        // is destroyed.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RegisterActivity"
        /**
         * Sent as the type to both the image-code and SMS-code endpoints.
         */
        private const val TYPE = "register"
    }
}
