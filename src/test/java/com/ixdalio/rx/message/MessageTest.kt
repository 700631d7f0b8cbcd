/*
 * Drives the message screens under Robolectric against the test server. The centre first opens
 * empty while the server has no categories. A pull then loads three categories with unread counts,
 * and a tap opens the course list, whose rows turn grey once opened. The centre's count is checked
 * to drop, first on the list's returned result and again on a later pull. A second test opens the
 * detail screen once by message id and once from title, time and content extras.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.noMessageTypes

/** A pull on the list, as the gesture does it: the spinner shows and the listener runs. */
internal fun SwipeRefreshLayout.pull() {
    // Setting isRefreshing alone notifies no listener, so the private mListener field is read by
    // reflection and its onRefresh is called directly.
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

class MessageTest : AppTest() {
    /**
     * Builds a fresh view for every adapter position, with no recycled view; no adapter gives an
     * empty list, so waitUntil can poll before data arrives.
     */
    private fun rows(lv: ListView) = (0 until (lv.adapter?.count ?: 0)).map { lv.adapter.getView(it, null, lv) }
    /**
     * Read or unread is judged by the title's text colour, which is compared against darker_gray
     * and black below.
     */
    private fun title(row: View) = row.findViewById<TextView>(R.id.message_list_item_title_tv).currentTextColor

    @Test
    fun centreListMarkReadCounts() {
        signIn()
        lateinit var centre: MessageCenterActivity
        server.noMessageTypes { // no categories: the empty view
            centre = start(MessageCenterActivity::class.java)
            waitUntil { centre.findViewById<View>(R.id.no_data_layout).visibility == View.VISIBLE }
        }
        assertEquals(listOf("消息"), texts(centre.findViewById(R.id.toolbar)))
        val lv = centre.findViewById<ListView>(R.id.message_lv)
        assertEquals(View.GONE, lv.visibility)
        val swipe = centre.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // noMessageTypes has put the categories back by now, so this pull loads them and the list
        // takes the empty view's place.
        swipe.pull()
        waitUntil { rows(lv).size == 3 && !swipe.isRefreshing }
        assertEquals(View.GONE, centre.findViewById<View>(R.id.no_data_layout).visibility)
        // Each category row reads as name, latest title and unread count: system has one unread
        // message, course two.
        assertEquals(listOf("系统通知", "服务升级通知", "1"), texts(rows(lv)[0]))
        assertEquals(listOf("课程通知", "学习提醒", "2"), texts(rows(lv)[1]))
        assertEquals(listOf(R.drawable.ic_message_system, R.drawable.ic_message_course, R.drawable.ic_message_activity),
            rows(lv).map { shadowOf(it.findViewById<ImageView>(R.id.message_item_iv).drawable).createdFromResId })

        // The course row should start MessageListActivity with type "course" and the row name as
        // title. Robolectric only records the start, so the list activity is built by hand from
        // that intent.
        lv.performItemClick(rows(lv)[1], 1, 1)
        val open = nextStarted()!!
        assertEquals("course" to "课程通知", open.getStringExtra(MessageListActivity.KEY_TYPE) to open.getStringExtra(MessageListActivity.KEY_TITLE))
        val list = Robolectric.buildActivity(MessageListActivity::class.java, open).setup().get()
        val mlv = list.findViewById<ListView>(R.id.message_list_lv)
        waitUntil { rows(mlv).size == 2 }
        assertEquals(listOf("学习提醒", "课程更新"), rows(mlv).map { texts(it)[0] })
        mlv.performItemClick(rows(mlv)[0], 0, 0)
        val detail = nextStarted()!!
        assertEquals(MessageDetailActivity::class.java.name to "m4", detail.component!!.className to detail.getStringExtra(MessageDetailActivity.KEY_ID))
        val grey = ContextCompat.getColor(app, android.R.color.darker_gray)
        // Opening m4 should grey its title, while the other row, still unread, stays black, and
        // the list should set RESULT_OK.
        waitUntil { title(rows(mlv)[0]) == grey }
        assertEquals(ContextCompat.getColor(app, android.R.color.black), title(rows(mlv)[1]))
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // The result is handed to the centre by hand, as though the list had closed; the course
        // count should fall from 2 to 1.
        shadowOf(centre).receiveResult(open, Activity.RESULT_OK, null)
        waitUntil { texts(rows(lv)[1]).last() == "1" }

        // the last unread one, then a pull on the centre: no badge left
        mlv.performItemClick(rows(mlv)[1], 1, 1)
        waitUntil { title(rows(mlv)[1]) == grey }
        swipe.pull()
        // With both course messages read, the row should end at its title, with no count text
        // after it.
        waitUntil { texts(rows(lv)[1]) == listOf("课程通知", "学习提醒") }
    }

    @Test
    fun detailByIdAndByExtras() {
        signIn()
        // The detail screen is asked for m3 through the ID extra and polled until the title
        // arrives; the last three texts are title, date and content.
        val byId = start(MessageDetailActivity::class.java, Intent(app, MessageDetailActivity::class.java).putExtra("ID", "m3"))
        waitUntil { texts(byId.window.decorView).contains("课程更新") }
        assertEquals(listOf("课程更新", "2024-04-07", "您购买的《初级会计实务精讲》已更新第二章。"), texts(byId.window.decorView).takeLast(3))

        // With an empty ID, the screen should show the pushed extras at once, with no wait. The
        // full timestamp is cut to its date part.
        val byExtras = start(MessageDetailActivity::class.java, Intent(app, MessageDetailActivity::class.java)
            .putExtra("ID", "").putExtra("TITLE", "推送标题").putExtra("TIME", "2024-01-02 03:04:05").putExtra("CONTENT", "推送内容"))
        assertEquals(listOf("推送标题", "2024-01-02", "推送内容"), texts(byExtras.window.decorView).takeLast(3))
    }
}
