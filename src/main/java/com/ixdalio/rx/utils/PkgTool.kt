package com.ixdalio.rx.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

object PkgTool {
    /** Whether this app's process is the foreground one (false in the background or when locked). */
    @JvmStatic
    fun isRunningForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.runningAppProcesses?.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
    }

    /** A <meta-data> value of the application in the manifest, null when absent. */
    @JvmStatic
    fun getMetaValue(context: Context, key: String): String? {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
