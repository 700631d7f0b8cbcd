/*
 * Shows the user's courses in a paged list with a pinned header, pull-to-refresh and load-more,
 * and opens a course detail screen on tap. initData wires the views and requests page 1.
 * LvOnScrollListener changes pageOffset and repeats the same ApiUser.myCourse request, either for
 * a refresh or for the next page. Every request hands its result to refreshAndLoadMoreListener,
 * which was built around the same itemEntities list the adapter displays.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.AbsListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.MyCourseAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PinnedHeaderListView
import com.umeng.analytics.MobclickAgent

class MyCourseActivity : BaseActivity() {
    /**
     * Both the adapter and the response listener below capture this list instance when they are
     * built, so it must be declared before them. Reassigning this var would reach neither of them.
     */
    private var itemEntities: MutableList<CourseEntity> = ArrayList()
    private var myCourseAdapter = MyCourseAdapter(itemEntities)
    /**
     * One-based page number sent to myCourse. Refresh resets it to 1, and each load-more adds 1
     * before requesting, so two load-mores after the first load request page 3.
     */
    private var pageOffset = 1
    private val refreshAndLoadMoreListener = OnApiResponseListListener(itemEntities)

    override fun getLayoutId(): Int {
        return R.layout.activity_my_course
    }

    override fun initSubView() {
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.apply {
            text = "我的课程"
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            .setOnRefreshListener(LvOnScrollListener())
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setOnScrollListener(LvOnScrollListener())
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setAdapter(myCourseAdapter)
        var headerView = layoutInflater.inflate(
            R.layout.listview_item_header, findViewById<PinnedHeaderListView>(R.id.my_course_lv), false
        )
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).setPinnedHeader(headerView)
        initListWrapper(
            findViewById<SwipeRefreshLayout>(R.id.swipe_container),
            findViewById<PinnedHeaderListView>(R.id.my_course_lv), myCourseAdapter
        )
        ApiUser.myCourse(
            loginName = UserManager.getLoginName(context), pageOffset = pageOffset,
            listener = refreshAndLoadMoreListener
        )
        // Tapping a row opens TaoCourseInfoActivity, passing the tapped course's id and name as
        // the "course_id" and "title" extras.
        findViewById<PinnedHeaderListView>(R.id.my_course_lv).apply {
            setOnItemClickListener { adapterView, _, index, _ ->
                (adapterView.getItemAtPosition(index) as CourseEntity).let { course ->
                    this@MyCourseActivity.startActivity(Intent(this@MyCourseActivity, TaoCourseInfoActivity::class.java).apply {
                        putExtra("course_id", course.id)
                        putExtra("title", course.name)
                    })

                }

            }
        }
    }

    inner class LvOnScrollListener : MoreRefreshListener() {

        override fun onLoadMore() {
            super.onLoadMore()
            pageOffset += 1
            ApiUser.myCourse(
                loginName = UserManager.getLoginName(context), pageOffset = pageOffset,
                listener = refreshAndLoadMoreListener
            )
        }

        override fun onRefresh() {
            super.onRefresh()
            pageOffset = 1
            ApiUser.myCourse(
                loginName = UserManager.getLoginName(context), pageOffset = pageOffset,
                listener = refreshAndLoadMoreListener
            )
        }

        /**
         * This override only keeps the pinned header in step with the first visible row and does
         * not call super.onScroll.
         */
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            if (view is PinnedHeaderListView) {
                view.controlPinnedHeader(firstVisibleItem)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Uses the same page name as onPause, so the start and end calls form a matching pair.
        MobclickAgent.onPageStart("我的课程页")
        com.ixdalio.rx.rongxueanalytics.RXAnalyties.onResume(this,"我的课程页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("我的课程页")
        com.ixdalio.rx.rongxueanalytics.RXAnalyties.onPuase(this,"我的课程页")
    }


}
