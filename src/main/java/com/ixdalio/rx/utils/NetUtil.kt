/*
 * Reports whether the active network is connected; false when the connectivity service or an
 * active network is unavailable.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {
    @JvmStatic
    fun isNetworkAvalibleService(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
