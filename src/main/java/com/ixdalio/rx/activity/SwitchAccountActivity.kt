/*
 * Lists the current user's other accounts from UserManager as nickname and login name. A tap sends
 * the chosen login name, with the current one, to ApiUser, and UserSavedListener handles the
 * result.
 */
package com.ixdalio.rx.activity

import android.widget.ArrayAdapter
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.activity_switch_account.*

/** The user's other accounts; choosing one switches to it and stores it as the current user. */
class SwitchAccountActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_switch_account

    override fun initSubView() {}

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "切换账号"
        // A null account list shows as an empty list.
        val accounts = UserManager.getUser(context).accountList ?: emptyList()
        // 昵称（登录名）
        account_lv.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
            accounts.map { "${it.nickName ?: ""}（${it.loginName ?: ""}）" })
        // The labels map one to one from accounts, so position indexes accounts directly.
        account_lv.setOnItemClickListener { _, _, position, _ ->
            switchAccount(accounts[position].loginName ?: "")
        }
    }

    private fun switchAccount(account: String) {
        showLoading()
        ApiUser.switchAccount(UserManager.getLoginName(context), account, UserSavedListener(this))
    }
}
