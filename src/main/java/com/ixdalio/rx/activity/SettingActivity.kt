/*
 * Settings screen offering a push toggle, cache size and clearing, password change, an about page
 * and logout. Cache clearing and logout both go through MyDialogFragment: showDialog passes a
 * title constant, and the title that onDialogPositiveClick receives is compared with those
 * constants to choose the action. The logout row is shown and acted on only when UserManager
 * returns a non-empty login name.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.fragment.MyDialogFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.push.Push
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.utils.DataCleanManager
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

class SettingActivity : BaseActivity(),
    MyDialogFragment.OnFragmentInteractionListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initSubView() {
    }

    override fun initData() {
        // 设置标题
        findViewById<TextView>(R.id.common_title_tv)?.apply {
            text = "设置"
        }

        // An empty login name counts as logged out. In that case the exit row is hidden, and its
        // click handler below checks the same condition.
        if (UserManager.getLoginName(context).isEmpty()) {
            // 隐藏退出登陆按钮
            findViewById<RelativeLayout>(R.id.setting_exit_rl)?.apply {
                visibility = View.GONE
            }
        }
        // 推送开关
        findViewById<Switch>(R.id.setting_push_switch)?.apply {
            val pushSetting = PushSetting()
            // The stored state is applied before the listener is attached, so restoring it does
            // not call Push.updateStatus.
            isChecked = pushSetting.isAvailable(this.context)
            setOnCheckedChangeListener {
                    _, isChecked ->
                Push.updateStatus(this.context, isChecked)
            }
        }

        // 获得缓存大小
        try {
            findViewById<TextView>(R.id.cache_size)?.apply {
                this.text = DataCleanManager.getTotalCacheSize(this@SettingActivity.context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setClick()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("设置页")
        com.ixdalio.rx.rongxueanalytics.RXAnalyties.onResume(this,"设置页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("设置页")
        com.ixdalio.rx.rongxueanalytics.RXAnalyties.onPuase(this,"设置页")
    }

    private fun setClick() {
        // 修改密码
        findViewById<RelativeLayout>(R.id.manager_pwd_rl).setOnClickListener {
            // When the user is not logged in, the tap does nothing.
            if (UserManager.isLogin(context)) {
                startActivity(Intent(context, ChangePasswordActivity::class.java))
            }
        }

        // 关于我们
        findViewById<RelativeLayout>(R.id.setting_about_rl).setOnClickListener {
            startActivity(Intent(context, AboutActivity::class.java))
        }

        // 清理缓存
        findViewById<RelativeLayout>(R.id.cache_clear_rl).setOnClickListener {
            showDialog(CLEAN_CACHE_TITLE)
        }
        findViewById<RelativeLayout>(R.id.setting_exit_rl).setOnClickListener {
            if (!UserManager.getLoginName(context).isEmpty()) {
                showDialog(EXIT_TITLE)
            }
        }
    }

    private fun showDialog(title: String) {
        val newFragment = MyDialogFragment.newInstance(title)
        newFragment.show(supportFragmentManager, "dialog")
    }

    /**
     * The title string is the only key that tells the two confirmations apart, so it must equal
     * CLEAN_CACHE_TITLE or EXIT_TITLE exactly. Any other title is ignored.
     */
    override fun onDialogPositiveClick(dialogFragment: MyDialogFragment, title: String) {
        if (title == CLEAN_CACHE_TITLE) {
            DataCleanManager.clearAllCache(applicationContext)
            dialogFragment.dismiss()
            try {
                findViewById<TextView>(R.id.cache_size)?.apply {
                    // Shows the fixed EMPTY_CACHE_SIZE text instead of measuring the cache again.
                    text = EMPTY_CACHE_SIZE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (title == EXIT_TITLE) {
            // Logout runs in this order: clear the stored user, broadcast LOGOUT_ACTION, clear the
            // progress record, clear the RxDbHelp database, then close the screen.
            UserManager.clearUser(context)

            sendBroadcast(Intent("LOGOUT_ACTION"))

            // A failure here is logged and swallowed, so the database clear and finish still run.
            try {
                MediaKit.clearProgressRecord()
            } catch (e: Exception) {
                e.printStackTrace()
            }


            RxDbHelp.getHelper(context).clear()

            finish()
        }

    }

    companion object {
        /**
         * These constants are both the dialog titles and the match keys checked in
         * onDialogPositiveClick.
         */
        const val CLEAN_CACHE_TITLE = "你确定清除缓存吗？"
        const val EXIT_TITLE = "退出可能会丢失您现有学习进度,确定退出?"
        const val EMPTY_CACHE_SIZE = "0K"
    }
}
