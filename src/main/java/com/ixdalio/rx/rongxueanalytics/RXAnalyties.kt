package com.ixdalio.rx.rongxueanalytics

import android.app.Activity
import android.app.Application
import android.view.View
import com.ixdalio.rx.network.common.ApiCommon

/** Page times and events, each sent to the backend as one record (ApiCommon.analytics). */
object RXAnalyties {
    private var app: Application? = null
    /** page -> when it was shown, ms */
    private val pageStarts = HashMap<String, Long>()

    @JvmStatic
    fun init(app: Application) {
        this.app = app
    }

    @JvmStatic
    fun onResume(activity: Activity?, page: String) {
        pageStarts[page] = System.currentTimeMillis()
    }

    /** Sends the time spent on [page] since its onResume; nothing without one. */
    @JvmStatic
    fun onPuase(activity: Activity?, page: String) {
        val start = pageStarts.remove(page) ?: return
        send(page, null, System.currentTimeMillis() - start)
    }

    @JvmStatic
    fun onEvent(activity: Activity, view: View, event: String) {
        onEvent(activity, event)
    }

    @JvmStatic
    fun onEvent(activity: Activity, event: String) {
        send(activity.javaClass.simpleName, event, 0)
    }

    // 未初始化时不发送
    private fun send(page: String, event: String?, duration: Long) {
        if (app != null) ApiCommon.analytics(page, event, duration)
    }
}
