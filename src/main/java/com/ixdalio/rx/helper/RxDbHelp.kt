/*
 * Stores local play records in an SQLite table keyed by course, chapter and section, so each such
 * triple holds at most one row. getHelper hands out one helper per application context, and save
 * inserts or replaces a row. The two lookups share query, which returns only the row with the
 * greatest create_time, and toRecord maps that row back to a CourseRecord. clear empties the
 * table.
 */
package com.ixdalio.rx.helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixdalio.rx.entity.CourseRecord

/** Local play records, one row per course + chapter + section. */
class RxDbHelp private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, "rx.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (course_id TEXT NOT NULL, chapter_id TEXT NOT NULL, section_id TEXT NOT NULL, " +
                    "course_name TEXT, course_logo TEXT, course_length TEXT, play_progress TEXT, " +
                    "play_position REAL, create_time TEXT, PRIMARY KEY (course_id, chapter_id, section_id))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Inserts the record, or replaces the one of the same course, chapter and section. */
    fun save(record: CourseRecord?) {
        record ?: return
        val values = ContentValues().apply {
            // Null ids are stored as "" to satisfy NOT NULL, so records missing the same id share
            // a key and replace each other.
            put("course_id", record.courseId ?: "")
            put("chapter_id", record.chapterId ?: "")
            put("section_id", record.sectionId ?: "")
            put("course_name", record.courseName)
            put("course_logo", record.courseLogo)
            put("course_length", record.courseLength)
            put("play_progress", record.playProgress)
            put("play_position", record.playPosition)
            put("create_time", record.create_time)
        }
        // CONFLICT_REPLACE deletes the row with the same primary key before inserting, so saving
        // the same section twice keeps only the last values.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getCourseRecordByCourseIdChapterIdSectionId(courseId: String, chapterId: String, sectionId: String): CourseRecord? =
        query("course_id = ? AND chapter_id = ? AND section_id = ?", arrayOf(courseId, chapterId, sectionId))

    /** The course's latest record. */
    fun getRecordById(courseId: String): CourseRecord? = query("course_id = ?", arrayOf(courseId))

    fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }

    private fun query(selection: String, args: Array<String>): CourseRecord? {
        // create_time is TEXT, so rows are ordered as strings; the first row is the newest only
        // while all times share one sortable format. The limit "1" keeps one row, and use closes
        // the cursor even on the early return.
        readableDatabase.query(TABLE, null, selection, args, null, null, "create_time DESC", "1").use { c ->
            return if (c.moveToFirst()) c.toRecord() else null
        }
    }

    /**
     * getColumnIndexOrThrow throws if a column is missing. play_position, stored as REAL, comes
     * back as a Float.
     */
    private fun Cursor.toRecord() = CourseRecord().also {
        it.courseId = getString(getColumnIndexOrThrow("course_id"))
        it.chapterId = getString(getColumnIndexOrThrow("chapter_id"))
        it.sectionId = getString(getColumnIndexOrThrow("section_id"))
        it.courseName = getString(getColumnIndexOrThrow("course_name"))
        it.courseLogo = getString(getColumnIndexOrThrow("course_logo"))
        it.courseLength = getString(getColumnIndexOrThrow("course_length"))
        it.playProgress = getString(getColumnIndexOrThrow("play_progress"))
        it.playPosition = getFloat(getColumnIndexOrThrow("play_position"))
        it.create_time = getString(getColumnIndexOrThrow("create_time"))
    }

    companion object {
        private const val TABLE = "course_record"
        private var helper: RxDbHelp? = null

        @Synchronized
        fun getHelper(context: Context): RxDbHelp {
            val app = context.applicationContext
            // a new application (e.g. the next test) gets its own helper
            return helper?.takeIf { it.appContext === app } ?: RxDbHelp(app).also { helper = it }
        }
    }
}
