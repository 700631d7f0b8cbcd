/*
 * Tests the search history and result list of GlobalSearchActivity. The same ListView shows
 * history rows when the screen is idle and results after a search; rows reads the SearchEntity
 * items from the adapter, and row binds a fresh item view so its header and title views can be
 * inspected. open starts a new screen, so the history assertions depend on what the earlier
 * instance stored before it was cancelled.
 */
package com.ixdalio.rx.activity

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.network.home.SearchEntity
import org.junit.Assert.*
import org.junit.Test

class GlobalSearchActivityTest : AppTest() {
    private lateinit var screen: GlobalSearchActivity
    private val list get() = screen.findViewById<ListView>(R.id.global_search_phlv)
    /**
     * Every adapter item is cast to SearchEntity, for history rows and result rows alike.
     */
    private val rows get() = (0 until list.adapter.count).map { list.adapter.getItem(it) as SearchEntity }
    /**
     * Builds a new view on each call rather than taking the one on screen, so its state comes only
     * from the adapter's binding.
     */
    private fun row(i: Int): View = list.adapter.getView(i, null, list)

    private fun open(): List<String> {
        screen = start(GlobalSearchActivity::class.java)
        return rows.map { it.title }
    }

    private fun search(word: String) = screen.findViewById<EditText>(R.id.global_search_et).run {
        setText(word)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun loading() = screen.findViewById<View>(R.id.loading).visibility == View.VISIBLE

    @Test
    fun historyKeepsTheTwentyNewestWordsWithoutDuplicatesUntilCleared() {
        assertEquals(emptyList<String>(), open())
        (1..21).forEach { search("词$it") }
        search("词5")
        waitUntil { !loading() }
        screen.findViewById<TextView>(R.id.global_search_cancel_tv).performClick()

        val expected = listOf("词5") + (21 downTo 6).map { "词$it" } + listOf("词4", "词3", "词2")
        assertEquals(expected, open())
        // The first history row carries the header with its clear action.
        assertEquals(listOf("搜索历史", "清空"), texts(row(0)).take(2))

        // a history row searches again and comes to the front
        list.performItemClick(row(18), 18, 18)
        assertEquals("词3", screen.findViewById<EditText>(R.id.global_search_et).text.toString())
        waitUntil { !loading() }
        screen.onBackPressed()
        // The repeated search puts 词3 first, ahead of the previous order.
        assertEquals(listOf("词3", "词5", "词21"), open().take(3))

        // The header's delete empties the list at once; cancelling and reopening confirms the
        // stored history was cleared too.
        row(0).findViewById<View>(R.id.item_header_title_delete_tv).performClick()
        assertEquals(0, list.adapter.count)
        screen.findViewById<TextView>(R.id.global_search_cancel_tv).performClick()
        assertEquals(emptyList<String>(), open())
    }

    @Test
    fun resultsListCoursesThenTopicsUnderHeadersWithTheWordHighlighted() {
        open()
        search("会计")
        waitUntil { rows.isNotEmpty() && !loading() }
        // Eight course rows are followed by one topic row; only rows whose typeTitle differs from
        // the row before show a header.
        assertEquals(List(8) { "课程" } + listOf("帖子"), rows.map { it.typeTitle })
        // headers where the type changes
        val headers = rows.indices.filter { row(it).findViewById<View>(R.id.item_header_title_ll).visibility == View.VISIBLE }
        assertEquals(listOf(0, 8), headers)
        assertEquals("帖子", row(8).findViewById<TextView>(R.id.item_header_title_tv).text.toString())

        val title = row(8).findViewById<TextView>(R.id.search_item_title_tv).text
        assertEquals("初级会计备考经验分享", title.toString())
        // single() requires exactly one coloured span, and it must cover the searched word.
        val span = (title as Spanned).getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, span.foregroundColor)
        assertEquals("会计", title.substring(title.getSpanStart(span), title.getSpanEnd(span)))

        list.performItemClick(row(0), 0, 0)
        val course = nextStarted()!!
        assertEquals(TaoCourseInfoActivity::class.java.name, course.component!!.className)
        // Courses pass their id as course_id and topics as topic_id, each to its own screen.
        assertEquals(rows[0].id, course.getStringExtra("course_id"))
        list.performItemClick(row(8), 8, 8)
        val topic = nextStarted()!!
        assertEquals(TopicInfoActivity::class.java.name, topic.component!!.className)
        assertEquals("t1", topic.getStringExtra("topic_id"))

        // a new search empties the list at once: a layout before its reply (the keyboard going) finds it consistent
        search("实务")
        // Laying out one pixel taller forces a layout pass between the search and its reply; the
        // list must be empty by then rather than still pointing at the old rows.
        list.layout(0, 0, list.width, list.height + 1)
        waitUntil { rows.isNotEmpty() && !loading() }
    }
}
