/*
 * Checks RxApplication's behaviour across the whole process, using the StartTest helpers. Leaving
 * every screen records isBack and quitTime, and a return after enough time either fetches
 * full-screen ads or opens AdActivity, depending on whether ads are cached. Push messages are
 * routed by the process importance that ActivityManager reports: in the foreground they go
 * straight to MessageDetailActivity, and otherwise the JSON is kept in RxApplication and handed to
 * a new-task WelcomeActivity, whose start flow opens it once. A lazily created application is also
 * started against a stub backend to check its startup download and analytics.
 */
package com.ixdalio.rx

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.AdActivity
import com.ixdalio.rx.activity.MainActivity
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.message.MessageDetailActivity
import com.ixdalio.rx.utils.DirUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import pushservice.PushService
import stubserver.StubServer
import stubserver.analytics
import java.io.File

class RxApplicationTest : StartTest() {
    /** What ActivityManager reports of this app's process (Robolectric alone always says foreground). */
    private fun process(importance: Int) =
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(
            listOf(RunningAppProcessInfo().also { it.processName = app.packageName; it.importance = importance }))

    @Test
    fun comingBackAfterTheQuitTimeShowsAnAdOrFetchesAds() {
        accepted()
        val main = launch()
        assertTrue(main.get() is MainActivity)
        main.pause().stop() // home: no screen of the app left
        assertTrue(RxApplication.isBack)
        // Each stop sets quitTime afresh, which is why the later phases shift it back again after
        // every stop; the one-second window allows for the time between the stop and this check.
        assertTrue(System.currentTimeMillis() - RxApplication.quitTime in 0L..1000L)
        main.restart().start().resume() // back soon: nothing
        assertNull(nextStarted())

        main.pause().stop()
        // Shifting quitTime back makes the elapsed time exceed the app's limit without waiting;
        // adsFetchedAt(0) then lifts the fetch limit that resetStart set, so this return is
        // allowed to fetch.
        RxApplication.quitTime -= 36_060_001 // away longer than the quit time
        adsFetchedAt(0)
        main.restart().start().resume() // no ads cached: they are fetched
        // The fetch runs in the background and fills the cache with two ads; no ad screen is
        // started on this return.
        waitUntil { AdsUtil.getFullscreenAd().size == 2 }
        assertNull(nextStarted())

        main.pause().stop()
        RxApplication.quitTime -= 36_060_001
        main.restart().start().resume() // ads cached: the ad screen
        // peekNextStartedActivity leaves the intent queued, so follow can take it next.
        assertEquals(AdActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component!!.className)
        val ad = follow(main)
        // Tapping the count-down view skips the ad.
        ad.get().findViewById<TextView>(R.id.count_down).performClick()
        assertTrue(ad.get().isFinishing) // skipped: back to the main screen, none started
        assertNull(nextStarted())
    }

    @Test
    fun pushInTheForegroundIsDispatchedInTheBackgroundOpenedAfterTheStart() {
        accepted()
        val main = launch()
        val message = """{"messageId":"m1","title":"欢迎使用","content":"欢迎","createTime":"2024-03-01 08:00:00","type":"system"}"""
        process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // With foreground importance, delivery opens the message detail directly and carries the
        // message id as KEY_ID.
        PushService.deliver(app, message)
        val open = nextStarted()!!
        assertEquals(MessageDetailActivity::class.java.name, open.component!!.className)
        assertEquals("m1", open.getStringExtra(MessageDetailActivity.KEY_ID))

        main.pause().stop()
        // Cached importance counts as background here: the message is stored and WelcomeActivity
        // is started with FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
        process(RunningAppProcessInfo.IMPORTANCE_CACHED)
        PushService.deliver(app, message)
        assertEquals(message, RxApplication.getbDPushCustomContent())
        val welcome = nextStarted()!!
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // the start flow it brings up ends on the message, once
        val started = Robolectric.buildActivity(WelcomeActivity::class.java, welcome).setup()
        waitUntil { started.get().isFinishing }
        assertTrue(follow(started).get() is MainActivity)
        assertEquals("m1", nextStarted()!!.getStringExtra(MessageDetailActivity.KEY_ID))
        // The stored content is reset to empty after the flow opens it, so a later start does not
        // open the message a second time.
        assertEquals("", RxApplication.getbDPushCustomContent())
    }

    /** The app started with its backend at its own server_url, as on a device: what onCreate set up works. */
    @Test
    @LazyApplication(LazyLoad.ON)
    fun startUpServicesRun() {
        // With lazy loading the application is only created on first access, so the stub server is
        // already listening when onCreate runs.
        val backend = StubServer.start(8360)
        try {
            accepted() // the app is created here
            val core = File(DirUtils.cacheDir, "x5/core")
            waitUntil { core.isFile }
            // The downloaded core file must match the file the stub serves, byte for byte.
            assertArrayEquals(File("stubs/server/data/files/x5/core").readBytes(), core.readBytes())
            launch()
            // The welcome screen's analytics record begins with this prefix; it can only arrive
            // after the launch.
            waitUntil { backend.analytics().any { it.startsWith("欢迎页|null|") } }
        } finally {
            // Stopping in finally frees the port even when a wait times out.
            backend.stop()
        }
    }
}
