/*
 * Checks RxDbHelp's course-record store. Three records over two courses are saved, then looked up
 * by course alone and by course, chapter and section. A second save of one section is checked to
 * replace that row rather than add one, and clear is checked to empty both courses.
 */
package com.ixdalio.rx.helper

import com.ixdalio.rx.AppTest
import com.ixdalio.rx.entity.CourseRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RxDbHelpTest : AppTest() {
    private fun record(course: String, section: String, progress: String, position: Float, time: String) = CourseRecord().apply {
        // The name mixes Chinese text with an apostrophe, so the lookup below also checks that
        // such text comes back unchanged.
        courseId = course; chapterId = "ch1"; sectionId = section; courseName = "会计's 课程"
        playProgress = progress; playPosition = position; create_time = time
    }

    @Test
    fun saveBothLookUpsAndClear() {
        val db = RxDbHelp.getHelper(app)
        db.save(record("c1", "s1", "35%", 100f, "2024-03-01 10:00:00"))
        db.save(record("c1", "s2", "10%", 30f, "2024-03-01 10:05:00"))
        db.save(record("c2", "s1", "50%", 60f, "2024-03-01 11:00:00"))
        assertEquals("s2", db.getRecordById("c1")!!.sectionId) // the course's latest
        val s1 = db.getCourseRecordByCourseIdChapterIdSectionId("c1", "ch1", "s1")!!
        assertEquals(listOf("35%", "会计's 课程"), listOf(s1.playProgress, s1.courseName))
        assertEquals(100f, s1.playPosition, 0f)
        // saving the same section again replaces its row
        db.save(record("c1", "s1", "100%", 0f, "2024-03-01 10:20:00"))
        assertEquals("100%", db.getCourseRecordByCourseIdChapterIdSectionId("c1", "ch1", "s1")!!.playProgress)
        // The resaved s1 now carries 10:20, later than s2's 10:05, so it becomes the course's
        // latest.
        assertEquals("s1", db.getRecordById("c1")!!.sectionId)
        assertNull(db.getCourseRecordByCourseIdChapterIdSectionId("c1", "ch2", "s1"))
        // clear runs on a second getHelper result while the checks read through db, so both must
        // reach the same store.
        RxDbHelp.getHelper(app).clear()
        assertNull(db.getRecordById("c1"))
        assertNull(db.getRecordById("c2"))
    }
}
