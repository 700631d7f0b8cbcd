package com.ixdalio.rx.activity

import android.content.Intent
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
        waitUntil { list.adapter.count > 1 }
        val shown = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? CourseEntity }
        assertEquals(listOf("c19"), shown.map { it.id }) // the course itself is left out
        assertTrue(texts(list).containsAll(listOf("个人所得税新政解读", a.getString(R.string.footer_more_nomore))))

        list.performItemClick(list, 0, 0)
        val detail = nextStarted()!!
        assertEquals(TaoCourseInfoActivity::class.java.name, detail.component!!.className)
        assertEquals("c19", detail.getStringExtra("course_id"))
        assertTrue(a.isFinishing)
    }
}
