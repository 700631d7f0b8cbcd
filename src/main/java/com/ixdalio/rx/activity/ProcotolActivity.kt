/*
 * Picks a title and page name from the ProtocolType extra and loads that protocol page from the
 * server's H5 path into the WebView.
 */
package com.ixdalio.rx.activity

import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import kotlinx.android.synthetic.main.activity_procotol.*

/** Shows one protocol page from the backend; extra "ProtocolType" picks it. */
class ProcotolActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_procotol

    override fun initSubView() {}

    override fun initData() {
        // 9990 用户服务协议 (UserSure), 9991 用户注册协议 (Register), 9992 服务协议, 9993 隐私政策
        val (title, page) = when (intent.getIntExtra("ProtocolType", 9992)) {
            9990 -> "用户服务协议" to "user_service"
            9991 -> "用户注册协议" to "register"
            9993 -> "隐私政策" to "privacy"
            else -> "服务协议" to "service"
        }
        findViewById<TextView>(R.id.common_title_tv)?.text = title
        // Keeps link navigation inside the WebView.
        protocol_webview.webViewClient = WebViewClient()
        protocol_webview.loadUrl("${Network.h5Url}/h5/app/protocol/$page.html")
    }
}
