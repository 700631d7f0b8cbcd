package com.ixdalio.adsmodule

import android.content.Context

/** The host app hands the module its context. */
object AdsModule {
    private var contextListener: (() -> Context)? = null

    internal val context: Context?
        get() = contextListener?.invoke()

    @JvmStatic
    fun setContextListener(listener: () -> Context) {
        contextListener = listener
    }
}
