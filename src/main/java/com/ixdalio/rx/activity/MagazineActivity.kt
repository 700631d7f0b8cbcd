/*
 * Loads the server's magazine page, under Network.h5Url, into the layout's WebView with JavaScript
 * on.
 */
package com.ixdalio.rx.activity

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network

/** 杂志: the magazine H5 page of the server. */
class MagazineActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_magazine
    }

    override fun initSubView() {
    }

    override fun initData() {
        // Skipped if the layout has no title view.
        findViewById<TextView>(R.id.common_title_tv)?.text = "杂志"
        findViewById<WebView>(R.id.magazine_webview).apply {
            settings.javaScriptEnabled = true
            // Links open inside the page.
            webViewClient = WebViewClient()
            // The path is fixed; only its base comes from Network.
            loadUrl("${Network.h5Url}/h5/app/magazine.html")
        }
    }
}
