/*
 * Drives the course search, category and module screens against the test backend and reads their
 * ListView adapters for course names. Search results arrive in pages of ten: scrollToEnd brings
 * the last row into view and then drags, so the list's scroll handling requests the next page,
 * which the test waits for by count. The category test taps a category, opens CourseListActivity
 * from the started intent plus a from extra, and checks that tapping a course passes its id and
 * that extra on to TaoCourseInfoActivity.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.network.course.CourseListModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** Course search, the category screen and the course lists of a category or a module. */
class CourseListActivityTest : AppTest() {
    private fun Activity.list() = findViewById<ListView>(R.id.search_course_lv)
    /**
     * Items that are not CourseListModel.ListModel, or that have no name, are skipped, so the
     * count reflects courses only.
     */
    private fun Activity.names() = list().adapter.run { (0 until count).mapNotNull { (getItem(it) as? CourseListModel.ListModel)?.name } }
    private fun Activity.title() = findViewById<TextView>(R.id.common_title_tv).text.toString()

    /** Scrolls to the list's end, then a short slow drag there leaves the list at rest. */
    private fun scrollToEnd(lv: ListView) {
        // Scrolls half a height at a time until the last row is visible; on an empty list, count -
        // 1 is -1 and the loop does not run.
        while (lv.lastVisiblePosition < lv.count - 1) lv.scrollListBy(lv.height / 2)
        val t = SystemClock.uptimeMillis()
        // Each event comes one second after the previous one and the finger moves 60 px at a time,
        // from y 300 up to 180, so the drag stays slow and ends without a fling.
        listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 60, MotionEvent.ACTION_MOVE to 120, MotionEvent.ACTION_UP to 120)
            .forEachIndexed { i, (action, dy) -> lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, action, 100f, 300f - dy, 0)) }
        pass(50)
    }

    @Test
    fun searchKeyListsMatchingCoursesAndANewSearchPagesAgain() {
        val screen = start(CourseSearchActivity::class.java)
        fun search(word: String) = screen.findViewById<EditText>(R.id.global_search_et).run {
            setText(word)
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        search("务") // 13 courses
        // Ten is the page size: the 13 matches show as 10 first and the other 3 after the scroll.
        waitUntil { screen.names().size == 10 }
        assertEquals("初级会计实务精讲", screen.names()[0])
        scrollToEnd(screen.list())
        waitUntil { screen.names().size == 13 } // the last page

        search("财") // all 25 courses
        waitUntil { screen.names().size == 10 }
        assertEquals("会计基础入门", screen.names()[0])
        scrollToEnd(screen.list())
        // With 25 matches the second page brings the total to 20; a third page is not requested
        // here.
        waitUntil { screen.names().size == 20 }
    }

    @Test
    fun categoryScreenLeadsToTheCategorysCoursesAndAModuleListsItsCourses() {
        val categories = start(CourseCategoryActivity::class.java)
        val lv = categories.findViewById<ListView>(R.id.category_lv)
        waitUntil { lv.adapter.count == 3 }
        // Position 1 is the second of the three categories; a null view is enough for
        // performItemClick.
        lv.performItemClick(null, 1, 1)
        // The from extra added here is expected back unchanged on the course-info intent.
        val courses = start(CourseListActivity::class.java, nextStarted()!!.putExtra("from", "recommend|0"))
        assertEquals("财务管理", courses.title())
        waitUntil { courses.names().isNotEmpty() }
        assertEquals(listOf("财务管理基础", "财务分析与决策", "预算管理实务", "资金管理", "管理会计入门", "企业内部控制", "Excel财务建模", "投资决策分析"),
            courses.names())
        // Position 4 is the fifth name in the list above.
        courses.list().performItemClick(null, 4, 4)
        val info = nextStarted()!!
        assertEquals(TaoCourseInfoActivity::class.java.name, info.component!!.className)
        assertEquals("c13", info.getStringExtra("course_id"))
        assertEquals("recommend|0", info.getStringExtra("from"))

        val intent = Intent(app, CourseModuleListActivity::class.java).putExtra("ModuleId", "mod1").putExtra("ModuleName", "免费好课")
        val module = start(CourseModuleListActivity::class.java, intent)
        assertEquals("免费好课", module.title())
        waitUntil { module.names().isNotEmpty() }
        assertEquals(listOf("会计基础入门", "财务管理基础", "增值税实务"), module.names())
    }
}
