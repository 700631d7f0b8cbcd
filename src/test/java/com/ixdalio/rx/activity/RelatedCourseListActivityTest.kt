/*
 * Checks the related-courses screen, which is started with a course id and a tag. It lists the
 * other courses of that tag from the test server, leaves out the course it was opened for, and
 * opens the detail screen for a tapped row while closing itself. The second test hands a free
 * course's row back to the adapter for a paid course, so a price label left hidden would show
 * through.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.network.course.CourseEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RelatedCourseListActivityTest : AppTest() {

    @Test
    fun listsTheCoursesRelatedByTagAndOpensOne() {
        val a = start(RelatedCourseListActivity::class.java, Intent(app, RelatedCourseListActivity::class.java)
            .putExtra(RelatedCourseListActivity.COURSE_ID, "c18")
            .putExtra(RelatedCourseListActivity.COURSE_TAG, "所得税"))
        assertEquals("相关课程", a.findViewById<TextView>(R.id.common_title_tv).text.toString())
        val list = a.findViewById<ListView>(R.id.course_lv)
        // Rows that are not CourseEntity items, such as the no-more footer, are dropped by
        // mapNotNull.
        waitUntil { list.adapter.count > 1 }
        val shown = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? CourseEntity }
        assertEquals(listOf("c19"), shown.map { it.id }) // the course itself is left out
        assertTrue(texts(list).containsAll(listOf("个人所得税新政解读", a.getString(R.string.footer_more_nomore))))

        // Position 0 is the only course, c19.
        list.performItemClick(list, 0, 0)
        val detail = nextStarted()!!
        assertEquals(TaoCourseInfoActivity::class.java.name, detail.component!!.className)
        assertEquals("c19", detail.getStringExtra("course_id"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aRowOfAFreeCourseReusedForAPaidOneShowsItsOldPrice() {
        val a = start(RelatedCourseListActivity::class.java, Intent(app, RelatedCourseListActivity::class.java)
            .putExtra(RelatedCourseListActivity.COURSE_ID, "c9")
            .putExtra(RelatedCourseListActivity.COURSE_TAG, "会计"))
        val list = a.findViewById<ListView>(R.id.course_lv)
        waitUntil { list.adapter.count > 2 }
        assertEquals(listOf("c1", "c2"), (0..1).map { (list.adapter.getItem(it) as CourseEntity).id })
        // A null convertView builds a fresh row; passing it back for position 1 makes the adapter
        // rebind that same view.
        val free = list.adapter.getView(0, null, list)
        assertEquals(View.GONE, free.findViewById<View>(R.id.item_price_old).visibility)
        val paid = list.adapter.getView(1, free, list).findViewById<TextView>(R.id.item_price_old)
        // The paid row must show the old-price label again, with 399.0 formatted through
        // format_rmb.
        assertEquals(View.VISIBLE to a.getString(R.string.format_rmb, 399.0), paid.visibility to paid.text.toString())
    }
}
