/*
 * Shows one topic's detail page in a WebView and adds native controls below it for commenting on
 * and voting for that topic. initData takes the topic id from the "topic_id" extra, or else from
 * the "topic_id" query parameter of the "url" extra, and builds the page URL. It appends the login
 * name, the Base64 token and the encoded "from" value only when the URL's host matches the host of
 * Network.h5Url. MyWebViewClient routes links clicked in the page to other screens by their
 * "target" parameter. The page reports its vote count through the "android" JavaScript bridge into
 * topicVotes, which addVote later uses to display the new count; topicId is shared by the retry,
 * comment and vote handlers.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.common.ApiCommon
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_topic_info.*

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class TopicInfoActivity : BaseActivity() {

    /**
     * Vote count last reported by the page through setShare; it stays 0 until the page calls the
     * bridge.
     */
    private var topicVotes: Int = 0
    /**
     * Empty means no topic is known, which makes the empty-view retry refuse to reload; the
     * comment and vote calls still send it as it is.
     */
    private var topicId: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_topic_info
    }

    override fun initData() {

        common_title_tv?.text = "详情"
        // Runs before any loadUrl so the JavaScript bridge and the WebViewClient are attached
        // before the first page starts loading.
        initView()
        try {
            // A missing extra becomes "" so the blank check below takes the url-extra path.
            topicId = intent.getStringExtra("topic_id") ?: ""
            var url = intent.getStringExtra("url")
            var from =""
            try {
                if(intent.hasExtra("from")){
                    // URL-encoded so it can sit in a query string, e.g. "a b" becomes "a+b"; if
                    // the extra is absent or encoding fails, from stays empty.
                    from =  URLEncoder.encode(intent.getStringExtra("from"), "utf-8")
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // The cache is cleared only when online, so a cached copy is kept when there is no
            // network.
            if (NetUtil.isNetworkAvalibleService(context))
                content_webview?.clearCache(true)
             // An explicit topic id wins: the URL is rebuilt from Network.h5Url with
             // target=topic_info. Otherwise the id is read from the url extra; a null url makes
             // Uri.parse throw, the outer catch swallows it and nothing loads.
             if(!topicId.isNullOrBlank()){
                 url = "${Network.h5Url}/h5/app/corner/detail.html?target=topic_info&topic_id=$topicId"
             }else{
                 topicId = Uri.parse(url).getQueryParameter("topic_id") ?: ""
              }
            if (isH5Url(url)) {
                // Parameters are joined with "&", so this relies on the URL already having a query
                // string, as the rebuilt URL does.
                content_webview?.loadUrl(url+"&login_name=" + UserManager.getLoginName(context) + "&t=" + Base64.encodeToString(RxApplication.getTokenId().toByteArray(), Base64.DEFAULT)+"&from="+from )
            } else {
                content_webview?.loadUrl(url ?: "")
            }
        } catch (e: Exception) {

        }

    }

    private fun isH5Url(url: String?): Boolean {
        if (url == null) return false
        val target = Uri.parse(url)
        val baseHost = Uri.parse(Network.h5Url).host ?: return false
        val scheme = target.scheme ?: return false
        if (!"http".equals(scheme, ignoreCase = true) && !"https".equals(scheme, ignoreCase = true)) return false
        return baseHost.equals(target.host, ignoreCase = true)
    }

    private fun initView() {
        // While the comment box has focus, the comment icon, divider and vote area are hidden and
        // the send button is shown; losing focus restores them and clears the typed text.
        comment_text?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                bbs_detail_comment_iv?.visibility = View.GONE
                content_diliv_layout1?.visibility = View.GONE
                zan_layout?.visibility = View.GONE
                send_btn?.visibility = View.VISIBLE

            } else {
                bbs_detail_comment_iv?.visibility = View.VISIBLE
                content_diliv_layout1?.visibility = View.VISIBLE
                zan_layout?.visibility = View.VISIBLE
                send_btn?.visibility = View.GONE
                comment_text?.setText("")
            }
        }
        // Only @JavascriptInterface methods of JavaScript, here setShare, are callable from the
        // page as window.android.
        content_webview?.addJavascriptInterface(JavaScript(), "android")
        content_webview?.webViewClient = MyWebViewClient()
        content_webview?.settings?.run {
            val dir = filesDir.absolutePath
            println("cacheDirPath=$dir")
            setAppCachePath(dir)
            setAppCacheEnabled(true)
            // The mixed-content setting exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            // Files may be loaded, but pages opened from file URLs cannot read other files or
            // other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportZoom(false)
            textZoom =100
            useWideViewPort = true
            loadWithOverviewMode = true
            // Media may start without a tap; onPause stops it through the page's pauseVideo
            // function.
            mediaPlaybackRequiresUserGesture = false

            databaseEnabled = true
            domStorageEnabled = true
        }

        setClick()

    }

    private fun setClick() {
        base_empty_view.setOnClickListener {
            // Without a topic id there is nothing to reload, so the empty view stays visible.
            if (topicId.isNullOrBlank()) {
                base_empty_view?.visibility = View.VISIBLE
                Toast.makeText(this, "话题为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (NetUtil.isNetworkAvalibleService(context)) {
                base_empty_view?.visibility = View.GONE
                // Unlike the URL from initData, this reload URL has no target or from parameter.
                content_webview?.loadUrl("${Network.h5Url}/h5/app/corner/detail.html?topic_id=$topicId&login_name=" + UserManager.getLoginName(context) + "&t=" + Base64.encodeToString(RxApplication.getTokenId().toByteArray(), Base64.DEFAULT))

            } else {
                base_empty_view?.visibility = View.VISIBLE
                Toast.makeText(this, R.string.net_unavailable, Toast.LENGTH_SHORT).show()
            }

        }
        send_btn.setOnClickListener {
            RXAnalyties.onEvent(this, it, "ADD_COMMENT")
            //收起软键盘
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden before validation, so it closes even when the comment is
            // rejected.
            imm.hideSoftInputFromWindow(comment_text?.windowToken, 0)
            val commentStr = comment_text?.text.toString()
            if (commentStr.isNullOrBlank()) {
                Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // When the user is not logged in, the click does nothing.
            if (UserManager.isLogin(context)) {
                if (NetUtil.isNetworkAvalibleService(context)) {
                    sendCommentPost(topicId, commentStr, UserManager.getLoginName(context), UserManager.getNickName(context))
                } else {
                    Toast.makeText(this, R.string.net_unavailable, Toast.LENGTH_SHORT).show()
                }
            }
        }
        zan_layout.setOnClickListener {
            RXAnalyties.onEvent(this, it, "VOTE")
            // Votes are sent only for logged-in users; otherwise the click is ignored.
            if (UserManager.isLogin(context)) {
                addVote(topicId, UserManager.getLoginName(context))
            }
        }

    }

    override fun onPause() {
        super.onPause()
        content_webview?.onPause()
        MobclickAgent.onPageEnd("帖子详情")
        RXAnalyties.onPuase(this, "帖子详情")
        // Asks the page to stop any playing video, since playback may start without a user
        // gesture.
        content_webview?.loadUrl("javascript:pauseVideo();")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("帖子详情")
        RXAnalyties.onResume(this, "帖子详情")
        content_webview?.onResume()
    }

    override fun initSubView() {

    }

    /**
     * Keeps every navigation inside the app, either by opening a screen chosen from the link or by
     * showing a bundled error page.
     */
    inner class MyWebViewClient : WebViewClient() {

        /**
         * This older callback reports failures of the main page load, which are replaced with the
         * bundled error.html.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            if (errorCode == 404) {
                System.out.print("404")
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
            view.loadUrl("file:///android_asset/error.html")
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Only an HTTP error for the page itself swaps in error.html; errors for sub-resources
            // such as images are ignored.
            if (request.url.toString() == view.url) {
                view.loadUrl("file:///android_asset/error.html")
            }

        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error cancels the load.
            handler.cancel()
        }

        /**
         * Returning true means the WebView never navigates by itself, so links that goToTarget
         * does not match are dropped.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.d("TopicInfoActivity", "shouldOverrideUrlLoading: 图片url__" + url)
            val uri = Uri.parse(url)
            goToTarget(uri)
            return true
        }

        private fun goToTarget(uri: Uri) {
            val target = uri.getQueryParameter("target")
            if ("topic_list".equals(target, ignoreCase = true)) {
                val intent = Intent(context, TopicListActivity::class.java)
                intent.putExtra("url", uri.toString())
                startActivity(intent)
            } else if ("topic_info".equals(target, ignoreCase = true)) {

                // Opens another instance of this screen; its initData reads topic_id from the
                // passed url.
                val intent = Intent(context, TopicInfoActivity::class.java)
                intent.putExtra("url", uri.toString())
                context.startActivity(intent)
            } else if ("course_info".equals(target, ignoreCase = true)) {
                val intent = Intent(context, TaoCourseInfoActivity::class.java)
                intent.putExtra("course_id", uri.getQueryParameter("course_id"))
                startActivity(intent)
            } else if ("course_categories".equals(target, ignoreCase = true)) {
                val intent = Intent()
                intent.setClass(this@TopicInfoActivity, CourseListActivity::class.java)
                intent.putExtra("CategoryId", uri.getQueryParameter("category_id"))
                intent.putExtra("CategoryName", uri.getQueryParameter("category_title"))
                startActivity(intent)
            } else if ("_blank".equals(target, ignoreCase = true)) {
                // Adds the login name to the link and hands it to WebActivity under the "Url" key.
                var url = uri.buildUpon().appendQueryParameter("login_name", UserManager.getLoginName(context)).build().toString()
                startActivity(Intent(context, WebActivity::class.java).putExtra("Url", url))
            } else if ("qqgroup".equals(target, ignoreCase = true)) {
                try {
                    // The androidkey value is embedded as the k parameter of a URL that is already
                    // percent-encoded.
                    val key = uri.getQueryParameter("androidkey")
                    val url = "mqqopensdkapi://bizAgent/" + "qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key"
                    val intent = Intent()
                    intent.data = Uri.parse(url)
                    // The Intent has data but no action; if no app can handle it, the exception is
                    // caught and a toast is shown.
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@TopicInfoActivity, "无法打开", Toast.LENGTH_SHORT).show()
                }
            } else if ("http".equals(uri.scheme, ignoreCase = true) || "https".equals(uri.scheme, ignoreCase = true)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)

            }
        }

    }

    private inner class JavaScript {
        /**
         * The page calls this on the WebView's JavaScript thread, not the UI thread; of its
         * arguments, only votes is kept.
         */
        @JavascriptInterface
        public fun setShare(topic_id: String, is_favor: Boolean, is_vote: Boolean, votes: Int, shareTitle: String, shareText: String, shareUrl: String, shareImage: String) {
            topicVotes = votes
        }


    }

    /**
     * On success, shows the checked icon, plays the vote animation, colours the count and disables
     * further taps on the vote area.
     */
    private fun addVote(topicId: String, loginName: String) {
        showLoading()
        ApiCommon.addVote(loginName, topicId, "topic", object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                hideLoading()
                zan_iamge_im?.setBackgroundResource(R.drawable.finance_help_vote_checked)
                zan_iamge_im?.let {
                    it.startAnimation(AnimationUtils.loadAnimation(this@TopicInfoActivity.context, R.anim.zan_anim))
                }
                zan_iamge_tv?.setTextColor(Color.parseColor("#f5693c"))
                zan_layout?.isClickable = false
                // Shows the stored count plus one, e.g. 5 becomes "6", while any count above 99,
                // e.g. 120, is shown as "99+".
                zan_iamge_tv?.text = if (topicVotes > 99) "99+" else (topicVotes + 1).toString()
            }

            override fun onFailure(status: Int, message: String) {
                hideLoading()
                // The status is joined directly to the message, e.g. 401 and "x" are shown as
                // "401x".
                Toast.makeText(this@TopicInfoActivity, status.toString() + message, Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                hideLoading()
                Toast.makeText(this@TopicInfoActivity, message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    private fun sendCommentPost(topicId: String, commentStr: String, loginName: String, nickName: String) {
        showLoading()

        // Each result path hides the loading indicator that showLoading opened above.
        ApiComment.add(loginName, nickName, topicId, "topic", commentStr, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                hideLoading()
                Toast.makeText(this@TopicInfoActivity, "评论成功", Toast.LENGTH_SHORT).show()
                comment_text?.setText("")
                // Handler() is bound to the calling thread's Looper, so the page's refreshComments
                // call runs after this callback returns.
                Handler().post {
                    content_webview?.loadUrl("javascript:refreshComments()")
                }

            }

            override fun onFailure(status: Int, message: String) {
                hideLoading()
                Toast.makeText(this@TopicInfoActivity, message, Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                hideLoading()
                Toast.makeText(this@TopicInfoActivity, message, Toast.LENGTH_SHORT).show()
            }

        })
    }

}
