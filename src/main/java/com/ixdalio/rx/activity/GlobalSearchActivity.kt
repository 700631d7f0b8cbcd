/*
 * Runs a global search screen that first lists saved search history and, when the user submits a
 * term, replaces that list with course and topic results from ApiHome.doGlobalSearch. Every row
 * carries a typeTitle (course, topic or history) that decides what a tap does and where a section
 * header appears. The activity and its adapter share dataList, which holds the rows on screen,
 * while searchEntityList holds only history. History is loaded once in initData, updated in memory
 * on each search, and written back, capped at 20 entries, only on cancel or back.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.home.ApiHome
import com.ixdalio.rx.network.home.SearchEntity
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.ixdalio.rx.view.PinnedHeaderListView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umeng.analytics.MobclickAgent

class GlobalSearchActivity : BaseActivity() {

    /**
     * Created in initData; the clear-history button inside the adapter reaches it to refresh the
     * list.
     */
    private var searchAdapter: SearchAdapter? = null
    /**
     * Rows currently shown; the adapter holds this same list instance, so changes here only need
     * notifyDataSetChanged to appear.
     */
    private val dataList = mutableListOf<SearchEntity>()
    /**
     * In-memory search history, newest first; this is what gets persisted, independent of what
     * dataList shows.
     */
    private val searchEntityList = mutableListOf<SearchEntity>()
    /**
     * Last submitted term, kept so getView can highlight it in every title.
     */
    private var word = ""

    override fun initSubView() {
        // Swaps the toolbar contents for the custom search title layout, which supplies the edit
        // text and cancel button found later by id.
        toolbar.removeAllViews()
        toolbar.navigationIcon = null
        toolbar.addView(LayoutInflater.from(this).inflate(R.layout.global_search_title_layout, null))
    }

    override fun initData() {
        searchEntityList.clear()
        searchEntityList.addAll(SearchHistory.getSearchHistory(context))
        // The list opens on the history entries, since no search has run yet.
        dataList.addAll(searchEntityList)
        searchAdapter = SearchAdapter(context, dataList, R.layout.global_search_item_layout)
        findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.adapter = searchAdapter
        // Taps dispatch on typeTitle: courses and topics open their detail screens, and a history
        // entry is copied back into the search box and searched again.
        findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.setOnItemClickListener { parent, _, position, _ ->
            val entity = parent.getItemAtPosition(position) as SearchEntity
            val intent = Intent()
            when (entity.typeTitle) {
                COURSE -> {
                    intent.setClass(context, TaoCourseInfoActivity::class.java)
                    intent.putExtra("course_id", entity.id)
                    intent.putExtra("title", entity.title)
                    startActivity(intent)
                }
                TOPIC -> {
                    intent.setClass(context, TopicInfoActivity::class.java)
                    intent.putExtra("topic_id", entity.id)
                    startActivity(intent)
                }
                HISTORY -> {
                    findViewById<EditText>(R.id.global_search_et)?.setText(entity.title)
                    doSearch()
                }
            }
        }
        findViewById<TextView>(R.id.global_search_cancel_tv).setOnClickListener {
            // Cancel persists the history before closing, as the back button does.
            SearchHistory.saveSearchHistory(context, searchEntityList)
            finish()
        }
        // Only the keyboard search action starts a search, but returning true consumes every
        // editor action.
        findViewById<EditText>(R.id.global_search_et).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                // The empty view is attached only after a search, so it shows when a search
                // returns no rows.
                findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.emptyView = findViewById(R.id.no_data_layout)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("全局搜索页")
        RXAnalyties.onResume(this,"全局搜索页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("全局搜索页")
        RXAnalyties.onPuase(this,"全局搜索页")
    }

    override fun onBackPressed() {
        SearchHistory.saveSearchHistory(context, searchEntityList)
        super.onBackPressed()
    }

    private fun doSearch(){
        RXAnalyties.onEvent(this,"GLOBAL_SEARCH")
        // A blank or whitespace-only term returns at once, with no request and no history entry.
        word = findViewById<EditText>(R.id.global_search_et)?.editableText.toString()
        if (word.isBlank()) {
            return
        }
        showLoading()
        // Old rows are removed before the request so earlier results or history are not shown
        // beside the new results.
        dataList.clear()
        searchAdapter?.notifyDataSetChanged()
        //search history
        val entity = SearchEntity()
        entity.typeTitle = HISTORY
        entity.title = word
        SearchHistory.addSearchHistory(searchEntityList, entity)
        hideSoftInput()

        // Courses are appended before topics, which fixes section order: with two courses and one
        // topic, headers appear at positions 0 and 2.
        ApiHome.doGlobalSearch(UserManager.getLoginName(context), word, object : Network.OnResponseList2Listener<SearchEntity, SearchEntity>{
            override fun onSuccess(data1: List<SearchEntity>?, data2: List<SearchEntity>?) {
                data1?.forEach {
                    it.typeTitle = COURSE
                    dataList.add(it)
                }
                data2?.forEach {
                    it.typeTitle = TOPIC
                    dataList.add(it)
                }
                searchAdapter?.notifyDataSetChanged()
                hideLoading()
            }

            override fun onFailure(errorCode: Int, errorMsg: String) {
                hideLoading()
                Toast.makeText(this@GlobalSearchActivity, "$errorCode $errorMsg", Toast.LENGTH_SHORT).show()
            }

            override fun onError(errorMsg: String) {
                hideLoading()
                Toast.makeText(this@GlobalSearchActivity, errorMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        /**
         * These strings both tag rows and are shown as the section header text.
         */
        private const val COURSE = "课程"
        private const val TOPIC = "帖子"
        private const val HISTORY = "搜索历史"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_global_search
    }

    private object SearchHistory {

        private const val GLOBAL_SEARCH_HISTORY = "GLOBAL_SEARCH_HISTORY"
        private const val KEY_GLOBAL_SEARCH_HISTORY = "KEY_GLOBAL_SEARCH_HISTORY"

        /**
         * Drops any entry that is the same object or has the same title, then inserts the new one
         * at the front, so repeated terms move up instead of duplicating: ["a","b"] plus "b" gives
         * ["b","a"].
         */
        fun addSearchHistory(searchHistoryList: MutableList<SearchEntity>?, se: SearchEntity?) {
            if (searchHistoryList == null || se == null) {
                return
            }
            if (!searchHistoryList.isEmpty()) {
                val iter = searchHistoryList.iterator()
                while (iter.hasNext()) {
                    val item = iter.next()
                    if (item === se || item.title == se.title) {
                        iter.remove()
                    }
                }
            }
            searchHistoryList.add(0, se)
        }

        fun saveSearchHistory(context: Context, searchHistoryList: List<SearchEntity>?) {
            // An empty list writes nothing, leaving whatever was stored before.
            if (searchHistoryList == null || searchHistoryList.isEmpty()) {
                return
            }
            // Keeps the 20 newest entries: 25 entries store items 0 to 19, while 7 entries store
            // all 7.
            var max = 20
            if (searchHistoryList.size < 20) {
                max = searchHistoryList.size
            }
            val json = Gson().toJson(searchHistoryList.subList(0, max))
            getSP(context).edit().putString(KEY_GLOBAL_SEARCH_HISTORY, json).apply()
        }

        fun clearSearchHistory(context: Context) {
            // Stores an empty string, which getSearchHistory reads as no history.
            getSP(context).edit().putString(KEY_GLOBAL_SEARCH_HISTORY, "").apply()
        }

        fun getSearchHistory(context: Context): MutableList<SearchEntity> {
            // A missing key falls back to an empty string, giving an empty mutable list that
            // callers can add to.
            val searchHistoryJson = getSP(context).getString(KEY_GLOBAL_SEARCH_HISTORY, "") ?: ""
            var resultList = mutableListOf<SearchEntity>()
            if (!searchHistoryJson.isBlank()) {
                resultList = Gson().fromJson<MutableList<SearchEntity>>(searchHistoryJson, object : TypeToken<MutableList<SearchEntity>>() {}.type)
            }
            return resultList
        }

        private fun getSP(context: Context): SharedPreferences {
            // All history lives under one key in a private preferences file.
            return context.getSharedPreferences(GLOBAL_SEARCH_HISTORY, Context.MODE_PRIVATE)
        }
    }

    /**
     * Declared inner so getView can read word, searchEntityList and searchAdapter from the
     * activity.
     */
    inner class SearchAdapter(private val context: Context,
                              private val datas: MutableList<SearchEntity>,
                              private val layoutId: Int)
        : BaseAdapter(), PinnedHeaderListView.PinnedHeaderAdapter {

        // A header is shown where the section type changes from the previous item
        private fun needTitle(position: Int): Boolean {
            // The first row always gets a header; later rows get one only when both neighbours
            // have a type and the types differ.
            if (position == 0) {
                return true
            }
            if (position < 0) {
                return false
            }
            val sf = getItem(position) as SearchEntity
            val sl = getItem(position - 1) as SearchEntity
            return !(sf.typeTitle === null || sl.typeTitle === null ||
                    sf.typeTitle == sl.typeTitle)
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getItem(position: Int): Any {
            return datas[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getPinnedHeaderState(position: Int): Int {
            return 0
        }

        override fun configurePinnedHeader(headerView: View, position: Int, alpaha: Int) {

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder = ViewHolder.get(convertView, parent, layoutId)
            val entity = getItem(position) as SearchEntity
            var title = entity.title
            // Each exact, case-sensitive occurrence of the term is wrapped in a red font tag and
            // rendered through Html.fromHtml: with term "java", "java basics" becomes "<font
            // color=red>java</font> basics".
            if (!word.isBlank()) {
                title = title.replace(word, "<font color=red>$word</font>")
            }
            val imgUrl = entity.image
            holder.setText(R.id.search_item_title_tv, Html.fromHtml(title))
            // Rows with no image, or a blank image address, hide the image view.
            if (imgUrl == null || imgUrl.isBlank()) {
                holder.setVisibility(R.id.search_item_iv, View.GONE)
            } else {
                holder.setVisibility(R.id.search_item_iv, View.VISIBLE).setImage(R.id.search_item_iv, entity.image)
            }
            // History rows show a delete control that clears the stored history, the in-memory
            // history and the displayed rows together, so an immediate cancel has nothing left to
            // save.
            if (entity.typeTitle == HISTORY) {
                holder.setVisibility(R.id.item_header_title_delete_tv, View.VISIBLE)
                        .getView<TextView>(R.id.item_header_title_delete_tv).setOnClickListener {
                            SearchHistory.clearSearchHistory(context)
                            searchEntityList.clear()
                            datas.clear()
                            searchAdapter?.notifyDataSetChanged()
                        }
            } else {
                holder.setVisibility(R.id.item_header_title_delete_tv, View.GONE)
            }
            // The header row is part of each item layout and is shown or hidden here, with the
            // row's typeTitle as its text.
            if (needTitle(position)) {
                holder.setVisibility(R.id.item_header_title_ll, View.VISIBLE)
                        .setText(R.id.item_header_title_tv, entity.typeTitle)
            } else {
                holder.setVisibility(R.id.item_header_title_ll, View.GONE)
            }
            return holder.getConvertView()
        }
    }
}
