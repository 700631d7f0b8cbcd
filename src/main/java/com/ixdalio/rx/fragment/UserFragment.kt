/*
 * Shows the current user's profile screen: it renders whatever user UserManager has cached, then
 * asks ApiUser.info for fresh data and re-renders when the answer arrives. initData runs once from
 * onViewCreated and again every time onResume reports the fragment visible, so the header and
 * entry rows are rebuilt on each return to the screen. A successful response is written back to
 * UserManager before the view reads from it. A failure with status 2 clears the stored user,
 * broadcasts LOGOUT_ACTION and wipes MediaKit progress. Most entry rows act only when
 * UserManager.isLogin is true.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.base.KBaseFragment
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.user_fragment_layout.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivity

class UserFragment : KBaseFragment(), View.OnClickListener {

    /**
     * Holds either the cache-only model built in initData or the server model; only the server
     * model can carry count.
     */
    private var userModel: UserModel? = null

    companion object {
        fun newInstance(): UserFragment {
            return UserFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.user_fragment_layout, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu has one handled item; returning false for others lets other menu handlers see
        // them.
        toolbar.inflateMenu(R.menu.menu_mine)
        toolbar.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.action_settings -> {
                    startActivity<SettingActivity>()
                    true
                }
                else -> false
            }
        }

        initData()

        top_user_layout.setOnClickListener(this)
    }

    /**
     * Reads the synthetic toolbar view, so it is only meaningful after onViewCreated.
     */
    fun getFragmentToolbar(): View? = toolbar

    private fun initData() {
        // This local model has no count, so updateEntry shows "0 >" until the network response
        // replaces it.
        userModel = UserModel().apply {
            userInfo = context?.let {
                UserManager.getUser(it)
            }
        }

        getUserInfo()
        setUserInfo()
        updateEntry()
    }

    private fun getUserInfo() {
        val loginName: String? = context?.let {
            UserManager.getLoginName(it)
        }
        // Without a login name no request is made and the screen keeps the cached or logged-out
        // rendering.
        if (!TextUtils.isEmpty(loginName)) {
            ApiUser.info(loginName, object : Network.OnResponseModelListener<UserModel> {
                override fun onSuccess(model: UserModel?) {
                    // The callback can arrive after the fragment is detached; without this check
                    // requireActivity would throw.
                    if (!isAdded) return
                    val ctx = context
                    if (ctx != null && model?.userInfo != null) {
                        // The null check above covers userInfo, but it is a property of another
                        // object, so it needs !! here.
                        UserManager.setUser(ctx, model.userInfo!!)
                    }
                    // A null model is stored as is, which makes updateEntry fall back to "0 >".
                    userModel = model
                    setUserInfo()
                    updateEntry()
                }

                override fun onFailure(status: Int, message: String) {
                    if (!isAdded) return
                    // Only status 2 clears local state; every other failure just shows the
                    // message.
                    if (status == 2) {
                        val ctx = context
                        if (ctx != null) {
                            UserManager.clearUser(ctx)
                            ctx.sendBroadcast(Intent("LOGOUT_ACTION"))
                        }
                        try {
                            // A failure here is logged so that the header still refreshes below.
                            MediaKit.clearProgressRecord()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        setUserInfo()
                    }
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                }

                override fun onError(message: String) {
                    if (!isAdded) return
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Together with onViewCreated, this means the first display runs initData, and therefore
        // the request, twice.
        onFragmentVisibleChange(true)
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        if (isVisible) {
            initData()
            context?.let { WelcomeActivity.getAdByNet(it) }
            // Paired with onPageEnd in onPause using the same page name.
            MobclickAgent.onPageStart("我的")
            RXAnalyties.onResume(activity, "我的")
        }
    }

    private fun setUserInfo() {
        if (TextUtils.isEmpty(context?.let {
                    UserManager.getLoginName(it)
                })) {
            nick_name_tv.text = "快,点我登录"
            user_real_name.visibility = View.GONE
            user_avatar.setImageResource(R.drawable.user_default_avatar)
        } else {
            // An 11-character mobile keeps indexes 0 to 2 and 7 to 10, with indexes 3 to 6
            // replaced by four asterisks. Ten or fewer characters are shown unmasked, and null
            // sets no text.
            nick_name_tv.text = context?.let { UserManager.getMobile(it) }.let {
                val mobile = it ?: ""
                if (mobile.length > 10) {
                    mobile.replaceRange(3, 7, "****")
                } else {
                    it
                }
            }
            user_real_name.visibility = View.VISIBLE
            user_real_name.text = context?.let {
                UserManager.getRealName(it)
            }
            val avatarUrl = context?.let {
                UserManager.getAvatarUrl(it)
            }
            BaseImage.setAvatar(avatarUrl, user_avatar)
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("我的")
        RXAnalyties.onPuase(activity, "我的")
    }

    override fun onClick(v: View?) {
        val ctx = context
        // Clicks are ignored when logged out, and only top_user_layout is handled.
        if (ctx == null || !UserManager.isLogin(ctx))
            return
        when (v) {
            top_user_layout -> {
                ctx.startActivity<UserInfoSettingActivity>()
            }
        }
    }

    /**
     * 更新入口数据
     */
    fun updateEntry() {
        // Reset on every call so a count from an earlier response does not linger.
        message_count.text = "0 >"
        if (userModel?.count != null) {
            if (userModel?.count!!.message > 0) {
                // The count is shown in red only when it is above zero.
                message_count.text = Html.fromHtml("<font color=red> ${userModel?.count!!.message}</font> >")
            }
        }
        // Listeners are reassigned on each updateEntry call, and each new one replaces the
        // previous one.
        class_layout.setOnClickListener {
            if (UserManager.isLogin(it.context)) {
                // 我的课堂
                val intent = Intent(context, WebActivity::class.java)
                // The route combines user id and login name, read at click time, with a fixed
                // trailing segment.
                intent.putExtra("Url", Network.h5Url +
                        "#/m/classList/" + UserManager.getUserId(requireContext()) + "/" + UserManager.getLoginName(requireContext()) + "/12")
                startActivity(intent)
            }
        }
        message_layout.setOnClickListener {
            startActivity<MessageCenterActivity>()
        }
        cs_layout.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "010-55501234"))
            startActivity(intent)
        }
        down_layout.setOnClickListener {
            if (UserManager.isLogin(requireContext())) {
                // The paper list calls back with the chosen examId, which opens the exam page in
                // WebActivity with its title bar hidden.
                PaperListActivity.startPaperListActivity(
                    requireActivity(),
                    PaperType.Mock
                ) { examId ->
                    val intent = Intent(context, WebActivity::class.java)
                    intent.putExtra("Url", Network.h5Url +
                            "?title_bar_mode=none#/m/exam/" + UserManager.getUserId(
                        requireContext()
                    ) + "/" + examId + "/12")
                    startActivity(intent)
                }
            }
        }
    }
}
