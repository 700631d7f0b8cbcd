/*
 * Shows a home screen of course content, rendered by a Tangram bound to a RecyclerView, with
 * search and scan buttons in the toolbar. When the view is created it first loads whatever text
 * was cached in a local file, then requests fresh data. A successful reply overwrites that cache
 * and reloads the Tangram. Item clicks are routed by the lowercased action string of a
 * BusinessModel to activities, a browser, an in-app web view or payment, and a non-empty adsId is
 * counted afterwards. Lifecycle callbacks are forwarded to the Tangram, and visibility changes
 * start and end page analytics under one fixed page name.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CourseCategoryActivity
import com.ixdalio.rx.activity.CourseListActivity
import com.ixdalio.rx.activity.CourseModuleListActivity
import com.ixdalio.rx.activity.GlobalSearchActivity
import com.ixdalio.rx.activity.MagazineActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.TopicInfoActivity
import com.ixdalio.rx.activity.UserCategory
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.base.KBaseFragment
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.message.MessageDetailActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.ApiAd
import com.ixdalio.rx.network.tangram.TangramApi
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.scan.ScanManager
import com.ixdalio.rx.tangrammodule.AsyncLoadListener
import com.ixdalio.rx.tangrammodule.ClickListener
import com.ixdalio.rx.tangrammodule.LoadMoreListener
import com.ixdalio.rx.tangrammodule.Tangram
import com.ixdalio.rx.tangrammodule.model.BusinessModel
import com.ixdalio.rx.utils.UserManager
import com.leaf.library.StatusBarUtil
import com.umeng.analytics.MobclickAgent
import org.jetbrains.anko.startActivity
import java.util.Locale

class TaoCourseHomeFragment : KBaseFragment() {
    /**
     * Stays null until onViewCreated, so every lifecycle forward uses a safe call and does nothing
     * if it runs before the view exists.
     */
    var tangram: Tangram? = null

    /**
     * Looked up again on each access, and null while the fragment has no view.
     */
    val fragmentToolbar
        get() = view?.findViewById<View>(R.id.app_bar)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tao_course_home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarUtil.setPaddingTop(context, view.findViewById(R.id.app_bar))
        view.findViewById<Button>(R.id.toolbar_action_search).setOnClickListener {
            startActivity(Intent(context, GlobalSearchActivity::class.java))
        }
        view.findViewById<ImageView>(R.id.toolbar_action_scan).setOnClickListener {
            // Scanning opens only for a logged-in user; otherwise the tap does nothing here.
            if (UserManager.isLogin(it.context)) {
                // The activity can be null once the fragment is detached, and then the scan is
                // skipped.
                activity?.let {
                    ScanManager.openScan(it)
                }
            }
        }
        tangram = Tangram(view.findViewById(R.id.recycler_view))
        tangram?.apply {
            // Async load, refresh and tab switch each get a fresh listener that overrides nothing,
            // so the interfaces' default behaviour applies to all three.
            setAsyncLoad(asyncLoadListener())
            setLoadMore(loadMoreListener())
            setRefresh(asyncLoadListener())
            setTabSwitchListener(asyncLoadListener())
            setOnItemClickListener(object : ClickListener {
                override fun onClick(businessModel: BusinessModel) {
                    // The action is lowercased with the default locale before matching. An unknown
                    // action, or "refresh", opens nothing but still reaches the ad count below.
                    when (businessModel.action.toLowerCase(Locale.getDefault())) {
                        "topic_info" -> {
                            // The business data is passed as the topic id, and the same "from" tag
                            // is sent by the course and category branches.
                            startActivity(
                                Intent(
                                    requireActivity(),
                                    TopicInfoActivity::class.java
                                ).putExtra("topic_id", businessModel.business.data)
                                    .putExtra("from", "recommend|0")
                            )
                        }
                        "course_categories" -> {
                            val intent = Intent()
                            intent.setClass(requireActivity(), CourseListActivity::class.java)
                            intent.putExtra("CategoryId", businessModel.business.data)
                            intent.putExtra("CategoryName", businessModel.title)
                            intent.putExtra("from", "recommend|0")
                            startActivity(intent)
                        }
                        "course_info" -> {
                            startActivity(
                                Intent(activity, TaoCourseInfoActivity::class.java)
                                    .putExtra("course_id", businessModel.business.data)
                                    .putExtra("from", "recommend|0")
                            )
                        }
                        "external_url" -> {
                            var uri: Uri? = Uri.parse(businessModel.business.data)
                            if (uri != null) {
                                val urlBuild = uri.buildUpon()
                                // This is a plain substring test on the raw query, so a key such
                                // as "x_login_name" also counts as present and suppresses the
                                // append.
                                if (uri.query?.contains("login_name") != true) {
                                    urlBuild.appendQueryParameter(
                                        "login_name",
                                        UserManager.getLoginName(requireContext())
                                    )
                                }
                                if (uri.query?.contains("user_id") != true) {
                                    urlBuild.appendQueryParameter(
                                        "user_id",
                                        UserManager.getUserId(requireContext())
                                    )
                                }
                                // A URL without a scheme is given http before it is rebuilt.
                                if (uri.scheme == null)
                                    urlBuild.scheme("http")
                                uri = urlBuild.build()
                            }
                            // ACTION_VIEW hands the decorated URI to whichever app handles it
                            // outside this one.
                            val intent = Intent(Intent.ACTION_VIEW).setData(uri)
                            startActivity(intent)
                        }
                        "internal_url" -> {
                            // Gets the same login_name and user_id decoration as external_url, but
                            // the result opens in WebActivity inside the app.
                            var uri: Uri? = Uri.parse(businessModel.business.data)
                            if (uri != null) {
                                val urlBuild = uri.buildUpon()
                                if (uri.query?.contains("login_name") != true) {
                                    urlBuild.appendQueryParameter(
                                        "login_name",
                                        UserManager.getLoginName(requireContext())
                                    )
                                }
                                if (uri.query?.contains("user_id") != true) {
                                    urlBuild.appendQueryParameter(
                                        "user_id",
                                        UserManager.getUserId(requireContext())
                                    )
                                }
                                if (uri.scheme == null)
                                    urlBuild.scheme("http")
                                uri = urlBuild.build()
                            }
                            startActivity(
                                Intent(activity, WebActivity::class.java)
                                    .putExtra("Url", uri?.toString())
                            )
                        }
                        "magazine" -> {
                            startActivity(
                                Intent(activity, MagazineActivity::class.java)
                            )
                        }
                        "more_categories" -> {
                            startActivity(Intent(context, CourseCategoryActivity::class.java))
                        }
                        "refresh" -> {
                        }
                        "more_module_data" -> {
                            // The business data is passed as the module id and the item title as
                            // the module name.
                            val intent = Intent(context, CourseModuleListActivity::class.java)
                            intent.putExtra("ModuleId", businessModel.business.data)
                            intent.putExtra("ModuleName", businessModel.title)
                            startActivity(intent)
                        }
                        "text" -> {
                            // 消息详情
                            requireActivity().startActivity<MessageDetailActivity>(
                                MessageDetailActivity.KEY_ID to businessModel.business.data
                            )
                        }
                        "order" -> {
                            //订单
                            if (UserManager.isLogin(requireContext())) {
                                // Runs only when logged in, and passes the nullable fragment
                                // context rather than requireContext.
                                Payment.userOrder(context, UserManager.getLoginName(requireContext()))
                            }
                        }
                        "userCourseTag".toLowerCase(Locale.getDefault()) -> {
                            //用户选课
                            UserCategory.openShowUserCategory(requireContext())
                        }
                    }
                    // Runs after every branch, including unmatched actions, so any clicked item
                    // that carries an ad id is counted.
                    if (!TextUtils.isEmpty(businessModel.business.adsId)) {
                        ApiAd.count(businessModel.business.adsId)
                    }
                }
            })
        }
        // Showing the cached text first gives the screen content before the network reply arrives.
        val data = readFile(cacheFileName, requireContext())
        tangram?.load(data)
        // A fresh request is sent on every view creation, whatever the cache holds.
        TangramApi.tangramData(requireContext(), tangramResponseListener())
    }

    /**
     * Becoming visible starts page analytics and re-requests data only while the cache file reads
     * as empty. Becoming hidden ends the analytics page.
     */
    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        if (isVisible) {
            MobclickAgent.onPageStart("首页")
            RXAnalyties.onResume(activity, "首页")
            // Together with onResume this can issue a second request right after onViewCreated,
            // when no cached text exists yet.
            if (TextUtils.isEmpty(readFile(cacheFileName, requireContext()))) {
                TangramApi.tangramData(requireContext(), tangramResponseListener())
            }
        } else {
            // Ends the page begun in the visible branch, using the same page name for both
            // analytics services.
            MobclickAgent.onPageEnd("首页")
            RXAnalyties.onPuase(activity, "首页")
        }
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle method forwards to the Tangram after the superclass call, and does
        // nothing while the Tangram is null.
        tangram?.onResume()
        // Every resume is treated as becoming visible, so the analytics page start and the
        // empty-cache check run on each resume.
        onFragmentVisibleChange(true)
    }

    override fun onStart() {
        super.onStart()
        tangram?.onStart()
    }

    override fun onPause() {
        super.onPause()
        tangram?.onPause()
    }

    override fun onStop() {
        super.onStop()
        tangram?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        tangram?.onDestroy()
    }

    /**
     * Returns an empty implementation, which leaves load-more to the interface defaults.
     */
    private fun loadMoreListener(): LoadMoreListener {
        return object : LoadMoreListener {}
    }

    /**
     * Returns an empty implementation. A new instance is created for each of the three uses in
     * onViewCreated.
     */
    private fun asyncLoadListener(): AsyncLoadListener {
        return object : AsyncLoadListener {}
    }

    // 缓存首页数据并刷新显示
    private fun tangramResponseListener(): Network.OnResponseStringListener {
        // Taken now: the reply may come after the fragment has left its activity.
        val appContext = requireContext().applicationContext
        // On success the reply is written to the cache and then shown. Errors and failures are
        // ignored, which leaves the cached content on screen.
        return object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                // Writing through the application context keeps the save working after the
                // fragment has left its activity.
                text.saveToFile(appContext, cacheFileName, 0)
                // This reloads the whole content from the new text, replacing what was loaded from
                // the cache.
                tangram?.load(text)
            }

            override fun onError(message: String) {
            }

            override fun onFailure(status: Int, message: String) {
            }
        }
    }

    companion object {

        /**
         * A mutable static shared by all instances, so changing it redirects both the cache reads
         * and the writes.
         */
        @JvmStatic
        var cacheFileName = "tangram"

        /**
         * Takes no arguments, because the fragment reads everything it needs from its cache and
         * the network.
         */
        @JvmStatic
        fun newInstance(): TaoCourseHomeFragment {
            return TaoCourseHomeFragment()
        }
    }
}
