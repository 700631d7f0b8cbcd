/*
 * Shows a backend web page of posts in a WebView with JavaScript and DOM storage enabled, for the
 * logged-in user. A subclass supplies pagePath, and onCreateView appends the login name and the
 * Base64 token before loading the page. The WebViewClient sends any link whose target query
 * parameter is topic_info to TopicInfoActivity instead of loading it.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.activity.TopicInfoActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.UserManager

/**
 * A post list H5 page of the backend (pagePath under Network.h5Url, with its query) for the
 * logged-in user. The page itself offers showDelete(Boolean); a post link opens its detail.
 */
abstract class TopicWebFragment : Fragment() {

    lateinit var topicListWebview: WebView

    /**
     * Joined directly after h5Url, which has no trailing slash, and followed by "&login_name=", so
     * it needs its leading slash and must already start a query.
     */
    protected abstract val pagePath: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        topicListWebview = WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // The match ignores case. Every other URL returns false and loads inside this
                    // WebView.
                    if (!"topic_info".equals(Uri.parse(url).getQueryParameter("target"), true)) {
                        return false
                    }
                    startActivity(Intent(view.context, TopicInfoActivity::class.java).putExtra("url", url))
                    return true
                }
            }
        }
        // NO_WRAP keeps the Base64 text on one line, and Uri.encode then escapes its +, / and =
        // for the query string.
        val token = Base64.encodeToString(RxApplication.getTokenId().toByteArray(), Base64.NO_WRAP)
        topicListWebview.loadUrl(
            Network.h5Url + pagePath + "&login_name=" + UserManager.getLoginName(inflater.context) + "&t=" + Uri.encode(token)
        )
        return topicListWebview
    }
}
