/*
 * Shows a paged list of courses for a query that initQuery builds; subclasses override initQuery
 * to filter by something other than category. initData sets the login name and wires the list, the
 * pull-to-refresh and the scroll listener, then requests the first page. Refresh resets the query
 * to the first page and load-more advances it. Every response goes to one shared listener that is
 * built on courseList, the list the adapter also shows.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Paint
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.network.course.RequestCourseListQueryParameter
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/**
 * 分类课程列表: the courses of the category in the extras "CategoryId"/"CategoryName", 10 a page;
 * an optional "from" is handed on to the course screen.
 */
open class CourseListActivity : BaseActivity() {
    private val courseList: MutableList<CourseListModel.ListModel> = ArrayList()
    /**
     * The adapter and the response listener share courseList, so rows the listener writes are the
     * rows shown.
     */
    private val courseAdapter = CourseListAdapter(courseList)
    /**
     * Protected so subclasses can set their own filter on it in initQuery.
     */
    protected val queryParameter = RequestCourseListQueryParameter()
    private val refreshAndLoadMoreListener = OnApiResponseListListener(courseList)

    // The list screens share the course search layout (a refreshable list).
    override fun getLayoutId(): Int {
        return R.layout.activity_course_search
    }

    override fun initSubView() {
    }

    override fun initData() {
        // initQuery runs first, so the filter is set before the request at the end of this method.
        findViewById<TextView>(R.id.common_title_tv)?.text = initQuery()
        queryParameter.setLoginName(UserManager.getLoginName(context))
        val lv = findViewById<ListView>(R.id.search_course_lv)
        lv.adapter = courseAdapter
        lv.setOnScrollListener(LvOnScrollListener())
        lv.setOnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, TaoCourseInfoActivity::class.java)
                .putExtra("course_id", courseList[i].id)
                .putExtra("title", courseList[i].name)
            // "from" is passed on only when this screen received it.
            getIntent().getStringExtra("from")?.let { intent.putExtra("from", it) }
            startActivity(intent)
        }
        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // A separate listener instance, but it works on the same query and response listener as
        // the scroll one.
        swipeContainer.setOnRefreshListener(LvOnScrollListener())
        initListWrapper(swipeContainer, lv, courseAdapter)
        // Sent with the query as set above, starting from its initial page.
        ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
    }

    /** Sets the list's filter from the extras and returns the title. */
    protected open fun initQuery(): String? {
        // A missing id is sent as an empty string, not null.
        queryParameter.setCategoryId(intent.getStringExtra("CategoryId") ?: "")
        return intent.getStringExtra("CategoryName")
    }

    /**
     * An inner class, so it can reach the activity's query and response listener.
     */
    inner class LvOnScrollListener : MoreRefreshListener() {
        override fun onRefresh() {
            super.onRefresh()
            // The page lives in queryParameter, so each path moves it before making its request.
            queryParameter.firstPage()
            ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
        }

        override fun onLoadMore() {
            super.onLoadMore()
            // Advances the page, so each load-more asks for the page after the last one.
            queryParameter.nextPage()
            ApiCourse.list(queryParameter, refreshAndLoadMoreListener)
        }
    }

    private inner class CourseListAdapter(dataList: List<CourseListModel.ListModel>) :
        CommonAdapter<CourseListModel.ListModel>(dataList, R.layout.item_course_list) {
        override fun convert(holder: ViewHolder, item: CourseListModel.ListModel) {
            holder.setText(R.id.course_plays, getString(R.string.format_view_count, item.plays))
            holder.setText(R.id.course_title, item.name)
            holder.setImage(R.id.course_list_iv, item.imageUrl)
            holder.setText(R.id.item_hours, getString(R.string.format_hours, item.testHours))
            holder.setText(R.id.item_org_name, getString(R.string.format_org_name, item.orgName))
            holder.setText(R.id.item_teacher, item.teacher)
            (holder.getView(R.id.item_price_old) as TextView).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        }
    }
}
