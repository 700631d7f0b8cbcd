package com.ixdalio.rx.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtils {
    /** A play length, e.g. 303000 -> "05:03", 3723000 -> "1:02:03". */
    fun getShortTimeStr(millis: Long): String {
        val total = millis / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as a short description: "刚刚" under a minute, "n分钟前", "n小时前"
     * within a day, else the date "yyyy-MM-dd". A null or unparsable time is returned as it is ("").
     */
    fun getDateTimeDescription(time: String?): String {
        if (time.isNullOrBlank()) return ""
        val date = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time)
        } catch (e: ParseException) {
            null
        } ?: return time
        val minutes = (System.currentTimeMillis() - date.time) / 60000
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}分钟前"
            minutes < 24 * 60 -> "${minutes / 60}小时前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
        }
    }
}
