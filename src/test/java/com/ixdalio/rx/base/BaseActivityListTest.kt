package com.ixdalio.rx.base

import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.CourseSearchActivity
import com.ixdalio.rx.network.course.CourseListModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** BaseActivity's list wrapper through CourseSearchActivity against the server's 25 courses. */
class BaseActivityListTest : AppTest() {
    private lateinit var lv: ListView

    /** The footer is the list's last row. */
    private fun footer() = lv.adapter.getView(lv.count - 1, null, lv).findViewById<TextView>(R.id.tv_more).text.toString()

    private fun rows(n: Int, footer: Int) {
        waitUntil { lv.count == n + 1 && footer() == app.getString(footer) }
    }

    @Test
    fun refreshLoadMoreAndNoMoreFooter() {
        val screen = start(CourseSearchActivity::class.java)
        lv = screen.findViewById(R.id.search_course_lv)
        screen.findViewById<EditText>(R.id.global_search_et).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        rows(10, R.string.footer_more_data)
        val scroll = screen.LvOnScrollListener()
        // scrolled to the end, the list comes to rest: the next page is appended
        fun scrollToEnd() {
            lv.setSelection(lv.count - 2) // the last course; the footer row cannot be selected
            pass(100)
            scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        }
        scrollToEnd()
        assertEquals(app.getString(R.string.footer_more_loading), footer())
        rows(20, R.string.footer_more_data)
        scrollToEnd()
        rows(25, R.string.footer_more_nomore)
        assertEquals(25, (0 until 25).map { (lv.getItemAtPosition(it) as CourseListModel.ListModel).id }.distinct().size)
        scrollToEnd() // nothing more is asked for: the footer would show loading at once
        assertEquals(app.getString(R.string.footer_more_nomore), footer())
        // pull to refresh: the first page replaces the list
        scroll.onRefresh()
        rows(10, R.string.footer_more_data)
        assertFalse(screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing)
        scrollToEnd()
        rows(20, R.string.footer_more_data)
    }
}
