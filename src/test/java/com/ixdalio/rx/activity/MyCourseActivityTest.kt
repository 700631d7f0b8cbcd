/*
 * Signs in as a user with eleven courses and checks paging in MyCourseActivity's
 * PinnedHeaderListView. The first page holds ten courses under a single section header, and swipes
 * up load the second page of one course, after which the footer reads no more. Tapping a visible
 * row then opens TaoCourseInfoActivity with that course's id and name.
 */
package com.ixdalio.rx.activity

import android.view.MotionEvent
import android.view.View
import android.widget.HeaderViewListAdapter
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.adapter.MyCourseAdapter
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.view.PinnedHeaderListView
import org.junit.Assert.assertEquals
import org.junit.Test

class MyCourseActivityTest : AppTest() {
    @Test
    fun pagesTheUsersCoursesAndOpensOne() {
        signIn("staff01", "staff01") // 11 courses, latest purchase first
        val activity = start(MyCourseActivity::class.java)
        val list = activity.findViewById<PinnedHeaderListView>(R.id.my_course_lv)
        // Evaluated afresh on each call, since the wait below allows for the adapter not yet being
        // wrapped in HeaderViewListAdapter.
        val courses = { (list.adapter as HeaderViewListAdapter).wrappedAdapter as MyCourseAdapter }
        waitUntil { list.adapter is HeaderViewListAdapter && courses().count == 10 }
        assertEquals("c19", (list.getItemAtPosition(0) as CourseEntity).id)
        // one section: the first row carries the "我的课程" header
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.my_course_header).visibility)
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.my_course_header).visibility)
        // swiping up: the swipe that ends with the last row in view loads page 2
        val x = list.width / 2f
        repeat(10) {
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_MOVE to 0.2f, MotionEvent.ACTION_UP to 0.2f)) {
                // Each swipe drags from 90% to 20% of the list's height; ten of them, 100 ms
                // apart, bring the last row into view.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, list.height * y, 0))
            }
            pass(100)
        }
        waitUntil { courses().count == 11 }
        // Position 10 is the eleventh and last course.
        assertEquals("c5", (list.getItemAtPosition(10) as CourseEntity).id)
        waitUntil { texts(list).contains(activity.getString(R.string.footer_more_nomore)) }

        // firstVisiblePosition maps the first child on screen to its adapter position after the
        // scrolling.
        list.performItemClick(list.getChildAt(0), list.firstVisiblePosition, 0)
        val detail = nextStarted()!!
        val course = list.getItemAtPosition(list.firstVisiblePosition) as CourseEntity
        assertEquals(TaoCourseInfoActivity::class.java.name, detail.component?.className)
        assertEquals(course.id to course.name, detail.getStringExtra("course_id") to detail.getStringExtra("title"))
    }
}
