/*
 * Shows a web page of topics inside a WebView and turns taps on its links into app screens.
 * initData builds pageUrl from the launching intent's "url" extra, sets up the toolbar title and
 * swipe refresh, configures the WebView through initWebView and loads the page. Swipe refresh and
 * onResume reload the same pageUrl. The WebViewClient intercepts every link and routes it by its
 * "target" query parameter, setting goToInfo so the next onResume skips a reload. Page script
 * reaches the activity through the object registered as "android", which can open a comment box
 * whose text is posted through ApiComment.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.listener.ClickToCommentListener
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.DisplayUtil
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.sendCommentView
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_topic_list.*

class TopicListActivity : BaseActivity() {

    // Toolbar title view; it starts as the intent's corner_title and is replaced by the loaded
    // page's title in onPageFinished.
    private var title: TextView? = null
    // Set once in initData and reused unchanged by the first load, every swipe refresh and every
    // reload on resume.
    private var pageUrl: String = ""

    override fun initSubView() {
        // Clears the toolbar before adding the home toolbar layout, so only that layout and the
        // back icon are shown.
        toolbar.removeAllViews()
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.addView(LayoutInflater.from(this).inflate(R.layout.home_toolbar_layout, null))
    }

    private fun initWebView() {
        title = findViewById<TextView>(R.id.title)

        topic_list_webview?.settings?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, http resources inside an https page are blocked; older
                // versions keep the WebView default.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            // App cache lives under the app's files directory in webcache; initData clears it only
            // when a network is available, so an offline visit can reuse it.
            setAppCachePath(context.getFilesDir().getAbsolutePath() + "/webcache")
            // Lets page audio and video start without a tap.
            mediaPlaybackRequiresUserGesture = false
        }

        topic_list_webview?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (errorCode == 404) {
                    System.out.print("404")
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Every load error, a 404 included, replaces the page with the bundled error page.
                view.loadUrl("file:///android_asset/error.html")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only an HTTP error on the main page itself shows the error page; failures of
                // images, scripts or other sub-resources are ignored.
                if (request.url.toString() == view.url) {
                    view.loadUrl("file:///android_asset/error.html")
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var uri = Uri.parse(url)
                goToTarget(uri)
                // Returning true means the WebView never follows a link itself; goToTarget decides
                // everything, and a link it does not match is dropped.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                title?.text = view.title
                // Stops the spinner started by a pull-to-refresh.
                swipe_container?.isRefreshing = false
            }

            private fun goToTarget(uri: Uri) {
                // target is null when the query lacks it; the null-safe equals calls below then
                // all fail and the link falls to the http/https check. For a link whose query is
                // id=5&target=topic_info, TopicInfoActivity receives the whole link in its url
                // extra.
                var target = uri.getQueryParameter("target")
                if (target.equals("topic_list", true)) {
                    // A nested topic list opens another instance of this activity; goToInfo stays
                    // false here, so coming back reloads the page.
                    var i = Intent(context, TopicListActivity::class.java)
                    i.putExtra("url", uri.toString())
                    startActivity(i)
                } else if (target.equals("topic_info", true)) {
                    val intent = Intent(context, TopicInfoActivity::class.java)
                    intent.putExtra("url", uri.toString())
                    context.startActivity(intent)
                    // Tells the next onResume to keep the current page instead of reloading it.
                    goToInfo = true
                } else if ("course_info".equals(target, true)) {
                    var intent = Intent(context, TaoCourseInfoActivity::class.java)
                    intent.putExtra("course_id", uri.getQueryParameter("course_id"))
                    startActivity(intent)
                    goToInfo = true
                } else {
                    // Any other http or https link opens in an external app through ACTION_VIEW;
                    // links with other schemes do nothing.
                    if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
                        val it = Intent(Intent.ACTION_VIEW)
                        it.data = uri
                        startActivity(it)
                        goToInfo = true
                    }
                }
            }

        }

        topic_list_webview?.webChromeClient = object : WebChromeClient() {}
        // Exposes the JavaScript object to page script as window.android, through which the page
        // calls showCommentView, setShare and checkLogin.
        topic_list_webview?.addJavascriptInterface(JavaScript(), "android")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("帖子列表页")
        RXAnalyties.onPuase(this, "帖子列表页")
        topic_list_webview?.onPause()
        // Calls the page's own pauseVideo function after WebView.onPause so playing media stops
        // when the activity leaves the foreground.
        topic_list_webview?.loadUrl("javascript:pauseVideo();")
    }

    // Set by goToTarget when leaving for a topic detail, course or external screen; onResume reads
    // it and resets it.
    private var goToInfo = false

    // Page script calls these methods on a WebView background thread, not the main thread.
    private inner class JavaScript {
        /**
         * 显示评论框
         */
        @JavascriptInterface
        public fun showCommentView(topic_id: String?) {
            // The dialog is shown on the main thread because it cannot be shown from the
            // JavaScript thread. Nothing happens when no user is logged in.
            runOnUiThread {
                if (UserManager.isLogin(context)) {
                    var commentView =
                        sendCommentView(this@TopicListActivity, MyClickToComment(topic_id))
                    commentView.show()
                    // Opens the keyboard on the dialog's text field right after showing it.
                    Tool.showSoftInput(this@TopicListActivity, commentView.comment_text)
                }
            }
        }

        @JavascriptInterface
        public fun setShare(
            topic_id: String?,
            shareTitle: String?,
            shareText: String?,
            shareUrl: String?,
            shareImage: String?
        ) {

        }

        /**
         * Lets the page ask whether a user is logged in; the Boolean goes straight back to the
         * script.
         */
        @JavascriptInterface
        public fun checkLogin(): Boolean {
            return UserManager.isLogin(context)
        }
    }

    // Carries the topic id from showCommentView through to the comment post.
    private inner class MyClickToComment(topicId: String?) : ClickToCommentListener() {
        var topicId: String? = topicId

        override fun toComment(content: String) {
            super.toComment(content)
            RXAnalyties.onEvent(this@TopicListActivity, "ADD_COMMENT")
            // Login is checked again at submit time; if the user has logged out meanwhile, the
            // comment is not sent and no message is shown.
            if (UserManager.isLogin(context)) {
                sendCommentPost(
                    "topic",
                    topicId,
                    content,
                    UserManager.getLoginName(context),
                    UserManager.getNickName(context)
                )
            }
        }
    }

    fun sendCommentPost(
        type: String?,
        topic_id: String?,
        content: String?,
        login_name: String?,
        nick_name: String?
    ) {
        // Each of the three callbacks below hides the loading indicator again before showing its
        // toast.
        showLoading()
        ApiComment.add(login_name, nick_name, topic_id, type, content, object :
            Network.OnResponseBaseListener {

            override fun onSuccess() {
                hideLoading()
                Toast.makeText(this@TopicListActivity, "评论成功", Toast.LENGTH_SHORT).show()
            }

            // Failure and error both show the server or network message as given.
            override fun onFailure(status: Int, message: String) {
                hideLoading()
                Toast.makeText(this@TopicListActivity, message, Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                hideLoading()
                Toast.makeText(this@TopicListActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun initData() {
        var cornerTitle = intent.getStringExtra("corner_title")

        val message_ib = findViewById<ImageButton>(R.id.message_ib)

        message_ib?.visibility = View.VISIBLE
        message_ib?.setOnClickListener {
            startActivity(Intent(context, MessageCenterActivity::class.java))
        }

        title = findViewById<TextView>(R.id.title)
        title?.text = cornerTitle
        var p = title?.layoutParams as RelativeLayout.LayoutParams
        // Shifts the title 60dp to the left of its laid-out position; the cast requires the
        // title's parent to be a RelativeLayout.
        p.setMargins(DisplayUtil.dip2px(context, -60f), 0, 0, 0)
        title?.layoutParams = p

        // Pull-to-refresh reloads pageUrl through LvOnScrollListener.
        swipe_container?.setOnRefreshListener(LvOnScrollListener())

        // The WebView is configured before the loadUrl below so the client, settings and script
        // bridge apply to the first page.
        initWebView()
        var url = intent.getStringExtra("url")

        var loginName = UserManager.getLoginName(context)
        var token = RxApplication.getTokenId()
        // The session token is Base64-encoded before it is appended as the t parameter.
        var encode = Base64.encodeToString(token.toByteArray(), Base64.DEFAULT)


        // Only the backend's own pages get the login name and token.
        pageUrl = if (Uri.parse(url ?: "").host.equals(Uri.parse(Network.h5Url).host, true)) url + "&login_name=" + loginName + "&t=" + encode else url ?: ""

        // Cache is cleared only when online, so a start without a network can still use cached
        // content.
        if (NetUtil.isNetworkAvalibleService(context))
            topic_list_webview?.clearCache(true)

        topic_list_webview?.loadUrl(pageUrl)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("帖子列表页")
        RXAnalyties.onResume(this, "帖子列表页")
        isRefresh = true
        topic_list_webview?.onResume()
        // After returning from a detail, course or external screen the page is left as it was;
        // otherwise it is reloaded. The flag is reset either way, so only that one resume is
        // skipped.
        if (!goToInfo) {
            topic_list_webview?.loadUrl(pageUrl)
        }
        goToInfo = false
    }

    inner class LvOnScrollListener : BaseActivity.MoreRefreshListener() {

        override fun onRefresh() {
            super.onRefresh()
            // Reloads the same pageUrl; the spinner stops in onPageFinished.
            topic_list_webview?.loadUrl(pageUrl)
        }
    }

    override fun getLayoutId() = R.layout.activity_topic_list
}
