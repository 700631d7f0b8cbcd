/*
 * Connects the push service to the app's listener and stores the on/off switch. The switch lives
 * in the private "push" preferences, shared with PushSetting through PREFS and KEY_ENABLED.
 * Messages that arrive while the switch is off are dropped before reaching the listener.
 */
package com.ixdalio.rx.push

import android.content.Context
import pushservice.PushService

object Push {
    internal const val PREFS = "push"
    internal const val KEY_ENABLED = "enabled"

    @JvmStatic
    fun registerMessageListener(listener: PushMessageListener) {
        PushService.register(object : PushService.Receiver {
            override fun onMessage(context: Context, message: String) {
                // 推送关闭时丢弃消息
                if (PushSetting().isAvailable(context)) listener.onMessage(message)
            }

            override fun onBind(context: Context) {
                listener.onPushInfoUpdated()
            }
        })
    }

    /** Stores whether push is on; turning it on binds the device again. */
    @JvmStatic
    fun updateStatus(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
        // Only enabling calls bind; while disabled, delivery is stopped by the flag check in
        // onMessage.
        if (enabled) PushService.bind(context)
    }
}
