/*
 * Measures and clears the app's internal and external cache directories, skipping the external one
 * when it is unavailable. The size counts only files, found by a recursive walk. Clearing deletes
 * each directory's contents but keeps the directories themselves.
 */
package com.ixdalio.rx.utils

import android.content.Context
import java.io.File
import java.text.DecimalFormat

object DataCleanManager {
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    /** Size of the internal and external cache dirs, e.g. "0K", "356.5K", "1.2M". */
    fun getTotalCacheSize(context: Context): String {
        val size = cacheDirs(context).sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }
        return formatSize(size)
    }

    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * Starts in kilobytes and divides by 1024 until below 1024 or at T. E.g. 1,258,291 bytes is
     * 1228.8 K, then 1.2 M. Anything under 1024 bytes shows 0K.
     */
    private fun formatSize(size: Long): String {
        var value = size / 1024.0
        if (value < 1) return "0K"
        val units = arrayOf("K", "M", "G", "T")
        var i = 0
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        return DecimalFormat("0.##").format(value) + units[i]
    }
}
