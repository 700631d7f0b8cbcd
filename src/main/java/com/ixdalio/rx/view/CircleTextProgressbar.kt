/*
 * Draws a ring around the text whose sweep shows progress 0..100, and counts that progress down on
 * the main thread. start posts tick after timeMillis / 100 ms. Each tick lowers progress by one,
 * redraws, and reports the new value with the caller's what value. It then posts itself again
 * until progress reaches 0 and hides the view. Detaching from the window cancels any pending tick.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Countdown ring around a text: start() counts the progress down by one every timeMillis / 100 ms
 * until 0, reporting each value; at 0 the view hides itself, so it is visible only while counting.
 */
class CircleTextProgressbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun interface OnCountdownProgressListener {
        fun onProgress(what: Int, progress: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    private var lineWidth = 8
    private var timeMillis = 3000L
    private var progress = 100
    private var what = 0
    private var listener: OnCountdownProgressListener? = null

    /**
     * From 100 with the default 3000 ms, ticks come every 30 ms, and the 100th tick reaches 0
     * about 3 s after start. The decrement comes before the check, so a start at 0 reports -1 and
     * hides the view.
     */
    private val tick = object : Runnable {
        override fun run() {
            progress--
            invalidate()
            listener?.onProgress(what, progress)
            if (progress > 0) {
                mainHandler.postDelayed(this, timeMillis / 100)
            } else {
                visibility = GONE
            }
        }
    }

    fun setProgressLineWidth(width: Int) {
        lineWidth = width
        invalidate()
    }

    fun setTimeMillis(millis: Long) {
        timeMillis = millis
    }

    fun setProgress(value: Int) {
        progress = value.coerceIn(0, 100)
        invalidate()
    }

    fun setCountdownProgressListener(what: Int, listener: OnCountdownProgressListener) {
        this.what = what
        this.listener = listener
    }

    fun start() {
        // Removing the pending tick first keeps a second start() from running two countdown chains
        // at once.
        mainHandler.removeCallbacks(tick)
        mainHandler.postDelayed(tick, timeMillis / 100)
    }

    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Shrinking the square by the stroke width keeps the stroke, which is centred on the
        // oval's edge, inside the view. For example, a 100×80 view with width 8 gives a 72-pixel
        // circle from 14,4 to 86,76.
        val size = minOf(width, height) - lineWidth.toFloat()
        bounds.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        paint.strokeWidth = lineWidth.toFloat()
        paint.color = 0x33888888
        canvas.drawOval(bounds, paint)
        paint.color = currentTextColor
        canvas.drawArc(bounds, -90f, 360f * progress / 100, false, paint)
        super.onDraw(canvas)
    }
}
