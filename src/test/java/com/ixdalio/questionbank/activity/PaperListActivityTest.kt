/*
 * Drives the paper list screen end to end against the stub server. The first test signs in and
 * opens the list from the mine tab. It then checks the first page's rows and labels, paging on
 * scroll, the reload on resume, pull to refresh, a later page that fails, and row clicks. The
 * second test checks the tips shown for an empty list and for a network failure. Rows are read by
 * binding a fresh view holder and collecting its visible texts.
 */
package com.ixdalio.questionbank.activity

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.ixdalio.questionbank.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.MainActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.network.Network
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PaperListActivityTest : AppTest() {
    private fun count(a: PaperListActivity) = a.findViewById<RecyclerView>(R.id.paper_list_view).adapter!!.itemCount

    /**
     * Binds position i into a newly created holder rather than one on screen, so rows outside the
     * viewport can be read too.
     */
    private fun row(a: PaperListActivity, i: Int): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.paper_list_view)
        val adapter = rv.adapter as PaperListActivity.PaperListAdapter
        return texts(adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView)
    }

    /** A pull on the list: SwipeRefreshLayout hands it to its listener. */
    private fun pull(a: PaperListActivity) = a.findViewById<SwipeRefreshLayout>(R.id.paper_list_refresh_layout).let {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(it) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun mockExamsFromTheMineTab() {
        val user = signIn()
        val main = start(MainActivity::class.java)
        main.findViewById<TabLayout>(com.ixdalio.qx.R.id.main_tabs).getTabAt(1)!!.select()
        pass(100)
        // Clicking down_layout starts PaperListActivity; nextStarted takes that intent, so the
        // screen is built with its extras.
        main.supportFragmentManager.findFragmentByTag("mine")!!.requireView().findViewById<View>(com.ixdalio.qx.R.id.down_layout).performClick()
        val screen = Robolectric.buildActivity(PaperListActivity::class.java, nextStarted()).setup()
        val a = screen.get()
        assertEquals("我的考试", a.title)
        // The first page holds ten papers; an eleventh row appears only after scrolling to the
        // end.
        waitUntil { count(a) == 10 }
        assertEquals(listOf("2023年初级会计实务真题", "共60题　时长120分钟"), row(a, 0)) // None: no label
        assertEquals("已完成", row(a, 1).last())
        assertEquals("未完成", row(a, 4).last())
        assertEquals("未开始", row(a, 9).last())

        val rv = a.findViewById<RecyclerView>(R.id.paper_list_view)
        rv.smoothScrollBy(0, 10000)
        waitUntil { count(a) == 11 }
        assertEquals("会计基础练习卷", row(a, 10)[0])
        screen.pause().resume() // back from an exam: reloaded from page 1, no row twice
        waitUntil { !a.findViewById<SwipeRefreshLayout>(R.id.paper_list_refresh_layout).isRefreshing }
        assertEquals(10, (0 until count(a)).map { row(a, it)[0] }.distinct().size)
        rv.smoothScrollBy(0, 10000)
        waitUntil { count(a) == 11 }
        // A pull drops the loaded second page, so the count falls back from 11 to 10.
        pull(a)
        waitUntil { count(a) == 10 }
        // Port 1 on the loopback address refuses connections, so the next page request fails
        // quickly.
        Network.networkConfig.serverUrl = "http://127.0.0.1:1/"
        rv.smoothScrollBy(0, 10000) // a later page that fails keeps the list and is asked for again
        // A real sleep lets the failure arrive from the OkHttp thread before the looper is run.
        Thread.sleep(500)
        pass(100)
        assertEquals(View.VISIBLE to 10, rv.visibility to count(a))
        Network.networkConfig.serverUrl = server.url()
        // With the server back, scrolling to the top and then to the end asks for the failed page
        // again, and this time it loads.
        rv.scrollToPosition(0)
        pass(100)
        rv.smoothScrollBy(0, 10000)
        waitUntil { count(a) == 11 }

        rv.scrollToPosition(0)
        pass(500)
        // Row 1 is a finished exam, so clicking it only shows a toast; row 0 then opens the exam
        // page.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { lastToast() == "您已完成该考试" }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val web = start(WebActivity::class.java, nextStarted())
        // The exam URL is built from the H5 base, the signed-in user's id and row 0's paper.
        assertEquals(Network.h5Url + "?title_bar_mode=none#/m/exam/${user.id}/q1/12",
            shadowOf(web.findViewById<WebView>(com.ixdalio.qx.R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun pastPapersEmptyAndFailureTips() {
        val a = start(PaperListActivity::class.java, Intent(app, PaperListActivity::class.java).putExtra("type", "past"))
        assertEquals("历年真题", a.title)
        val tip = a.findViewById<TextView>(R.id.no_data_tips)
        // Waits for the tip text, then checks its top drawable and that the list is hidden.
        fun shown(text: Int, icon: Int) {
            waitUntil { tip.visibility == View.VISIBLE && tip.text == a.getString(text) }
            assertEquals(icon, shadowOf(tip.compoundDrawables[1]).createdFromResId)
            assertEquals(View.GONE, a.findViewById<View>(R.id.paper_list_view).visibility)
        }
        shown(R.string.no_data_tips, R.drawable.ic_no_data) // nobody signed in: no papers

        // Pulling while the server is unreachable replaces the empty tip with the network tip.
        Network.networkConfig.serverUrl = "http://127.0.0.1:1/"
        pull(a)
        shown(R.string.network_tip, R.drawable.ic_network_wrong)
    }
}
