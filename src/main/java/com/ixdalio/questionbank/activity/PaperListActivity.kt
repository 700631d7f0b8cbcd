/*
 * Shows one type of paper as a paged list fetched through ApiQuestionBank. startPaperListActivity
 * keeps the click callback in the companion and passes the type in the Intent. init sets the
 * title, adapter, scroll listener and pull-to-refresh. Each onResume and each pull reloads page 1
 * into the shared paperList, and scrolling down to the last row asks for the next page. Tapping a
 * row checks the exam first and hands its id to the callback only on success.
 */
package com.ixdalio.questionbank.activity

import android.content.Intent
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.questionbank.R
import com.ixdalio.questionbank.showDataOrNot
import com.ixdalio.questionbank.utils.PreferenceUtil
import com.ixdalio.rx.network.questionbank.ApiQuestionBank
import com.ixdalio.rx.network.questionbank.PaperListModel
import com.ixdalio.rx.network.questionbank.PaperStatus
import com.ixdalio.rx.network.questionbank.PaperType
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_paper_list.*
import kotlinx.android.synthetic.main.item_paper_list.view.*

/**
 * 真题类别对应列表
 * */
class PaperListActivity : BaseActivity() {

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * Kept in the companion, so it is shared by every instance and replaced by each start
         * call; when null, a tap still runs the check but nothing else.
         */
        private var onExamItemClick: ((String) -> Unit)? = null

        fun startPaperListActivity(
            activity: Activity,
            type: PaperType = PaperType.Past,
            onExamClick: ((String) -> Unit)? = null
        ) {
            onExamItemClick = onExamClick
            Intent(activity, PaperListActivity::class.java).apply {
                putExtra(KEY_TYPE, type.value)
                activity.startActivity(this)
            }
        }
    }

    private var adapter: PaperListAdapter? = null
    private var title = ""
    private var type = PaperType.Past.value
    private var subjectId = ""
    // The adapter keeps a reference to this same list, so the clear and addAll in getPaperList
    // change what it shows once notified.
    private var paperList = ArrayList<PaperListModel>()
    // One-based page number of the last page asked for: raised before a next-page request and
    // lowered again if that request fails.
    private var pageOffset = 1
    // Once false, scrolling to the end asks for nothing more until a refresh or onResume sets it
    // back.
    private var hasMoreData = true

    override fun getLayoutResId(): Int {
        return R.layout.activity_paper_list
    }

    override fun init() {
        type = intent.getStringExtra(KEY_TYPE) ?: type
        subjectId = PreferenceUtil(this).getSubjectId()

        title = if (type == PaperType.Past.value) PaperType.Past.description
        else if (type == PaperType.Mock.value) "我的考试"
        else ""
        setTitle(title)

        val layoutManager = LinearLayoutManager(this)
        paper_list_view.layoutManager = layoutManager
        // The position from the row indexes paperList directly, which matches because the adapter
        // shows that list.
        adapter = PaperListAdapter(paperList) { position ->
            val examInfo = paperList[position]
            ApiQuestionBank.checkExamination(
                examInfo.id,
                {
                    onExamItemClick?.invoke(examInfo.id)
                },
                { _, message ->
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            )
        }
        paper_list_view.adapter = adapter
        paper_list_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var lastVisibleItemPosition = 0
            // Both positions are taken from the latest onScrolled call and read when scrolling
            // stops.
            var firstVisibleItemPosition = -1
            private var isLoad = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // 向上滑动停止且已到最后一项时加载下一页
                if (isLoad && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With 20 rows, stopping with last visible index 19 gives 19 + 1 == 20 and
                    // loads more; a first visible index of 0 means the top row still shows, as
                    // when all rows fit, and then nothing loads.
                    if (lastVisibleItemPosition + 1 == adapter?.itemCount && firstVisibleItemPosition != 0 && hasMoreData) {
                        // The pre-increment stores the new page in the field before passing it.
                        getPaperList(++pageOffset)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                isLoad = dy > 0
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            }
        })

        paper_list_refresh_layout.setOnRefreshListener {
            hasMoreData = true
            // Resets the field to 1 and passes 1 in one expression.
            getPaperList(1.also { pageOffset = 1 })
        }
    }

    // The parameter shadows the field, so the error path writes this.pageOffset to roll it back.
    private fun getPaperList(pageOffset: Int) {
        ApiQuestionBank.getPaperList(pageOffset, { list ->
            if (paper_list_refresh_layout.isRefreshing)
                paper_list_refresh_layout.isRefreshing = false
            if (list.isNotEmpty()) {
                showDataOrNot(paper_list_view, no_data_tips, true)
                if (pageOffset == 1) paperList.clear()
                paperList.addAll(list)
                adapter?.notifyDataSetChanged()
                // Treats pages as ten rows: 7 rows mean the last page, 10 rows allow another
                // request.
                hasMoreData = list.size >= 10
            } else {
                // An empty first page shows the no-data tip; an empty later page only stops
                // paging.
                if (pageOffset == 1) showDataOrNot(
                    paper_list_view,
                    no_data_tips,
                    false,
                    getString(R.string.no_data_tips)
                )
                else {
                    hasMoreData = false
                }
            }
        }, { _, _ ->
            if (paper_list_refresh_layout.isRefreshing)
                paper_list_refresh_layout.isRefreshing = false
            // A failed later page keeps the loaded list, and the same page is asked for next time.
            if (pageOffset == 1) showDataOrNot(paper_list_view, no_data_tips, false, getString(R.string.network_tip))
            else this.pageOffset = pageOffset - 1
        })
    }

    override fun onResume() {
        super.onResume()
        //请求真题
        paper_list_refresh_layout.isRefreshing = true
        // Reloads from page 1, as a pull does: the list is replaced and shows each paper's current status.
        hasMoreData = true
        getPaperList(1.also { pageOffset = 1 })

        //使用PageView方式的统计
        if (type == PaperType.Past.value) MobclickAgent.onPageStart("题库历年真题列表页")
        else if (type == PaperType.Mock.value) MobclickAgent.onPageStart("题库模考列表页")
    }

    override fun onPause() {
        super.onPause()
        // The names match those passed to onPageStart in onResume, so each page view is closed.
        if (type == PaperType.Past.value) MobclickAgent.onPageEnd("题库历年真题列表页")
        else if (type == PaperType.Mock.value) MobclickAgent.onPageEnd("题库模考列表页")
    }

    class PaperListAdapter(
        private val list: List<PaperListModel>,
        private val listener: (Int) -> Unit
    ) : RecyclerView.Adapter<PaperListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_paper_list, parent, false)
            ) {
                listener(it)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = list[position]
            holder.itemView.let {
                it.paper_name.text = data.name
                it.total_and_duration.text = it.context.getString(
                    R.string.paper_tip,
                    data.count,
                    data.duration
                )
                // None hides the label; other statuses show their description.
                if (data.status == PaperStatus.None) {
                    it.paper_status.visibility = View.GONE
                } else {
                    it.paper_status.visibility = View.VISIBLE
                    it.paper_status.text = data.status.description
                }
            }
        }

        inner class ViewHolder(itemView: View, private val itemClickListener: (Int) -> Unit) :
            RecyclerView.ViewHolder(itemView) {

            init {
                itemView.setOnClickListener {
                    // layoutPosition is read at tap time, so the index follows the list as it is
                    // now laid out.
                    itemClickListener(layoutPosition)
                }
            }
        }
    }

}
