/*
 * Shows a WebView with JavaScript enabled and loads the URL passed in the "Url" extra. Each title
 * the page reports is copied into the screen's title view. The class is open, so other screens can
 * extend it.
 */
package com.ixdalio.rx.activity

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/** Opens the "Url" extra; the page title becomes the screen title. */
open class WebActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_web

    override fun initSubView() {}

    override fun initData() {
        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            // 链接在本页内打开
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    // The title may be null, and the call is skipped when the layout has no title
                    // view.
                    this@WebActivity.findViewById<TextView>(R.id.common_title_tv)?.text = title
                }
            }
            // Without the extra nothing is loaded.
            intent.getStringExtra("Url")?.let { loadUrl(it) }
        }
    }
}
