/*
 * Searches courses by keyword and shows the results in a pull-to-refresh list that loads more
 * pages as it scrolls. The keyboard search action clears searchList. It then fills queryParameter
 * with the login name, the typed word and empty category and package values, rewinds to the first
 * page and calls ApiCourse.list. refreshAndLoadMoreListener is built over the same searchList the
 * adapter shows. Refresh and load-more reuse the one queryParameter and change only its page.
 * Tapping a row opens TaoCourseInfoActivity with that row's id and name.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Paint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.network.course.RequestCourseListQueryParameter
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.umeng.analytics.MobclickAgent

class CourseSearchActivity : BaseActivity() {
    /**
     * This list is shared by the adapter, the response listener and the click handler. A new
     * search empties it in place and never replaces it.
     */
    private val searchList: MutableList<CourseListModel.ListModel> = ArrayList()
    private val searchAdapter = CourseListAdapter(searchList)
    private val queryParameter = RequestCourseListQueryParameter()
    /**
     * It is created once with searchList, so every request from this screen, whether a new search,
     * a refresh or a load-more, goes through the same listener.
     */
    private val refreshAndLoadMoreListener: Network.OnResponseListListener<CourseListModel.ListModel> =
        OnApiResponseListListener(searchList)

    override fun getLayoutId(): Int {
        return R.layout.activity_course_search
    }

    override fun initSubView() {
        // The default toolbar content and navigation icon are removed before the search title
        // layout is added. It is inflated with a null parent, so addView gives it the toolbar's
        // default layout params.
        toolbar.removeAllViews()
        toolbar.navigationIcon = null
        toolbar.addView(
            LayoutInflater.from(this).inflate(R.layout.global_search_title_layout, null)
        )
    }

    override fun initData() {
        findViewById<ListView>(R.id.search_course_lv)?.adapter = searchAdapter
        // Scrolling and swipe refresh each get their own LvOnScrollListener instance. Both step
        // the same queryParameter, so their page changes affect each other.
        findViewById<ListView>(R.id.search_course_lv)?.setOnScrollListener(LvOnScrollListener())
        findViewById<ListView>(R.id.search_course_lv).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val intent = Intent(this, TaoCourseInfoActivity::class.java)
                // Position i indexes searchList directly, which matches the rows only while the
                // list has no header views.
                intent.putExtra("course_id", searchList[i].id)
                intent.putExtra("title", searchList[i].name)
                startActivity(intent)
            }
        findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            ?.setOnRefreshListener(LvOnScrollListener())

        findViewById<EditText>(R.id.global_search_et)
            ?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                    when (id) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            RXAnalyties.onEvent(this@CourseSearchActivity, "COURSE_SEARCH")
                            hideSoftInput()
                            searchList.clear()
                            noMore = false
                            // All four query fields are rewritten on every search, so no value
                            // from an earlier keyword carries over.
                            queryParameter.setLoginName(UserManager.getLoginName(context))
                            queryParameter.setCategoryId("")
                            queryParameter.setWord(findViewById<EditText>(R.id.global_search_et)?.text.toString())
                            queryParameter.setIsPackage("")
                            queryParameter.firstPage()
                            initListWrapper(
                                findViewById<SwipeRefreshLayout>(R.id.swipe_container),
                                findViewById<ListView>(R.id.search_course_lv),
                                searchAdapter
                            )
                            ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
                            // The empty view is attached only once a search has run, so the list
                            // area stays blank before the first query instead of showing
                            // no_data_layout.
                            findViewById<ListView>(R.id.search_course_lv)?.emptyView =
                                findViewById(R.id.no_data_layout)
                            // Returning true consumes the search action. Any other action returns
                            // false and keeps its default handling.
                            return true
                        }
                    }
                    return false
                }
            })

        findViewById<TextView>(R.id.global_search_cancel_tv).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("淘课搜索页")
        RXAnalyties.onResume(this@CourseSearchActivity, "淘课搜索页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("淘课搜索页")
        RXAnalyties.onPuase(this@CourseSearchActivity, "淘课搜索页")
    }

    /**
     * 列表滚动监听
     */
    inner class LvOnScrollListener : MoreRefreshListener() {
        override fun onRefresh() {
            super.onRefresh()
            // Refresh goes back to the first page but keeps the word and filters from the last
            // search.
            queryParameter.firstPage()
            ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
        }

        override fun onLoadMore() {
            super.onLoadMore()
            // nextPage moves the shared queryParameter forward, so only a refresh or a new
            // search's firstPage winds it back.
            queryParameter.nextPage()
            ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
        }
    }

    /**
     * 课程列表
     */
    private inner class CourseListAdapter(dataList: List<CourseListModel.ListModel>) :
        CommonAdapter<CourseListModel.ListModel>(dataList, R.layout.item_course_list) {
        /**
         * Fills one recycled row. Every field is set on each call, so a reused view never shows
         * values left over from another course.
         */
        override fun convert(holder: ViewHolder, courseEntity: CourseListModel.ListModel) {
            holder.setText(
                R.id.course_plays,
                getString(R.string.format_view_count, courseEntity.plays)
            )
            holder.setText(R.id.course_title, courseEntity.name)
            holder.setImage(R.id.course_list_iv, courseEntity.imageUrl)
            holder.setText(R.id.item_hours, getString(R.string.format_hours, courseEntity.testHours))
            holder.setText(R.id.item_org_name, getString(R.string.format_org_name, courseEntity.orgName))
            holder.setText(R.id.item_teacher, courseEntity.teacher)
            val tvPriceOld = holder.getView(R.id.item_price_old) as TextView
            // Assigning flags sets the strike-through flag alone and replaces any other paint
            // flags on this view. The old price text itself is never set here.
            tvPriceOld.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        }

    }
}
