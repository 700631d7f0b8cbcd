/*
 * Runs the app from its launcher WelcomeActivity for fifty steps of 100 ms of simulated time,
 * building each activity it starts, then prints the texts of the last screen and of any dialog
 * still showing, and saves a PNG of both under target/screens. Each step idles the main looper,
 * then sleeps briefly in real time so background threads can post back. Every intent picked up
 * replaces the current activity, so the one reported is the last one built, and shot draws the
 * dialog's window over the activity's.
 */
package com.ixdalio.rx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.ixdalio.rx.activity.WelcomeActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The README's start: the app as Android starts it (RxApplication from the manifest, the launcher activity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().visible().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // idleFor advances only the main looper's simulated clock, so the real sleep gives
            // worker threads time to finish between steps.
            Thread.sleep(20)
            // follow the screens the app starts, as Android would
            nextStarted()?.let { intent ->
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            }
        }
        // Only a dialog that is still showing is drawn; a dismissed latest dialog falls back to
        // the activity's own window.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = (dialog?.window ?: activity.window).decorView
        println("Activity reached: ${activity.javaClass.name}" + (dialog?.let { " (with a dialog)" } ?: ""))
        texts(activity.window.decorView).forEach { println("  text: $it") }
        dialog?.let { texts(it.window!!.decorView).forEach { t -> println("  dialog text: $t") } }
        File("target/screens").mkdirs()
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        FileOutputStream(file).use { shot(activity.window.decorView, root).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.path}")
    }

    /** The activity's window with the dialog's window drawn centred on top. */
    private fun shot(screen: View, top: View): Bitmap {
        // createBitmap rejects a zero size, so each side is at least one pixel even for a view
        // that has not been laid out.
        val bmp = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        screen.draw(canvas)
        if (top !== screen) {
            // Centres the top view, e.g. a 1080×1920 screen and an 800×400 dialog place the dialog
            // at (140, 760).
            canvas.translate((screen.width - top.width) / 2f, (screen.height - top.height) / 2f)
            top.draw(canvas)
        }
        return bmp
    }
}
