/*
 * Lets the user edit one profile text field, the nickname or the signature, chosen by the
 * "changeType" intent extra. initData reads the type, fills the edit box from the value
 * UserManager holds and wires the button. onChangeClick checks the input and sends it through
 * ApiUser. The shared response listener stores the returned user and closes the screen.
 */
package com.ixdalio.rx.activity

import android.util.Log
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_user_setting_change.*

class UserInfoChanegActivity : BaseActivity() {

    // Read once in initData and checked again on each click, so both steps agree on which field
    // and which API call apply.
    private var changeType: Int = 0 //个人信息修改类型

    private var backBtnString: String = ""
    private var initEditString = ""
    private var hintString = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_user_setting_change
    }

    override fun initSubView() {
    }

    override fun initData() {
        changeType = intent.getIntExtra("changeType", 0)
        when (changeType) {
            // 9995: nickname, 9992: signature
            9995 -> {
                backBtnString = getString(R.string.user_change_nickname)
                initEditString = UserManager.getNickName(context)
                if (initEditString.isBlank()) {
                    hintString = getString(R.string.login_nickname_null_tip)
                }
            }
            9992 -> {
                backBtnString = getString(R.string.user_change_sign)
                initEditString = UserManager.getSignature(context)
                if (initEditString.isBlank()) {
                    hintString = getString(R.string.descript_hint)
                }
            }
            else -> {
                // Any other type, including the default 0 when the extra is missing, leaves the
                // box empty with an empty hint.
                backBtnString = getString(R.string.user_change_selfinfo)
            }
        }
        // A stored value of only whitespace counts as blank, so the hint is shown instead of that
        // value.
        if (!initEditString.isBlank()) {
            user_change_et.setText(Tool.getStringButNum(initEditString))
        } else {
            user_change_et.hint = hintString
        }
        if (initEditString.isNotEmpty()) {
            // The box shows the value after Tool.getStringButNum, but the cursor position uses the
            // raw length. setSelection throws when the position is past the end of the shown text,
            // and the catch keeps that from stopping the screen.
            try {
                user_change_et.setSelection(initEditString.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        common_title_tv?.text = backBtnString
        user_change_btn.setOnClickListener { onChangeClick() }
    }

    override fun onResume() {
        super.onResume()
        // Page start and page end use the same name in both analytics tools, so each visit is
        // paired.
        MobclickAgent.onPageStart("更改个人信息页")
        RXAnalyties.onResume(this, "更改个人信息页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("更改个人信息页")
        RXAnalyties.onPuase(this, "更改个人信息页")
    }

    private fun onChangeClick() {
        // Blank input is refused before the network check, so an empty field never reaches the
        // server.
        val value: String = user_change_et.text.toString()
        if (value.isBlank()) {
            ToastUtils.showToast(context, "更改信息不能为空")
            user_change_et.requestFocus()
        } else {
            if (NetUtil.isNetworkAvalibleService(context)) {
                when (changeType) {
                    9992 -> {
                        // The limits count UTF-16 chars of the raw text. A 29-char signature or an
                        // 11-char nickname is refused and focus returns to the box, while 28 and
                        // 10 are accepted.
                        if (value.length > 28) {
                            ToastUtils.showToast(context, R.string.login_sign_less_than_28)
                            user_change_et.requestFocus()
                        } else {
                            showLoading()
                            ApiUser.updateSignature(UserManager.getLoginName(context), value, userInfoModelOnResponseModelListener)
                        }
                    }
                    9995 -> {
                        if (value.length > 10) {
                            ToastUtils.showToast(context, R.string.login_nickname_less_than_10)
                            user_change_et.requestFocus()
                        } else {
                            showLoading()
                            ApiUser.updateNickName(UserManager.getLoginName(context), value, userInfoModelOnResponseModelListener)
                        }
                    }
                    else -> {
                        // No request is sent for other types; only the title string is reassigned.
                        backBtnString = getString(R.string.user_change_selfinfo)
                    }
                }
            } else {
                ToastUtils.showToast(context, R.string.net_unavailable)
            }
        }
    }

    // Both update calls share this listener. A success ends the screen even when the model is
    // null, and in that case the stored user is left unchanged. Failures keep the screen and the
    // typed text, so the user can try again.
    private val userInfoModelOnResponseModelListener = object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onSuccess(model: UserModel.UserInfoModel?) {
            hideLoading()
            if (model != null) {
                UserManager.setUser(context, model)
            }
            finish()
        }

        override fun onFailure(status: Int, message: String) {
            Log.d(TAG, "onFailure: $status $message")
            hideLoading()
            ToastUtils.showToast(context, message)
        }

        override fun onError(message: String) {
            Log.d(TAG, "onError: $message")
            hideLoading()
            ToastUtils.showToast(context, message)
        }
    }

    companion object {
        private const val TAG = "UserInfoChanegActivity"
    }
}
