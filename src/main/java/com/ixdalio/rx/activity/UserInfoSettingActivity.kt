/*
 * Shows the signed-in user's profile as cached by UserManager and lets each row change one part of
 * it. Nickname and signature edits open UserInfoChanegActivity, and the mobile and account rows
 * open their own screens. Avatar, sex and platform changes are sent straight to ApiUser from here.
 * Each successful response is written back with UserManager.setUser. onResume re-reads all labels
 * from UserManager, so changes made on other screens show on return.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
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
import com.ixdalio.rx.view.SelectGenderView
import com.ixdalio.rx.view.SelectPlatformView
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_userinfo_setting.*

class UserInfoSettingActivity : BaseActivity() {

    private var bitmap: Bitmap? = null
    // Set from the current sex label just before the gender dialog opens, so the dialog starts on
    // the present choice.
    internal var gender = 0

    // Filled by initPlatform from UserManager. curPlatformId starts as the active platform and is
    // replaced locally when the user picks another one.
    private var platforms: List<UserModel.PlatformIdsModel>? = null
    private var curPlatformId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo_setting
    }

    override fun initSubView() {}

    // Without a login name the labels are not filled and only the default avatar is set, but the
    // click handlers are still attached. Each handler checks UserManager.isLogin before acting.
    override fun initData() {
        common_title_tv?.text = "个人中心"
        if (TextUtils.isEmpty(UserManager.getLoginName(context))) {
            ToastUtils.showToast(context, getString(R.string.userinfo_is_null_lable))
            user_header_image.setBackgroundResource(R.drawable.user_default_avatar)
        } else {
            initViewData()
            initPlatform()
        }
        setupClick()
    }

    private fun initViewData() {
        if (bitmap != null) {
            user_header_image.setImageBitmap(bitmap)
        }
        BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)
        nickname_label.text = Tool.getStringButNum(UserManager.getNickName(context))
        // Internal users are shown by login name, others by their mobile number.
        if (UserManager.isInternal(context)) {
            username_label.text = UserManager.getLoginName(context)
        } else {
            username_label.text = UserManager.getMobile(context)
        }
        sex_label.text = Tool.getStringButNum(Tool.getUserGender(UserManager.getSex(context)))
        signtitle_label.text = Tool.getStringButNum(UserManager.getSignature(context))
        mobile_label.text = Tool.getStringButNum(UserManager.getMobile(context))

        // The account row is only ever hidden here, never made visible again, so once hidden it
        // stays hidden while this activity lives.
        val accountList = UserManager.getUser(this).accountList
        if (accountList == null || accountList.isEmpty()) {
            sub_service_account.visibility = View.GONE
        }
    }

    private fun initPlatform() {
        platforms = UserManager.getPlatform(context)
        // The row is hidden first, so a later call from onResume hides it again if the list has
        // dropped to one platform or none. For example, two platforms with active id B show B's
        // name, while a single platform leaves the row hidden.
        sub_service_platform.visibility = View.GONE
        if (platforms != null && platforms!!.size > 1) {
            sub_service_platform.visibility = View.VISIBLE
            curPlatformId = UserManager.getActivePlatform(context)

            var labelName: String? = null
            // The last entry matching the active id wins. If none matches, labelName stays null
            // and the label ends up empty.
            for (m in platforms!!) {
                if (curPlatformId == m.platformId) {
                    labelName = m.platformName
                }
            }
            platform_label.text = labelName
        }
    }

    private fun setupClick() {
        sub_service_user.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // Only the first path the gallery returns is uploaded; an empty result is just
                // logged.
                BaseImage.openGalleryForAvatar(context) { result ->
                    if (result.isNotEmpty()) {
                        val path = result[0] as String
                        updateAvatar(path)
                    } else {
                        Log.d(TAG, "OnImageResult: no result")
                    }
                }
            }
        }
        sub_service_nickname.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9995)
            }
        }

        sub_service_platform.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // The label and curPlatformId change as soon as a platform is picked, before the
                // server answers. If the request fails, the label keeps the new name until
                // onResume reloads it from UserManager.
                SelectPlatformView(this, curPlatformId, platforms) { label, id ->
                    platform_label.text = label
                    curPlatformId = id
                    switchPlatform(id)
                }.show()
            }
        }
        sub_service_sex.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // The label text is turned back into the dialog's selection value with
                // Tool.getUserGenderRes.
                val sexLabel = sex_label.text.toString()
                gender = Tool.getUserGenderRes(sexLabel)
                SelectGenderView(this, gender, object : SelectGenderView.OnGenderChangeListener {
                    override fun onGenderChange(sex: String) {
                        sex_label.text = sex
                        // The label was already changed on the line above, before the request. A
                        // failed request leaves it showing the new value until onResume refills
                        // it.
                        updateSex(sex)
                    }
                }).show()
            }
        }
        sub_service_signtitle.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9992)
            }
        }
        sub_service_mobile.setOnClickListener {
            if (UserManager.isLogin(context)) {
                val intent = Intent(this, MobileChangeActivity::class.java)
                startActivity(intent)
            }
        }
        sub_service_account.setOnClickListener {
            if (UserManager.isLogin(context)) {
                val intent = Intent(this, SwitchAccountActivity::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("个人信息设置页")
        RXAnalyties.onResume(this, "个人信息设置页")
        // Refreshes every label from UserManager each time the screen returns, which is how edits
        // made in UserInfoChanegActivity become visible here.
        if (!TextUtils.isEmpty(UserManager.getLoginName(context))) {
            BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)
            initViewData()
            initPlatform()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("个人信息设置页")
        RXAnalyties.onPuase(this, "个人信息设置页")
    }

    // The type travels as the "changeType" extra that UserInfoChanegActivity reads: 9995 selects
    // the nickname and 9992 the signature.
    private fun jumpChangeActivity(type: Int) {
        if (UserManager.isLogin(context)) {
            val intent = Intent(this, UserInfoChanegActivity::class.java)
            intent.putExtra("changeType", type)
            startActivity(intent)
        }
    }

    private fun updateAvatar(avatar: String) {
        // Uses the avatar's own progress bar rather than the screen-wide loading view.
        user_header_pb.visibility = View.VISIBLE
        ApiUser.updateAvatar(UserManager.getLoginName(context), avatar, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {

            override fun onSuccess(model: UserModel.UserInfoModel?) {
                user_header_pb.visibility = View.GONE
                if (model != null) {
                    UserManager.setUser(context, model)
                }
                // Calling onResume redraws all labels and the avatar from the stored user. It also
                // reports another page start to both analytics tools.
                onResume()
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                user_header_pb.visibility = View.GONE
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                user_header_pb.visibility = View.GONE
                ToastUtils.showToast(context, message)
            }
        })
    }

    private fun updateSex(sex: String) {
        // Only the exact label "男" maps to "M"; any other label is sent as "F".
        val sexstr = if (Tool.isTwoStringEqual("男", sex)) "M" else "F"
        if (NetUtil.isNetworkAvalibleService(context)) {
            showLoading()
            ApiUser.updateSex(UserManager.getLoginName(context), sexstr, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    hideLoading()
                    if (model != null) {
                        UserManager.setUser(context, model)
                    }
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
            })
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    private fun switchPlatform(platformId: String) {
        if (NetUtil.isNetworkAvalibleService(context)) {
            // No loading view is shown for a platform switch. A success only updates the stored
            // user, since the label was already changed when the platform was picked.
            ApiUser.updatePlatform(UserManager.getLoginName(context), platformId, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {

                override fun onSuccess(result: UserModel.UserInfoModel?) {
                    if (result != null) {
                        UserManager.setUser(context, result)
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    ToastUtils.showToast(context, message)
                }
            })
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    companion object {
        private const val TAG = "UserInfoSettingActivity"
    }
}
