/*
 * Checks the home fragment's card list against the stub server. Cached cards from the "tangram"
 * file show first, then the server's cards replace them and are written back. Taps are routed by
 * each item's action, the course-tag dialog stores its choices, and the toolbar has search and
 * scan buttons. The helpers start MainActivity and load one-item card JSON straight into the
 * fragment's tangram, then report which rows are shown and which intent a tap started. Taps that
 * reach the server are confirmed by reading its pages and counters over OkHttp.
 */
package com.ixdalio.rx.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.*
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.message.MessageDetailActivity
import com.ixdalio.rx.payment.UserOrderActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import scanner.ScanActivity
import stubserver.StubServer

class TaoCourseHomeFragmentTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * Looked up again on each read, because `main` is replaced every time home() runs.
     */
    private val rv get() = main.findViewById<RecyclerView>(R.id.recycler_view)

    /** The main screen, whose first tab hosts the home fragment; returns the rows shown. */
    private fun home(): List<String> {
        // The home fragment is on the first tab, so starting MainActivity shows it with no tab
        // selected.
        main = start(MainActivity::class.java)
        pass(50)
        return texts(rv)
    }

    /** Home after the server's cards came: with a cache (even one without cards) resuming fetches nothing more. */
    private fun serverHome() {
        """{"cards":[]}""".saveToFile(app, "tangram", 0)
        home()
        // The server's first card is the course recommendation card, so seeing its title means the
        // reply has arrived.
        waitUntil { texts(rv).contains("推荐课程") }
    }

    /**
     * Uses each key as the assertion message, so a failure names the extra that differed.
     */
    private fun assertStarted(cls: Class<out Activity>, intent: Intent?, vararg extras: Pair<String, String>) {
        assertEquals(cls.name, intent?.component?.className)
        extras.forEach { (k, v) -> assertEquals(k, v, intent!!.getStringExtra(k)) }
    }

    /**
     * Sends a GET, or a POST when a form is given, and returns the body as text.
     */
    private fun get(url: String, form: FormBody? = null): String =
        OkHttpClient().newCall(Request.Builder().url(url).apply { form?.let { post(it) } }.build()).execute().body!!.string()

    /** A [web] screen's page reports its <title> as WebView does once loaded; returns what the bar shows. */
    private fun titled(web: Activity): List<String> {
        val view = web.findViewById<WebView>(R.id.web_view)
        val page = get(shadowOf(view).lastLoadedUrl)
        // Cuts the text between the first title tags and hands it to the chrome client, as WebView
        // would once the page loads.
        shadowOf(view).webChromeClient!!.onReceivedTitle(view, page.substringAfter("<title>").substringBefore("</title>"))
        return texts(web.findViewById(R.id.toolbar))
    }

    /** Home showing one card with one item, which is tapped; returns what that started. */
    private fun tap(action: String, data: String? = null, title: String = "标题", adsId: String? = null): Intent? {
        // One item carries the action, the title and a business map with the data and the optional
        // ad id.
        val item = mapOf("action" to action, "title" to title, "business" to mapOf("data" to data, "adsId" to adsId))
        val fragment = main.supportFragmentManager.findFragmentByTag("home") as TaoCourseHomeFragment
        // This JSON replaces everything the fragment shows, so the only row is this item.
        fragment.tangram!!.load(Gson().toJson(mapOf("cards" to listOf(mapOf("items" to listOf(item))))))
        pass(50)
        // The item is the first row, so tapping child 0 triggers its action.
        rv.getChildAt(0).performClick()
        return nextStarted()
    }

    @Test
    fun showsCachedCardsAtOnceThenTheServersAndCachesThem() {
        // The port is saved so that the server can come back at the same address the app already
        // uses.
        val port = Uri.parse(server.url()).port
        server.stop()
        """{"cards":[{"title":"缓存卡片","items":[{"action":"text","title":"旧通知"}]}]}""".saveToFile(app, "tangram", 0)
        // With the server down, only the cached card and its item show.
        assertEquals(listOf("缓存卡片", "旧通知"), home())

        // A new server is started on the saved port.
        server = StubServer.start(port)
        home()
        waitUntil { texts(rv).contains("推荐课程") }
        // The server's cards replace the cached ones, and its first card leads the list.
        assertEquals(listOf("推荐课程", "会计基础入门", "初级会计实务精讲"), texts(rv).take(3))
        assertTrue(readFile("tangram", app)!!.contains("免费好课"))

        // a reply that comes after the screen has closed is still cached
        "".saveToFile(app, "tangram", 0)
        // This activity is closed and destroyed right after setup, before the reply can arrive.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        waitUntil { readFile("tangram", app)?.contains("免费好课") == true }
    }

    @Test
    fun aTapRoutesByItsActionAndCountsAnAd() {
        serverHome()
        assertStarted(LoginActivity::class.java, tap("order")) // orders need a login
        signIn()
        // The course, topic and category taps below all carry this same "from" value.
        val from = "from" to "recommend|0"
        assertStarted(TaoCourseInfoActivity::class.java, tap("Course_Info", "c2", adsId = "ad1"), "course_id" to "c2", from)
        assertStarted(TopicInfoActivity::class.java, tap("topic_info", "t1"), "topic_id" to "t1", from)
        assertStarted(CourseListActivity::class.java, tap("course_categories", "cat2", "财务管理"),
            "CategoryId" to "cat2", "CategoryName" to "财务管理", from)
        assertStarted(CourseModuleListActivity::class.java, tap("more_module_data", "mod1", "免费好课"),
            "ModuleId" to "mod1", "ModuleName" to "免费好课")
        assertStarted(CourseCategoryActivity::class.java, tap("more_categories"))
        assertStarted(MessageDetailActivity::class.java, tap("text", "m2"), "ID" to "m2")
        val orders = start(UserOrderActivity::class.java, tap("order"))
        // The order page's title is shown alone, with the page's button beside it.
        assertEquals(listOf("我的订单", "客服"), titled(orders)) // the page's title, alone in the bar
        orders.findViewById<View>(R.id.next_button).performClick()
        // The button opens a consultation page in WebActivity, and its title is checked in the
        // same way.
        assertEquals(listOf("在线咨询"), titled(start(WebActivity::class.java, nextStarted())))
        val view = tap("external_url", "http://example.com/p?x=1")!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // External links get the login name and the user id appended to their existing query.
        assertEquals("http://example.com/p?x=1&login_name=13800000000&user_id=u1", view.dataString)
        // This query already has a login name, so only the user id is appended.
        assertStarted(WebActivity::class.java, tap("internal_url", "${server.url()}h5/app/orders.html?login_name=x"),
            "Url" to "${server.url()}h5/app/orders.html?login_name=x&user_id=u1")
        val magazine = start(MagazineActivity::class.java, tap("magazine"))
        // The magazine screen loads a page whose text the server serves.
        assertTrue(get(shadowOf(magazine.findViewById<WebView>(R.id.magazine_webview)).lastLoadedUrl).contains("电子期刊"))
        // the ad card's tap was counted: this count is its second
        assertTrue(get(server.url() + "api/ad/count", FormBody.Builder().add("adsId", "ad1").build()).contains("\"data\":2"))
    }

    /** The course-tag dialog the userCourseTag card opens: its rows. */
    private fun courseTags(): RecyclerView {
        val before = ShadowDialog.getLatestDialog()
        // The course-tag item opens a dialog, not an activity, so no intent is started.
        assertNull(tap("userCourseTag"))
        waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        // The list is the first child of the dialog's custom view frame.
        return ShadowDialog.getLatestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0) as RecyclerView
    }

    @Test
    fun aCourseTagTapAddsOrRemovesItAndTheChoiceIsStored() {
        serverHome()
        signIn() // chose 会计实务 before
        var tags = courseTags()
        pass(50)
        // The dialog lists the chosen tags under one header, then the tags not yet chosen under
        // another.
        assertEquals(listOf("我的课程", "会计实务", "点击添加", "财务管理", "税务筹划"), texts(tags))
        // Child 4 is the last tag not yet chosen. Adding it moves it under the first header, at
        // row 2.
        tags.getChildAt(4).performClick() // adds 税务筹划
        waitUntil { texts(tags)[2] == "税务筹划" }
        // Removing the tag at row 1 moves the newly added tag up into row 1.
        tags.getChildAt(1).performClick() // removes 会计实务
        waitUntil { texts(tags)[1] == "税务筹划" }
        // Reopening the dialog builds it from the stored choice, and the stored choice keeps the
        // last change.
        tags = courseTags() // from the stored choice
        pass(50)
        assertEquals(listOf("我的课程", "税务筹划", "点击添加", "会计实务", "财务管理"), texts(tags))
    }

    @Test
    fun searchAndScanButtonsAndAScannedLinkOpensInWebActivity() {
        home()
        main.findViewById<View>(R.id.toolbar_action_search).performClick()
        // Search opens without a login.
        assertStarted(GlobalSearchActivity::class.java, nextStarted())
        val scanButton = main.findViewById<View>(R.id.toolbar_action_scan)
        scanButton.performClick()
        assertStarted(LoginActivity::class.java, nextStarted()) // the scanner needs a login
        signIn()
        fun scan(text: String): Intent? {
            scanButton.performClick()
            val request = nextStarted()!!
            assertStarted(ScanActivity::class.java, request)
            // Returns the scanned text to the fragment as the scanner's result.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(ScanActivity.RESULT, text)) // the camera's reading
            pass(50)
            return nextStarted()
        }
        assertStarted(WebActivity::class.java, scan("https://example.com/q?id=7"), "Url" to "https://example.com/q?id=7")
        // Text that is not a URL starts nothing and is shown as a toast.
        assertNull(scan("ZK-2024"))
        assertEquals("ZK-2024", lastToast())
    }
}
