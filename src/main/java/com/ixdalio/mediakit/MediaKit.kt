/*
 * Stores video positions in a private SharedPreferences file. config must run before any other
 * call, because the store is lateinit and any earlier access throws.
 */
package com.ixdalio.mediakit

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers where SuperVideoPlayer left each video: the position in seconds, keyed by the video URL.
 */
object MediaKit {
    private lateinit var records: SharedPreferences

    @JvmStatic
    fun config(app: Application) {
        records = app.getSharedPreferences("mediakit_progress", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun clearProgressRecord() {
        records.edit().clear().apply()
    }

    /**
     * Returns 0 for a URL with no saved position.
     */
    internal fun position(url: String): Int = records.getInt(url, 0)

    internal fun savePosition(url: String, seconds: Int) {
        records.edit().putInt(url, seconds).apply()
    }

    internal fun removePosition(url: String) {
        records.edit().remove(url).apply()
    }
}
