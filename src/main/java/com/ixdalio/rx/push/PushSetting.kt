/*
 * Reads push state: the on/off flag written by Push.updateStatus, which counts as on until set,
 * and the channel and user ids the push service holds.
 */
package com.ixdalio.rx.push

import android.content.Context
import pushservice.PushService

class PushSetting {
    /** whether push is on (the default) */
    fun isAvailable(context: Context): Boolean =
        context.getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).getBoolean(Push.KEY_ENABLED, true)

    fun getChannelId(context: Context): String? = PushService.getChannelId(context)

    fun getUserId(context: Context): String? = PushService.getUserId(context)
}
