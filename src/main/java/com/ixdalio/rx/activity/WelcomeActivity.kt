/*
 * Shows the launch screen, refreshes ad data and decides when to move on to the ad screen or the
 * main screen. onResume calls initSyncConfig: when the stored token is still within its expiry
 * window, it posts message 0 to the shared mHandler one second later; otherwise syncConfig passes
 * the work to a SyncConfigListener. The handler built in onCreate either starts AdActivity or
 * MainActivity and finishes, or shows the protocol dialog. mHandler lives in the companion object,
 * so onCreate must run before initSyncConfig is called with fromWelcome true. adClick maps an ad's
 * type to the screen it opens and then reports the click.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.BuildConfig
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.dialog.ProtocolDialog
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.ad.ApiAd
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PkgTool
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

import java.util.Date

class WelcomeActivity : AppCompatActivity() {
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        context = this

        RxApplication.isBack = false
        // Navigation runs only when the protocol is accepted and the stored lastVersion equals
        // VERSION_CODE, the same value syncConfig sends. Otherwise the protocol dialog is shown
        // instead of leaving this screen.
        mHandler = Handler { _ ->
            if ((PreferenceUtils(context).protocol)
                && (BuildConfig.VERSION_CODE == PreferenceUtils(context).lastVersion)
            ) {
                // The handler does nothing while the screen is paused; the next onResume calls
                // initSyncConfig again, which starts the check over.
                if (!isBackground) {
                    // A non-empty fullscreen ad list routes the user through AdActivity with the
                    // custom transition, and an empty one goes straight to MainActivity.
                    val fullScreenAdList = AdsUtil.getFullscreenAd()
                    if (fullScreenAdList.isNotEmpty()) {
                        startActivity(Intent(context, AdActivity::class.java))
                        overridePendingTransition(R.anim.activity_enter, R.anim.activity_out)
                    } else {
                        startActivity(Intent(context, MainActivity::class.java))
                    }
                    // Finishing takes the welcome screen off the back stack, so Back does not
                    // return to it.
                    finish()
                }
            } else {
                //首次进入  协议或者版本升级
                ProtocolDialog(context, ProtocolClickHandler(this)).showDialog()
            }
            // Returning true marks the message as handled.
            true
        }

        AdsUtil.parseAdsDatas() //刷新广告数据
        getAdByNet(context)
    }


    /**
     * Set in onPause and cleared in onResume, and read only by the handler to block navigation
     * from a paused screen.
     */
    private var isBackground = false
    override fun onPause() {
        super.onPause()
        isBackground = true
        MobclickAgent.onPageEnd("欢迎页")
        RXAnalyties.onPuase(this, "欢迎页")
    }

    override fun onResume() {
        super.onResume()
        RxApplication.quitTime = 0L
        isBackground = false
        initSyncConfig(this, true)

        MobclickAgent.onPageStart("欢迎页")
        RXAnalyties.onResume(this, "欢迎页")
    }

    override fun onDestroy() {
        // A message still pending would navigate or show the dialog from this closed screen.
        mHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WelcomeActivity"

        var mHandler: Handler? = null

        /**
         * The token counts as fresh when the whole seconds since savetime are fewer than expires.
         * For example, a savetime 1,000,000 ms ago with expires 3600 gives 1000 < 3600, so no sync
         * request is made. A fresh token with fromWelcome false does nothing at all.
         */
        fun initSyncConfig(context: Context, fromWelcome: Boolean) {
            val token = PreferenceUtils(context).token
            if (token != null && Date().time / 1000 - token.savetime / 1000 < token.expires) {
                if (fromWelcome)
                    mHandler!!.sendEmptyMessageDelayed(0, 1000)

            } else {
                syncConfig(context, fromWelcome)
            }
        }

        /**
         * 同步配置
         */
        private fun syncConfig(context: Context, fromWelcome: Boolean) {
            // Sends the UMENG_CHANNEL manifest meta value and the push channel and user ids. The
            // listener gets the same VERSION_CODE and the fromWelcome flag.
            val channelValue = PkgTool.getMetaValue(context, "UMENG_CHANNEL")
            val baiduId = PushSetting().getChannelId(context)
            val baiduUserId = PushSetting().getUserId(context)
            ApiApp.syncConfig(
                context, UserManager.getLoginName(context), BuildConfig.VERSION_CODE, channelValue, baiduId, baiduUserId,
                SyncConfigListener(context, BuildConfig.VERSION_CODE, fromWelcome)
            )
        }


        /**
         * 拉取广告数据，60秒内只请求一次
         */
        private var adTimestamp = 0L
        fun getAdByNet(context: Context) {
            // A call within 60,000 ms of the last one returns at once. Calls at t=0 and t=59,999
            // ms make one request, and a call at t=60,000 makes a second. The timestamp is set
            // before the requests, so a failed request still holds off retries for the full
            // window.
            if (System.currentTimeMillis() - adTimestamp < 60 * 1000) {
                return
            }
            adTimestamp = System.currentTimeMillis()
            // This is the ads module's PreferenceUtils, not the app's class of the same name, and
            // it is passed to both success handlers.
            val preferenceUtils = com.ixdalio.adsmodule.PreferenceUtils(context)
            ApiAd.getAds(AdsSuccessHandler(preferenceUtils), AdsFailureHandler(context))
            val userId = UserManager.getUserId(context)
            val loginName = UserManager.getLoginName(context)
            ApiAd.categoryAd(
                userId, loginName,
                CategoryAdHandler(preferenceUtils), CategoryFailureHandler
            )
        }

        /**
         * 跳转
         */
        fun adClick(adEntity: AdModel, context: Context) {
            val type = adEntity.type
            // A blank type returns before any navigation, and the click is not counted.
            if (type.isBlank()) {
                return
            }
            // Types not listed here open nothing, but the click is still counted below.
            when (type) {
                "category" -> {
                    //将分类的内容放入Intent
                    val intent = Intent()
                    intent.setClass(context, CourseListActivity::class.java)
                    // businessData holds the category id here, a course or topic id in the
                    // branches below, and a URL for the link types.
                    intent.putExtra("CategoryId", adEntity.businessData) //分類id
                    intent.putExtra("CategoryName", adEntity.title)
                    intent.putExtra("from", "recommend|" + adEntity.location)

                    //启动intent
                    context.startActivity(intent)
                }
                "course_package", "course" -> //课程套餐
                    context.startActivity(
                        Intent(context, TaoCourseInfoActivity::class.java)
                            .putExtra("course_id", adEntity.businessData)
                            .putExtra("title", adEntity.title)
                            .putExtra("from", "recommend|" + adEntity.location)
                    )
                "topic" -> //课程专题
                    context.startActivity(
                        Intent(context, TopicInfoActivity::class.java)
                            .putExtra("topic_id", adEntity.businessData)
                            .putExtra("from", "recommend|" + adEntity.location)
                    )
                "internal_url" -> {
                    //内部链接
                    val uri = Uri.parse(adEntity.businessData).buildUpon()
                    // The login name is added as the login_name query parameter before the URL is
                    // opened in WebActivity.
                    uri.appendQueryParameter("login_name", UserManager.getLoginName(context))
                    context.startActivity(
                        Intent(
                            context,
                            WebActivity::class.java
                        ).putExtra("Url", uri.build().toString())

                    )
                }
                "external_url" -> //外部链接
                    try {
                        // Opens the URL with ACTION_VIEW in whatever app handles it. Any exception
                        // here, such as no app being able to handle it, shows a toast instead.
                        val uri = Uri.parse(adEntity.businessData).buildUpon()
                        uri.appendQueryParameter("login_name", UserManager.getLoginName(context))
                        context.startActivity(Intent(Intent.ACTION_VIEW).setData(uri.build()))
                    } catch (e: Exception) {
                        ToastUtils.showToast(context, "地址异常")
                    }
                else -> {
                }
            }
            // Runs after every branch, and only ads with a non-empty id are counted.
            if (!TextUtils.isEmpty(adEntity.id)) {
                ApiAd.count(adEntity.id)
            }
        }
    }

}
