/*
 * Drives the topic screens against the stub server: TopicInfoActivity's vote and comment bar,
 * TopicListActivity's list page, and the link routing that both WebViews share. The pages report
 * to the app through the JavaScript bridge registered as "android", so the tests call its methods
 * by reflection as a loaded page would. Each result is checked three ways: on screen, in the next
 * started intent, and in the page the server now serves. Votes and comments need signIn() first.
 * Without it, each of them opens LoginActivity and reaches nothing on the server.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.message.pull
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.sendCommentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class TopicTest : AppTest() {
    /**
     * Builds the address of an H5 page under Network.h5Url, in the same form the screens build
     * their own URLs.
     */
    private fun h5(page: String) = "${Network.h5Url}/h5/app/corner/$page"
    /**
     * The query suffix the screens append to their own pages: the login name, then the token id in
     * Base64. Base64.DEFAULT ends its text with a line break, so the expected URL only matches if
     * it uses the same flag as the screens.
     */
    private fun auth() = "&login_name=" + UserManager.getLoginName(app) + "&t=" +
        Base64.encodeToString(RxApplication.getTokenId().toByteArray(), Base64.DEFAULT)
    /** The topic page as the backend serves it now. */
    private fun topicPage(id: String) = URL(h5("detail.html?topic_id=$id&login_name=13800000000")).readText()
    /**
     * Starts TopicInfoActivity with a single string extra, which is either "topic_id" or a whole
     * "url".
     */
    private fun info(extra: String, value: String) = start(TopicInfoActivity::class.java, Intent(app, TopicInfoActivity::class.java).putExtra(extra, value))
    /**
     * The shadow keeps the last loaded URL and the registered clients and bridges, so the tests
     * can read them and call them.
     */
    private fun web(a: Activity, id: Int) = shadowOf(a.findViewById<WebView>(id))
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun list() = start(TopicListActivity::class.java, Intent(app, TopicListActivity::class.java)
        .putExtra("url", h5("list.html?type=")).putExtra("corner_title", "话题"))
    /**
     * Returns the class name of the next started activity, or null when nothing was started.
     */
    private fun started() = nextStarted()?.component?.className

    @Test
    fun voteAndCommentOnATopic() {
        signIn()
        val a = info("topic_id", "t2")
        // Given a topic id, the screen builds the detail page itself, appends auth() and ends with
        // an empty "from" parameter.
        assertEquals(h5("detail.html?target=topic_info&topic_id=t2") + auth() + "&from=", web(a, R.id.content_webview).lastLoadedUrl)

        // the loaded page reports its votes through the bridge
        val bridge = web(a, R.id.content_webview).getJavascriptInterface("android")
        // The bridge method is found by name and made accessible, then called with the arguments
        // the page would pass: topic t2, two false flags and 5 votes.
        bridge.javaClass.declaredMethods.first { it.name == "setShare" }.apply { isAccessible = true }
            .invoke(bridge, "t2", false, false, 5, "", "", "", "")
        a.click(R.id.zan_layout)
        // A vote disables its button while the request runs. Waiting for that confirms the request
        // has gone out.
        waitUntil { !a.findViewById<View>(R.id.zan_layout).isClickable }
        // The count shown is the bridge's 5 plus this vote, which gives 6.
        assertEquals("6", a.findViewById<TextView>(R.id.zan_iamge_tv).text.toString())
        // The served page now has the flag set to true and the count at 6, where the bridge call
        // carried false and 5.
        assertTrue(topicPage("t2").contains("true, 6,"))

        val box = a.findViewById<EditText>(R.id.comment_text)
        box.requestFocus()
        // Focusing the comment box swaps the bar: the send button appears and the vote button goes
        // away.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.send_btn).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.zan_layout).visibility)
        // Text that is only spaces is refused like empty text, so the input is trimmed before the
        // check.
        box.setText("  ")
        a.click(R.id.send_btn)
        assertEquals("评论内容不能为空", lastToast())
        box.setText("讲得清楚")
        a.click(R.id.send_btn)
        waitUntil { lastToast() == "评论成功" }
        // A comment that succeeds makes the screen run refreshComments() in the page rather than
        // reload it.
        assertEquals("javascript:refreshComments()", web(a, R.id.content_webview).lastLoadedUrl)
        assertTrue(topicPage("t2").contains("讲得清楚"))
    }

    @Test
    fun loggedOutVoteAndCommentOpenLogin() {
        val a = info("topic_id", "t2")
        a.findViewById<EditText>(R.id.comment_text).setText("游客评论")
        a.click(R.id.send_btn)
        assertEquals(LoginActivity::class.java.name, started())
        a.click(R.id.zan_layout)
        assertEquals(LoginActivity::class.java.name, started())
        // Gives any stray request time to reach the server before the page is checked.
        pass(500)
        assertFalse(topicPage("t2").contains("游客评论") || topicPage("t2").contains("true, 6,"))
    }

    @Test
    fun linksRouteAndUrlsLoad() {
        val a = info("url", h5("detail.html?target=topic_info&topic_id=t3"))
        val w = a.findViewById<WebView>(R.id.content_webview)
        // A topic page passed as "url" gets the same suffix as one built from a topic id.
        assertEquals(h5("detail.html?target=topic_info&topic_id=t3") + auth() + "&from=", shadowOf(w).lastLoadedUrl)
        // A page on another host is loaded exactly as given, with nothing appended.
        assertEquals("https://example.com/x", web(info("url", "https://example.com/x"), R.id.content_webview).lastLoadedUrl)
        val lw = list().findViewById<WebView>(R.id.topic_list_webview)
        // Asserts that the WebView client takes over the URL, then returns whatever that started,
        // or null.
        fun go(view: WebView, url: String): Intent? {
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url))
            return nextStarted()
        }
        // Compares the started class and one string extra together. By default the extra must hold
        // the tapped URL itself.
        fun routes(view: WebView, url: String, cls: Class<*>, key: String, value: String = url) =
            assertEquals(cls.name to value, go(view, url)!!.let { it.component!!.className to it.getStringExtra(key) })
        // Both the topic detail view and the list view route these targets in the same way.
        for (v in listOf(w, lw)) {
            routes(v, h5("list.html?target=topic_list&type=mine"), TopicListActivity::class.java, "url")
            routes(v, h5("detail.html?target=topic_info&topic_id=t1"), TopicInfoActivity::class.java, "url")
            // Here the course id is parsed out of the query rather than passed on as a URL.
            routes(v, h5("x.html?target=course_info&course_id=c2"), TaoCourseInfoActivity::class.java, "course_id", "c2")
            assertEquals(Intent.ACTION_VIEW to "https://example.com/a", go(v, "https://example.com/a")!!.let { it.action to it.dataString })
        }
        // Only the detail view is checked for these targets. The category title from the query
        // becomes the "CategoryName" extra.
        routes(w, h5("x.html?target=course_categories&category_id=k1&category_title=会计"), CourseListActivity::class.java, "CategoryName", "会计")
        // No user is signed in, so the login name appended to the "_blank" page is empty.
        routes(w, h5("x.html?target=_blank"), WebActivity::class.java, "Url", h5("x.html?target=_blank&login_name="))
        // The QQ group target is turned into a QQ open SDK link, with its url parameter
        // URL-encoded.
        assertTrue(go(w, "app://x?target=qqgroup&androidkey=K9")!!.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com"))
        // An ftp link is taken over by the client, yet nothing is started for it.
        assertNull(go(w, "ftp://x/y"))
        // a list on another host gets no login name and token
        val other = go(lw, "https://example.com/l?target=topic_list")!!
        // The intent from the list view, started for real, loads its URL with no suffix, because
        // the host differs.
        assertEquals("https://example.com/l?target=topic_list", web(start(TopicListActivity::class.java, other), R.id.topic_list_webview).lastLoadedUrl)
        // no plain-http parts in an https page, and a file page reaches no other origin
        for (v in listOf(w, lw)) assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, v.settings.mixedContentMode)
        assertFalse(w.settings.allowUniversalAccessFromFileURLs || w.settings.allowFileAccessFromFileURLs)

        // the empty view reloads the topic once the network is back
        val net = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(null)
        a.click(R.id.base_empty_view)
        // While there is no active network, a tap on the empty view only shows a toast.
        assertEquals(app.getString(R.string.net_unavailable), lastToast())
        cm.setActiveNetworkInfo(net)
        a.click(R.id.base_empty_view)
        assertEquals(View.GONE, a.findViewById<View>(R.id.base_empty_view).visibility)
        // The reload is built from the topic id t3, without the original "target" and "from"
        // parameters.
        assertEquals(h5("detail.html?topic_id=t3") + auth(), shadowOf(w).lastLoadedUrl)
    }

    @Test
    fun topicListCommentThroughTheBridge() {
        val l = list()
        val w = web(l, R.id.topic_list_webview)
        // The list page gets auth() appended but no "from" parameter.
        assertEquals(h5("list.html?type=") + auth(), w.lastLoadedUrl)
        assertEquals("话题", l.findViewById<TextView>(R.id.title).text.toString())
        l.click(R.id.message_ib)
        assertEquals(MessageCenterActivity::class.java.name, started())

        val bridge = w.getJavascriptInterface("android")
        // Fetched by its exact signature with one String argument, the way the page calls it for a
        // topic id.
        val show = bridge.javaClass.getDeclaredMethod("showCommentView", String::class.java).apply { isAccessible = true }
        show.invoke(bridge, "t3")
        assertEquals(LoginActivity::class.java.name, started())
        // When the user is logged out, the bridge goes to login and shows no comment dialog.
        assertNull(ShadowDialog.getLatestDialog())

        signIn()
        show.invoke(bridge, "t3")
        // Signed in, the bridge shows a sendCommentView dialog for topic t3.
        val dialog = ShadowDialog.getLatestDialog() as sendCommentView
        dialog.comment_text.setText("月末必看")
        dialog.findViewById<Button>(R.id.send_comment_btn).performClick()
        waitUntil { lastToast() == "评论成功" }
        // A comment that succeeds closes the dialog.
        assertFalse(dialog.isShowing)
        assertTrue(topicPage("t3").contains("月末必看"))
    }

    @Test
    fun topicListPullReloadsAndTakesItsTitleFromThePage() {
        val l = start(TopicListActivity::class.java, Intent(app, TopicListActivity::class.java)
            .putExtra("url", h5("list.html?type=mine")).putExtra("corner_title", "话题"))
        val view = l.findViewById<WebView>(R.id.topic_list_webview)
        val w = shadowOf(view)
        val page = w.lastLoadedUrl
        // Code -2 and the text "offline" are passed for the page that was last loaded.
        w.webViewClient.onReceivedError(view, -2, "offline", page)
        // A load error replaces the page with the bundled error page.
        assertEquals("file:///android_asset/error.html", w.lastLoadedUrl)
        val swipe = l.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // Pulling to refresh reloads the page the error replaced, not the error page.
        swipe.pull()
        assertEquals(page, w.lastLoadedUrl)
        // the page loads; the WebView reports its <title>
        val title = Regex("<title>(.*)</title>").find(URL(page).readText())!!.groupValues[1]
        // The client reads the title from the view it is handed. A WebView that reports the page's
        // title stands in for one that has parsed it.
        w.webViewClient.onPageFinished(object : WebView(l) { override fun getTitle() = title }, page)
        assertEquals("我的帖子", l.findViewById<TextView>(R.id.title).text.toString())
        // When the page has finished loading, the refresh spinner stops.
        assertFalse(swipe.isRefreshing)
    }
}
