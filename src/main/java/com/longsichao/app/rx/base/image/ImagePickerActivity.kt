/*
 * Runs the system content picker for one image and copies the chosen content into a timestamped
 * file in the cache folder. It then hands the result list to the static callback that
 * BaseImage.openGalleryForAvatar set.
 */
package com.longsichao.app.rx.base.image

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File

/** Transparent screen behind BaseImage.openGalleryForAvatar: opens the picker, copies the image. */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated, so a rotation does not open a second picker.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val result = mutableListOf<Any?>()
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && uri != null) {
            try {
                val file = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
                contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                    result.add(file.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The field is cleared before the call, so the callback runs at most once and the static
        // field holds nothing afterwards. A cancelled or failed pick passes an empty list.
        val callback = onResult
        onResult = null
        finish()
        callback?.invoke(result)
    }

    companion object {
        private const val REQUEST_PICK = 1
        internal var onResult: ((List<Any?>) -> Unit)? = null
    }
}
