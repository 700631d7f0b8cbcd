package com.longsichao.app.rx.base.image

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.ixdalio.qx.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Loads images from URLs into ImageViews, and picks an avatar from the gallery. */
object BaseImage {
    private val client by lazy { OkHttpClient() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Shows the placeholder, then the image at url once it is downloaded (on OkHttp's thread). onLoaded
     * gets the bitmap on the main thread, or null when there is none.
     */
    @JvmStatic
    fun showImage(view: ImageView, url: String?, placeholder: Int, onLoaded: (Bitmap?) -> Unit) {
        view.setImageResource(placeholder)
        view.tag = url
        val httpUrl = url?.toHttpUrlOrNull()
        if (httpUrl == null) {
            onLoaded(null)
            return
        }
        client.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onLoaded(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val bitmap = response.use {
                    if (it.isSuccessful) it.body?.bytes()?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } else null
                }
                mainHandler.post {
                    // a reused row may show another url by now
                    if (bitmap != null && view.tag == url) view.setImageBitmap(bitmap)
                    onLoaded(bitmap)
                }
            }
        })
    }

    @JvmStatic
    fun showImage(url: String?, view: ImageView) = showImage(view, url, R.drawable.default_null) {}

    @JvmStatic
    fun setAvatar(url: String?, view: ImageView) = showImage(view, url, R.drawable.user_default_avatar) {}

    /** Lets the user pick an image; onResult gets [path of its copy in the cache dir], or [] if none. */
    fun openGalleryForAvatar(context: Context, onResult: (List<Any?>) -> Unit) {
        ImagePickerActivity.onResult = onResult
        val intent = Intent(context, ImagePickerActivity::class.java)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
