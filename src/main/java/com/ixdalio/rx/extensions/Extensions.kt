package com.ixdalio.rx.extensions

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager
import java.io.File

/** Full screen: hides the status bar. */
fun Window.hideBar() {
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Window.showBar() {
    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Activity.display(): DisplayMetrics = resources.displayMetrics

/** The text of a file in the app's files dir, null when there is none. */
fun readFile(fileName: String, context: Context): String? {
    val file = File(context.filesDir, fileName)
    return if (file.isFile) file.readText() else null
}

/** Writes the text to a file in the app's files dir (mode as for Context.openFileOutput). */
fun String.saveToFile(context: Context, fileName: String, mode: Int) {
    context.openFileOutput(fileName, mode).use { it.write(toByteArray()) }
}
