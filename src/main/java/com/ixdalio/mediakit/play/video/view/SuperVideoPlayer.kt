/*
 * Plays one video URL at a time with MediaPlayer into a SurfaceView and reports to a
 * VideoPlayCallback. playCourseVideo releases the previous player, then creates and prepares a new
 * one asynchronously. playIfReady starts playback only when the player is prepared, play is wanted
 * and the activity is not paused. The host must forward onPause, onResume and onDestroy. Positions
 * are saved to MediaKit on pause, on a switch of video and on destroy, and dropped when a video
 * finishes; a ticker on the main handler reports each new second.
 */
package com.ixdalio.mediakit.play.video.view

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdalio.mediakit.MediaKit

/**
 * Course video player: a MediaPlayer drawing into a SurfaceView, with one control row at the bottom
 * (back, play/pause, title, speed, picture-in-picture, full screen). Positions are in seconds.
 */
class SuperVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), SurfaceHolder.Callback {

    /**
     * Only onSwitchPip has a default body, so implementers must supply every other method.
     */
    interface VideoPlayCallback {
        fun onFileNotFound()
        fun onNetDisconnect()
        fun onPlayFinish()
        fun onSwitchPageType()
        fun onPlayBegin()
        /**
         * Both values are whole seconds, rounded down from milliseconds.
         */
        fun onProgress(duration: Int, progress: Int)
        fun onBack()
        fun onSwitchPip() {}
    }

    /**
     * Runs the ticker; onDestroy clears every post still pending on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val surfaceView = SurfaceView(context)
    private val titleView = label("").apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val playButton = label("播放").apply {
        // Toggles on the player's actual state, not on playWhenReady.
        setOnClickListener { if (player?.isPlaying == true) pausePlay(true) else goOnPlay() }
    }
    private val speedButton = label("1.0x").apply {
        setOnClickListener {
            // Cycles 1.0x, 1.5x, 2.0x and back to 1.0x; the float prints as 1.5, so the label
            // reads 1.5x.
            speed = if (speed >= 2f) 1f else speed + 0.5f
            text = "${speed}x"
            applySpeed()
        }
    }

    private var callback: VideoPlayCallback? = null
    private var player: MediaPlayer? = null
    private var url: String? = null
    /**
     * Lets a player created before or after surfaceCreated get the display.
     */
    private var surfaceReady = false
    /**
     * True from OnPrepared until release; seeking, pausing, saving the position and touch-seek all
     * wait for it.
     */
    private var prepared = false
    /**
     * Makes onPlayBegin fire once per video, not after each resume.
     */
    private var begun = false
    /**
     * Start of the current video in seconds, applied once it is prepared.
     */
    private var startSecond = 0
    /**
     * Starts at -1 so that the first tick, at second 0, is reported.
     */
    private var lastSecond = -1
    /**
     * The user's wish to play; preparing, resuming and goOnPlay start playback only while it is
     * set.
     */
    private var playWhenReady = false
    /**
     * Set between onPause and onResume; meanwhile playIfReady defers the start to onResume.
     */
    private var lifecyclePaused = false
    private var resumeOnResume = false
    private var resumeRemembered = true
    private var touchBackForward = true
    private var speed = 1f
    private var downX = 0f

    /** Reports each new whole second of playback. */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (!p.isPlaying) return
            // currentPosition is in milliseconds, so 1999 ms counts as second 1.
            val second = p.currentPosition / 1000
            if (second != lastSecond) {
                lastSecond = second
                callback?.onProgress(p.duration / 1000, second)
            }
            // Reschedules itself every 200 ms; the isPlaying check above ends the loop once
            // playback stops.
            mainHandler.postDelayed(this, 200)
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        surfaceView.holder.addCallback(this)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val bar = LinearLayout(context).apply {
            setBackgroundColor(0x66000000)
            gravity = Gravity.CENTER_VERTICAL
            addView(label("返回").apply { setOnClickListener { callback?.onBack() } })
            addView(playButton)
            addView(titleView, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(speedButton)
            addView(label("小窗").apply { setOnClickListener { callback?.onSwitchPip() } })
            addView(label("全屏").apply { setOnClickListener { callback?.onSwitchPageType() } })
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Hides the button below API 23, where the speed can't be set.
        enablePlaySpeed(true)
    }

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(24, 16, 24, 16)
    }

    fun setVideoPlayCallback(cb: VideoPlayCallback) {
        callback = cb
    }

    /** Shows the speed button (1x, 1.5x, 2x); speed needs API 23. */
    fun enablePlaySpeed(enable: Boolean) {
        speedButton.visibility = if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) VISIBLE else GONE
    }

    /** A horizontal drag across the view seeks back or forward (the full width is the full duration). */
    fun enableTouchBackForward(enable: Boolean) {
        touchBackForward = enable
    }

    /**
     * With resume on, the next video starts at the later of the given position and the one remembered
     * for its URL; with it off, exactly at the given position.
     */
    fun firstPlay(resume: Boolean = true) {
        // Read by the next playCourseVideo and kept for later videos until it is changed again.
        resumeRemembered = resume
    }

    fun playCourseVideo(url: String, position: Int, title: String?, headers: Map<String, String>) {
        // Saves the outgoing video's position before its player is released.
        remember()
        release()
        this.url = url
        titleView.text = title ?: ""
        // E.g. position 30 with 90 remembered gives 90 with resume on and 30 with it off; an
        // unknown URL reads as 0.
        startSecond = if (resumeRemembered) maxOf(position, MediaKit.position(url)) else position
        begun = false
        lastSecond = -1
        playWhenReady = true
        val p = MediaPlayer()
        player = p
        p.setOnPreparedListener {
            prepared = true
            // seekTo takes milliseconds.
            if (startSecond > 0) it.seekTo(startSecond * 1000)
            playIfReady()
        }
        p.setOnCompletionListener {
            // A finished video starts from the beginning next time.
            MediaKit.removePosition(url)
            release()
            callback?.onPlayFinish()
        }
        // Returning true marks the error as handled, so MediaPlayer doesn't also call the
        // completion listener.
        p.setOnErrorListener { _, _, extra ->
            fail(extra)
            true
        }
        // If the surface isn't ready yet, surfaceCreated attaches it later.
        if (surfaceReady) p.setDisplay(surfaceView.holder)
        try {
            p.setDataSource(context, Uri.parse(url), headers)
            // Preparation ends in the prepared listener; nothing plays before that.
            p.prepareAsync()
        } catch (e: Exception) {
            // 0 is neither the I/O nor the time-out code, so a bad URL or data source reports
            // onFileNotFound.
            fail(0)
        }
    }

    fun goOnPlay() {
        playWhenReady = true
        playIfReady()
    }

    /** Pauses until goOnPlay; with remember, the position is stored for this URL. */
    fun pausePlay(remember: Boolean) {
        playWhenReady = false
        // pause is only called on a prepared player that is playing.
        player?.let { if (prepared && it.isPlaying) it.pause() }
        stopTicker()
        if (remember) remember()
    }

    /** Activity paused: playback that was running starts again in onResume. */
    fun onPause() {
        lifecyclePaused = true
        // Only playback that is running at this moment restarts on resume.
        resumeOnResume = player?.isPlaying == true
        player?.let { if (it.isPlaying) it.pause() }
        stopTicker()
        // Stores the position for this URL, as pausePlay(true) does.
        remember()
    }

    fun onResume() {
        lifecyclePaused = false
        if (resumeOnResume) {
            resumeOnResume = false
            // Still needs prepared and playWhenReady, so a pausePlay made during the pause keeps
            // playback stopped.
            playIfReady()
        }
    }

    fun onDestroy() {
        remember()
        release()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun playIfReady() {
        val p = player ?: return
        if (!prepared || !playWhenReady) return
        // If preparing finishes or goOnPlay runs while the activity is paused, this only marks the
        // player to start in onResume.
        if (lifecyclePaused) {
            resumeOnResume = true
            return
        }
        p.start()
        // applySpeed sets the rate only on a playing player, so a speed chosen while paused is
        // applied here.
        if (speed != 1f) applySpeed()
        playButton.text = "暂停"
        // Removing it first keeps a single ticker when start runs while one is already queued.
        mainHandler.removeCallbacks(ticker)
        mainHandler.post(ticker)
        if (!begun) {
            begun = true
            callback?.onPlayBegin()
        }
    }

    private fun applySpeed() {
        val p = player ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && p.isPlaying) {
            // Copies the current playback params and changes only the speed.
            p.playbackParams = p.playbackParams.setSpeed(speed)
        }
    }

    /** I/O and time-out errors mean the network failed; every other error means the file can't be played. */
    private fun fail(extra: Int) {
        // The player is gone before the callback runs, so the host may start another video from
        // within it.
        release()
        if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            callback?.onNetDisconnect()
        } else {
            callback?.onFileNotFound()
        }
    }

    private fun remember() {
        val p = player ?: return
        val u = url ?: return
        // Before prepare there is no valid position, so nothing is written.
        if (prepared) MediaKit.savePosition(u, p.currentPosition / 1000)
    }

    private fun stopTicker() {
        mainHandler.removeCallbacks(ticker)
        // Resets the label, so every path that stops playback shows the play label.
        playButton.text = "播放"
    }

    private fun release() {
        stopTicker()
        player?.release()
        player = null
        // After this, remember and the ticker do nothing until a new video is set.
        prepared = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = player
        // Without a prepared player, the touch goes to FrameLayout as usual.
        if (!touchBackForward || p == null || !prepared) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                // Drag distance as a share of the width, times the duration in ms. E.g. a 250 px
                // drag on a 1000 px view of a 600000 ms video gives 150000 ms, 2.5 minutes
                // forward; leftward drags give negative offsets.
                val offset = ((event.x - downX) / width * p.duration).toInt()
                // Clamped to the start and end of the video.
                p.seekTo((p.currentPosition + offset).coerceIn(0, p.duration))
            }
        }
        // Consumes every event, so the UP comes here after the DOWN.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // Detaches the display from the destroyed surface; playback itself isn't paused here.
        player?.setDisplay(null)
    }
}
