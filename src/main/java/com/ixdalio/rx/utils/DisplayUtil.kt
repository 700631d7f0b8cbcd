/*
 * Converts dp to pixels by screen density, rounding to the nearest pixel.
 */
package com.ixdalio.rx.utils

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtil {
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
