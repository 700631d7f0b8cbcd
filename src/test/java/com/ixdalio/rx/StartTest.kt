package com.ixdalio.rx

import android.app.Activity
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.utils.PreferenceUtils
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Tests of the start flow: the app launched as Android does it, its start statics reset. */
abstract class StartTest : AppTest() {
    @Before
    fun resetStart() {
        adsFetchedAt(System.currentTimeMillis()) // no fetch unless a test allows it: launches go to the main screen
        RxApplication.isBack = false
        RxApplication.quitTime = 0
        RxApplication.setbDPushCustomContent("")
    }

    /** WelcomeActivity's time of its last ad fetch (the 60 s limit). */
    protected fun adsFetchedAt(ms: Long) =
        WelcomeActivity::class.java.getDeclaredField("adTimestamp").run { isAccessible = true; setLong(null, ms) }

    /** The protocol accepted, as after a first run. */
    protected fun accepted() = PreferenceUtils(app).run { saveProtocol(true); saveLastVersion(1016) }

    /** Full-screen ads fetched and cached, as by an earlier run. */
    protected fun cacheAds() {
        adsFetchedAt(0)
        WelcomeActivity.getAdByNet(app)
        waitUntil { AdsUtil.getFullscreenAd().size == 2 }
    }

    /** The launcher's WelcomeActivity, followed to the screen it opens. */
    protected fun launch(): ActivityController<Activity> {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        waitUntil { welcome.get().isFinishing }
        return follow(welcome)
    }

    /** The screen [from] started, on top of it: [from] paused, then stopped (and destroyed when finishing). */
    protected fun follow(from: ActivityController<*>): ActivityController<Activity> {
        val intent = nextStarted()!!
        from.pause()
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val next = Robolectric.buildActivity(cls, intent).setup()
        if (from.get().isFinishing) from.stop().destroy() else from.stop()
        return next
    }
}
