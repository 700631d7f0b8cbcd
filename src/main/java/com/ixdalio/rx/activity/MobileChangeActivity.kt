/*
 * Two buttons drive the change. Get-code validates the new number, asks ApiApp for an SMS code of
 * type mobile and moves focus to the code field. Save validates the number again and checks for a
 * non-blank code, then shows loading and sends both, with the login name, to ApiUser. Failures of
 * the code request become toasts, and UserSavedListener handles the save result.
 */
package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.activity_mobile_change.*

/** Changes the user's mobile: the new number gets an SMS code, number and code are saved together. */
class MobileChangeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_mobile_change

    override fun initSubView() {}

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "更换手机号"
        mobile_get_code.setOnClickListener {
            // An invalid number stops here; the field already shows the error.
            val mobile = checkedMobile() ?: return@setOnClickListener
            ApiApp.smsCode(mobile, "", TYPE, object : Network.OnResponseStringListener {
                override fun onSuccess(result: String) {
                    ToastUtils.showToast(context, "获取验证成功$result")
                    mobile_sns_code.requestFocus()
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(context, message)
                }
            })
        }
        mobile_save.setOnClickListener {
            // Checked again, because the number may have changed since the code was sent.
            val mobile = checkedMobile() ?: return@setOnClickListener
            val snsCode = mobile_sns_code.text.toString().trim()
            // Checked after trim, so a code of spaces alone counts as empty.
            if (snsCode.isBlank()) {
                mobile_sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                mobile_sns_code.requestFocus()
                return@setOnClickListener
            }
            showLoading()
            ApiUser.updateMobile(UserManager.getLoginName(context), mobile, snsCode, UserSavedListener(this))
        }
    }

    /** The typed number, or null after marking the field when it is not a mobile number. */
    private fun checkedMobile(): String? {
        // Trimmed, so surrounding spaces don't fail the check.
        val mobile = mobile_new.text.toString().trim()
        if (!Tool.isMobileNumber(mobile)) {
            mobile_new.error = getString(R.string.user_change_right_mobile)
            mobile_new.requestFocus()
            return null
        }
        return mobile
    }

    companion object {
        /**
         * The type of SMS code that the code request asks for.
         */
        private const val TYPE = "mobile"
    }
}
