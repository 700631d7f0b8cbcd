/*
 * Lets the logged-in user change their password. The save button checks the three fields in order
 * and stops at the first problem, showing a toast and focusing that field. Only a fully valid form
 * reaches changePasswordByNet. That method shows a loading indicator and calls
 * ApiUser.updatePassword with the stored login name. On success it saves the returned user through
 * UserManager and closes the screen. On failure or error it hides the indicator and shows the
 * message it received.
 */
package com.ixdalio.rx.activity

import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

class ChangePasswordActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.changepassword
    }

    override fun initSubView() {}
    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.apply {
            text = "修改密码"
        }

        //修改密码
        findViewById<Button>(R.id.setpassword_save_btn).setOnClickListener {
            //老密码
            val oldPassword: String =
                findViewById<EditText>(R.id.oldpassword_edit).editableText.toString()
            //新密码
            val newPassword: String =
                findViewById<EditText>(R.id.newpassword_edit).editableText.toString()
            // The confirmation is never checked for emptiness on its own. An empty confirmation
            // reaches the final comparison and fails there as a mismatch.
            val surePassword: String =
                findViewById<EditText>(R.id.setpassword_surepassword_edit).editableText.toString()
            if (TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(context, R.string.old_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.oldpassword_edit).requestFocus()
            } else if (TextUtils.isEmpty(newPassword)) {
                Toast.makeText(context, R.string.new_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (newPassword.length < 6) {
                Toast.makeText(context, "密码不能小于6位", Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (newPassword != surePassword) {
                Toast.makeText(context, R.string.sure_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.setpassword_surepassword_edit).requestFocus()
            } else {
                changePasswordByNet(oldPassword, newPassword)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("修改密码页面")
        RXAnalyties.onResume(this@ChangePasswordActivity, "修改密码页面")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("修改密码页面")
        RXAnalyties.onPuase(this@ChangePasswordActivity, "修改密码页面")
    }

    /**
     * 修改密码
     */
    private fun changePasswordByNet(oldPass: String, newPass: String) {
        // Every callback below must call hideLoading itself, or the indicator stays up after the
        // request ends.
        showLoading()
        ApiUser.updatePassword(UserManager.getLoginName(this), oldPass, newPass, object :
            Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                hideLoading()
                //本地保存一份
                UserManager.setUser(context, model!!)
                // The application context keeps the toast valid once finish has closed this
                // activity.
                Toast.makeText(applicationContext, getString(R.string.save_pwd_success), Toast.LENGTH_SHORT).show()
                finish()
            }

            // The code is logged along with the message, but the user only sees the error text.
            override fun onFailure(i: Int, error: String) {
                Log.d(TAG, "onFailure: $i $error")
                hideLoading()
                Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show()
            }

            override fun onError(error: String) {
                Log.d(TAG, "onError: $error")
                hideLoading()
                Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        private const val TAG = "ChangePasswordActivity"
    }
}
