/*
 * Downloads a core file once into a given folder through a loader the caller supplies. initX5
 * returns at once when the file already exists. Otherwise, on the loader's success callback, a new
 * thread copies the stream into a .part file. That file is renamed to the core only when the byte
 * count matches the announced length, or the length is negative, so a partial download never shows
 * up as the core.
 */
package com.ixdalio.rx.x5

import android.content.Context
import android.util.Log
import com.ixdalio.rx.network.Network
import java.io.File
import java.io.InputStream

/** Fetches [url] and hands its body to [listener]; the host app supplies it. */
fun interface X5Loader {
    fun load(url: String, listener: StreamListener)
}

interface StreamListener {
    fun success(stream: InputStream, length: Long)

    fun failed(code: Int)
}

/** The browser core: downloaded once through the host's loader into its folder. */
object X5 {
    private const val TAG = "X5"
    private const val CORE_FILE = "core"

    fun initX5(context: Context, dir: File, loader: X5Loader) {
        val core = File(dir, CORE_FILE)
        if (core.isFile) return
        loader.load(Network.h5Url + "/files/x5/core", object : StreamListener {
            override fun success(stream: InputStream, length: Long) {
                // 在后台线程写入, 写完再改名, 半截的文件不算下载成功
                Thread {
                    val part = File(dir, "$CORE_FILE.part")
                    try {
                        dir.mkdirs()
                        val size = stream.use { input -> part.outputStream().use { input.copyTo(it) } }
                        // A copy of 900 bytes against an announced 1000 fails this check, is
                        // logged, and its part file is deleted, so a later call downloads again.
                        if ((length < 0 || size == length) && part.renameTo(core)) return@Thread
                        Log.w(TAG, "core download incomplete: $size of $length")
                    } catch (e: Exception) {
                        Log.w(TAG, "core download failed", e)
                    }
                    part.delete()
                }.start()
            }

            override fun failed(code: Int) {
                Log.w(TAG, "core download failed: $code")
            }
        })
    }
}
