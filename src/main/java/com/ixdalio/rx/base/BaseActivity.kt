/*
 * Base screen that places each subclass layout inside a shared shell with a toolbar, a gradient
 * status bar and a full-screen loading overlay, and adds support for paged lists. onCreate builds
 * the shell and binds views with ButterKnife, then calls initSubView and after that initData. For
 * a list, a subclass passes its views to initListWrapper. MoreRefreshListener sets isRefresh and
 * noMore and asks for the next page, and OnApiResponseListListener merges each response into the
 * backing list and sets the footer text from the page size.
 */
package com.ixdalio.rx.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.ButterKnife
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.Network
import com.leaf.library.StatusBarUtil

abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var context: Context
    protected lateinit var toolbar: Toolbar

    //列表相关
    private var lv: ListView? = null
    /**
     * These stay null until initListWrapper is called, and the paging code dereferences lv and
     * adapter with !!, so that call must come before any footer or response handling.
     */
    private var adapter: BaseAdapter? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    /**
     * True means the next successful response replaces the list contents, and false means it is
     * appended as a further page.
     */
    protected var isRefresh = true
    /**
     * Set when a page returns fewer than 10 items and cleared by pull-to-refresh; while it is set,
     * scrolling to the end loads nothing.
     */
    protected var noMore = false

    private var mLvFooterMoreV: View? = null

    // Bound by BaseActivity_ViewBinding from activity_base
    @JvmField
    protected var commonTitleTv: TextView? = null
    @JvmField
    protected var nextButton: TextView? = null

    //加载的页面
    protected abstract fun getLayoutId(): Int

    protected abstract fun initSubView()

    protected abstract fun initData()

    protected open fun initTitleBar() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        context = this

        //子activity布局
        if (getLayoutId() != 0) {
            val view = LayoutInflater.from(context).inflate(getLayoutId(), null)
            findViewById<LinearLayout>(R.id.base_content).addView(view)
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Each screen shows its own title in common_title_tv, not the activity label.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val appBar = findViewById<View>(R.id.appBar)
        StatusBarUtil.setGradientColor(this, appBar)

        // Binds commonTitleTv, nextButton and the Java screens' @BindView fields.
        ButterKnife.bind(this)

        initSubView()

        toolbar.setNavigationOnClickListener(BackListener())

        initData()

        // The overlay consumes every touch, so taps don't reach the views behind it while it is
        // visible.
        findViewById<LinearLayout>(R.id.loading).setOnTouchListener { _, _ -> true }
    }

    /**
     * Failures from the input method service are swallowed, and nothing happens when no view has
     * focus.
     */
    protected open fun hideSoftInput() {
        try {
            val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                val focus = currentFocus
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.windowToken, 0)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun showLoading() {
        hideSoftInput()
        findViewById<LinearLayout>(R.id.loading)?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<LinearLayout>(R.id.loading)?.visibility = View.GONE
    }

    protected fun setFooterMoreView(isLoading: Boolean, textResId: Int) {
        setFooterMoreView(isLoading, context.getString(textResId))
    }

    protected fun setFooterMoreView(isLoading: Boolean, text: String) {
        // The footer is inflated and attached only once, so later calls just update the spinner
        // and text.
        mLvFooterMoreV ?: run {
            mLvFooterMoreV = View.inflate(context, R.layout.inc_v_more, null)
            lv!!.addFooterView(mLvFooterMoreV, null, false)
        }

        mLvFooterMoreV?.run {
            findViewById<View>(R.id.pb_more).visibility = if (isLoading) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_more).text = text
        }
    }

    protected fun initListWrapper(swipeContainer: SwipeRefreshLayout?, lv: ListView?, adapter: BaseAdapter?) {
        this.lv = lv
        this.swipeContainer = swipeContainer
        this.adapter = adapter
    }

    protected inner class BackListener : View.OnClickListener {
        override fun onClick(view: View) {
            RxApplication.isBack = false
            this@BaseActivity.onBackPressed()
        }
    }

    inner class OnApiResponseListListener<T>(private val listData: MutableList<T>) : Network.OnResponseListListener<T> {
        override fun onSuccess(list: List<T>?) {
            if (swipeContainer?.isRefreshing == true) {
                swipeContainer?.isRefreshing = false
            }

            if (isRefresh) {
                listData.clear()
            }
            list?.run { listData.addAll(this) }

            // The elvis operator binds tighter than the comparison, so a null list counts as 0. A
            // page of 10 items keeps paging open, while a page of 7 sets noMore.
            if (list?.size?: 0 >= 10) {
                setFooterMoreView(false, R.string.footer_more_data)
            } else {
                noMore = true
                setFooterMoreView(false, R.string.footer_more_nomore)
            }

            adapter!!.notifyDataSetChanged()
        }

        /**
         * Failure and error both stop the refresh spinner and show a failure text in the footer,
         * and they leave the list data as it is.
         */
        override fun onFailure(status: Int, message: String) {
            if (swipeContainer?.isRefreshing == true) {
                swipeContainer?.isRefreshing = false
            }
            setFooterMoreView(false, "加载失败")
        }

        override fun onError(message: String) {
            if (swipeContainer?.isRefreshing == true) {
                swipeContainer?.isRefreshing = false
            }
            setFooterMoreView(false, "加载失败")
        }
    }

    open inner class MoreRefreshListener : AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
        override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
            //列表停止滚动时，如果上级布局正在刷新，则不加载下一页
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (swipeContainer == null || !swipeContainer!!.isRefreshing)) {
                // Once the footer is added, count includes it, so 10 items plus the footer give a
                // last position of 10, which must be visible with noMore clear.
                if (lv!!.lastVisiblePosition == lv!!.count - 1 && !noMore) {
                    setFooterMoreView(true, R.string.footer_more_loading)
                    // Cleared before onLoadMore so that the coming response is appended instead of
                    // replacing the list.
                    isRefresh = false
                    onLoadMore()
                }
            }
        }

        override fun onScroll(view: AbsListView,
                              firstVisibleItem: Int,
                              visibleItemCount: Int,
                              totalItemCount: Int) {

        }

        /**
         * Resets paging so that the next response replaces the list and further pages can load
         * again.
         */
        override fun onRefresh() {
            isRefresh = true
            noMore = false
            swipeContainer?.isRefreshing = true
        }

        open fun onLoadMore() {

        }
    }
}
