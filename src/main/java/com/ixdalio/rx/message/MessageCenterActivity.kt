/*
 * Shows the signed-in user's message categories in a list, each row with an icon, title, preview
 * text and an unread-count badge. Every load goes through the handler as a LOAD_DATA message that
 * calls ApiMessage.category. LOAD_DATA is sent at start, on swipe-to-refresh and when a category's
 * message list returns RESULT_OK. On success, messages is refilled, the adapter is notified and
 * showList switches between the list and the empty layout. Tapping a row opens MessageListActivity
 * for that category through messageListLauncher, and its result starts the next reload.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageCategoryModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.umeng.analytics.MobclickAgent

class MessageCenterActivity : com.ixdalio.rx.base.BaseActivity() {
    private val handler = Handler { msg ->
        when (msg.what) {
            LOAD_DATA -> {
                // Both callbacks stop the swipe spinner and hide the loading view, so neither is
                // left showing after a failure. A failed load keeps the categories already in the
                // list.
                ApiMessage.category(
                    UserManager.getLoginName(context),
                    valueResponse = { categories ->
                        hideLoading()
                        (findViewById(R.id.swipe_container) as SwipeRefreshLayout?)?.isRefreshing = false
                        messages.clear()
                        messages.addAll(categories)
                        adapter.notifyDataSetChanged()
                        showList(messages.isNotEmpty())
                    },
                    errorResponse = { _, _ ->
                        hideLoading()
                        (findViewById(R.id.swipe_container) as SwipeRefreshLayout?)?.isRefreshing = false
                    }
                )
                true
            }
            else -> false
        }
    }
    /**
     * messages is refilled in place with clear and addAll rather than reassigned, and the adapter
     * built from it is then told the data changed. The row click listener also indexes into it by
     * position.
     */
    internal val messages = ArrayList<MessageCategoryModel>()
    internal val adapter = MessageAdapter(messages)

    // Reloads the categories when the opened list reports that messages were read.
    private val messageListLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                handler.sendEmptyMessage(LOAD_DATA)
            }
        }

    inner class MessageAdapter(datas: List<MessageCategoryModel>) :
        CommonAdapter<MessageCategoryModel>(datas, R.layout.message_item_layout) {

        override fun convert(holder: ViewHolder, message: MessageCategoryModel) {
            holder
                .setText(R.id.message_item_title_tv, message.showTitle)
                .setText(R.id.message_item_content_tv, message.content)
                .setImage(R.id.message_item_iv, message.iconResId)

            // The badge is hidden on every bind and shown only for a newCount above zero. For
            // example, a newCount of 3 shows "3", while 0 or less keeps it gone whatever state the
            // row had before.
            holder.setVisibility(R.id.message_item_new_count_tv, View.GONE)
            if (message.newCount > 0) {
                holder.setText(R.id.message_item_new_count_tv, message.newCount.toString())
                    .setVisibility(R.id.message_item_new_count_tv, View.VISIBLE)
            }
        }

    }

    /**
     * showList(true) shows the list and hides the no-data layout, and false does the reverse. The
     * layout must contain no_data_layout, or the !! below throws.
     */
    internal fun showList(isShow: Boolean) {
        with(findViewById(R.id.no_data_layout) as View?) {
            this!!.visibility = if (isShow) View.GONE else View.VISIBLE
        }

        with(findViewById(R.id.message_lv) as ListView) {
            visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }

    override fun initData() {
        with(findViewById(R.id.common_title_tv) as TextView?){
            this?.text = "消息"
        }

        with(findViewById(R.id.swipe_container) as SwipeRefreshLayout?) {
            this?.setColorSchemeResources(R.color.colorPrimary)
            // A pull to refresh only posts LOAD_DATA and does not call showLoading; the spinner is
            // stopped by whichever callback runs.
            this?.setOnRefreshListener { this@MessageCenterActivity.handler.sendEmptyMessage(LOAD_DATA) }
        }

        showLoading()
        handler.sendEmptyMessage(LOAD_DATA)

        with(findViewById(R.id.message_lv) as ListView){
            adapter = this@MessageCenterActivity.adapter
            onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    val (title, _, _, _, _, type) = messages[position]
                    val intent = Intent(this@MessageCenterActivity.context, MessageListActivity::class.java)
                    intent.putExtra(MessageListActivity.KEY_TITLE, title)
                    intent.putExtra(MessageListActivity.KEY_TYPE, type)
                    messageListLauncher.launch(intent)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // Ends the page in both analytics services under the same name that onResume started it
        // with.
        MobclickAgent.onPageEnd("消息页")
        RXAnalyties.onPuase(this, "消息页")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("消息页")
        RXAnalyties.onResume(this,"消息页")
    }

    companion object {
        /**
         * This is the only what code the handler acts on; any other returns false, so it is left
         * unhandled.
         */
        private const val LOAD_DATA: Int = 515
        private const val TAG: String = "MessageCenterActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message_center
    }

    override fun initSubView() {

    }

}
