/*
 * Launches the scanner screen and routes its text result. An http or https link opens in the
 * in-app web page, and other non-blank text is shown as a toast. A missing or blank result does
 * nothing.
 */
package com.ixdalio.rx.scan

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.utils.ToastUtils
import scanner.ScanActivity

/** 扫一扫: opens the scanner; a scanned http(s) link opens in WebActivity, other text is shown. */
object ScanManager {

    fun openScan(activity: FragmentActivity) {
        // The launcher is registered under the fixed key "scan" on each call and unregisters
        // itself in its own callback, freeing the key for the next scan. That self-reference is
        // why it is declared as a nullable var first.
        var launcher: ActivityResultLauncher<Intent>? = null
        launcher = activity.activityResultRegistry.register("scan", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher?.unregister()
            val text = result.data?.getStringExtra(ScanActivity.RESULT)
            if (text.isNullOrBlank()) return@register
            if (text.startsWith("http://") || text.startsWith("https://")) {
                activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("Url", text))
            } else {
                ToastUtils.showToast(activity, text)
            }
        }
        launcher.launch(Intent(activity, ScanActivity::class.java))
    }
}
