/*
 * Runs the launch path through WelcomeActivity: the first-run protocol dialog, the token sync, the
 * ad screen shown when ads are cached, and the limit on how often ads are fetched. Fixtures from
 * StartTest set up the state before each launch, and the results are read from the next started
 * intents, PreferenceUtils and the stub server's click counts. Every path that finishes ends by
 * starting MainActivity, once the protocol has been accepted or the ad screen has moved on.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.StartTest
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubserver.adClicks
import com.ixdalio.adsmodule.PreferenceUtils as AdsPreferences

class WelcomeActivityTest : StartTest() {
    /**
     * Returns the class name of the next started activity, or null if there is none.
     */
    private fun next() = nextStarted()?.component?.className

    @Test
    fun firstRunAsksForTheProtocolThenGoesOn() {
        val welcome = start(WelcomeActivity::class.java)
        // The dialog shows only after the startup work, so the test waits for it rather than
        // reading it at once.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(welcome.window.decorView).contains(app.getString(R.string.app_name)))
        val dialog = ShadowDialog.getLatestDialog()
        // Declining shows a toast and leaves the dialog open, with the protocol flag still unset.
        dialog.findViewById<TextView>(R.id.cancel_button).performClick()
        assertEquals("同意协议后方可使用我们的服务", lastToast())
        assertTrue(dialog.isShowing && !PreferenceUtils(app).protocol)
        // Accepting stores the flag and the last version, then lets the welcome screen finish.
        dialog.findViewById<TextView>(R.id.positive_button).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(PreferenceUtils(app).protocol)
        assertEquals(1016, PreferenceUtils(app).lastVersion)
        waitUntil { welcome.isFinishing }
        assertEquals(MainActivity::class.java.name, next())
        // the sync before the dialog stored the device token and the flags
        val token = PreferenceUtils(app).token
        assertEquals(7200L, token.expires)
        assertTrue(System.currentTimeMillis() - token.savetime in 0L..60000L)
        assertTrue(PreferenceUtils(app).isEnableRegister)
    }

    @Test
    fun validTokenGoesStraightOnAnExpiredOneIsSynced() {
        accepted()
        val prefs = PreferenceUtils(app)
        // Expires is in seconds and savetime is in milliseconds. Saved 7,100,000 ms ago, this
        // token has 100 s left, so it is kept and no sync runs.
        prefs.token = Token().apply { id = "kept"; savetime = System.currentTimeMillis() - 7100_000; expires = 7200 }
        var welcome = start(WelcomeActivity::class.java)
        waitUntil { welcome.isFinishing }
        assertEquals(MainActivity::class.java.name, next())
        assertEquals("kept", prefs.token.id)

        // Saved 7,200,000 ms ago, this token has reached its 7200 s limit, so a sync replaces it.
        prefs.token = Token().apply { id = "old"; savetime = System.currentTimeMillis() - 7200_000; expires = 7200 }
        welcome = start(WelcomeActivity::class.java)
        waitUntil { welcome.isFinishing }
        assertEquals(MainActivity::class.java.name, next())
        assertNotEquals("old", prefs.token.id)
    }

    @Test
    fun mainScreenShowsHomeAndMine() {
        accepted()
        // With no cached ads, the launch goes straight to the main screen.
        val main = launch().get() as AppCompatActivity
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        assertEquals(listOf("首页", "我的"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Lists the classes of the visible fragments, so a tab switch shows as a swap between
        // them.
        fun shown() = main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }
        // Gives the fragment transaction time to run before the check.
        pass(100)
        assertEquals(listOf(TaoCourseHomeFragment::class.java), shown())
        tabs.getTabAt(1)!!.select()
        pass(100)
        assertEquals(listOf(UserFragment::class.java), shown())
    }

    @Test
    fun cachedAdsLeadToTheAdScreenWhoseTappedAdOpensItsTargetAndIsCounted() {
        accepted()
        val user = signIn()
        // When ads are in the cache, the launch stops at AdActivity instead of the main screen.
        cacheAds()
        val ad = launch()
        assertTrue(ad.get() is AdActivity)
        pass(100)
        // The first ad opens its course, with "recommend|1" as its "from" value.
        ad.get().findViewById<RecyclerView>(R.id.ad_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val course = nextStarted()!!
        assertEquals(listOf(TaoCourseInfoActivity::class.java.name, "c1", "recommend|1"),
            listOf(course.component!!.className, course.getStringExtra("course_id"), course.getStringExtra("from")))
        waitUntil { server.adClicks("ad1") == 1 }
        // back from the target, the ad screen moves on
        ad.pause().stop().restart().start().resume()
        assertEquals(MainActivity::class.java.name, next())
        assertTrue(ad.get().isFinishing)

        // Calls adClick directly with an ad of the given id, type and data, and returns what it
        // started.
        fun tap(id: String?, type: String, data: String): Intent? {
            WelcomeActivity.adClick(AdModel().apply { this.id = id; this.type = type; businessData = data; title = "T"; location = "2" }, ad.get())
            return nextStarted()
        }
        val category = tap("ad3", "category", "cat1")!!
        assertEquals(listOf(CourseListActivity::class.java.name, "cat1", "T"),
            listOf(category.component!!.className, category.getStringExtra("CategoryId"), category.getStringExtra("CategoryName")))
        assertEquals("t1", tap("ad2", "topic", "t1")!!.getStringExtra("topic_id"))
        val page = tap("ad4", "internal_url", server.url() + "h5/app/consultation.html?from=ad")!!
        // An internal page gets the signed-in user's login name appended, then opens in
        // WebActivity.
        assertEquals(server.url() + "h5/app/consultation.html?from=ad&login_name=" + user.loginName, page.getStringExtra("Url"))
        val link = tap(null, "external_url", "https://example.com/a")!!
        // An external link also gets the login name, then opens with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a?login_name=" + user.loginName, link.action to link.dataString)
        assertNull(tap("ad1", " ", "c1")) // a blank type opens nothing and is not counted
        // Ad ad1 stays at 1, so the blank-type tap was not counted. The ad with no id is in none
        // of these counts.
        waitUntil { listOf("ad1", "ad2", "ad3", "ad4").map { server.adClicks(it) } == listOf(1, 1, 1, 1) }
    }

    @Test
    fun adScreenCountsDownThenSkipsToTheMainScreen() {
        accepted()
        cacheAds()
        val ad = launch().get()
        val countDown = ad.findViewById<TextView>(R.id.count_down)
        pass(10)
        // Ten milliseconds in, the skip button shows 3.
        assertEquals(app.getString(R.string.skip, 3), countDown.text.toString())
        pass(1000)
        assertEquals(app.getString(R.string.skip, 2), countDown.text.toString())
        assertNull(nextStarted())
        // The screen moves on when the count would drop to 1, so the whole countdown takes about
        // two seconds.
        pass(1000) // one second left: skipped
        assertEquals(MainActivity::class.java.name, next())
        assertTrue(ad.isFinishing)
    }

    @Test
    fun adsAreFetchedAtMostOncePer60Seconds() {
        val cache = AdsPreferences(app)
        // A fetch time of 0 makes the last fetch long overdue.
        adsFetchedAt(0)
        WelcomeActivity.getAdByNet(app)
        waitUntil { cache.ads != null && cache.categoryAds != null }
        cache.ads = null
        // 59 seconds is under the limit, so this call must not fetch.
        adsFetchedAt(System.currentTimeMillis() - 59_000)
        WelcomeActivity.getAdByNet(app)
        // Runs the looper and real time for roughly 800 ms, so that any fetch would have landed
        // before the check.
        repeat(10) { pass(50); Thread.sleep(30) }
        assertNull(cache.ads)
        // Exactly 60 seconds counts as due, so this call fetches again.
        adsFetchedAt(System.currentTimeMillis() - 60_000)
        WelcomeActivity.getAdByNet(app)
        waitUntil { cache.ads != null }
        // The cached response holds two fullscreen ads.
        assertEquals(2, AdsUtil.getFullscreenAd().size)
    }
}
