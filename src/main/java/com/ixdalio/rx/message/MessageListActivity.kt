/*
 * Lists the messages of one category, whose type and title come from the KEY_TYPE and KEY_TITLE
 * extras. LOAD_LIST fetches the list through ApiMessage.list and installs a fresh adapter, and
 * MARK_READ sends ApiMessage.read for one message. A tap hands the message to MessageDispatcher
 * and, if it was unread, posts MARK_READ with the message as payload. A successful read sets
 * RESULT_OK and reloads the list. KEY_TYPE must be present, since both API calls assert it
 * non-null.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.os.Handler
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.umeng.analytics.MobclickAgent

class MessageListActivity : com.ixdalio.rx.base.BaseActivity() {
    private val handler = Handler { msg ->
        when (msg.what) {
            LOAD_LIST -> {
                ApiMessage.list(
                    UserManager.getLoginName(context),
                    intent.getStringExtra(KEY_TYPE)!!,
                    { messages ->
                        hideLoading()
                        (findViewById(R.id.message_list_lv) as ListView).adapter = MessageListAdapter(messages)
                    },
                    { _, _ ->
                        hideLoading()
                    }
                )
                true
            }
            MARK_READ-> {
                val messageModel = msg.obj as MessageModel
                val messageId = messageModel.messageId
                ApiMessage.read(
                    UserManager.getLoginName(context),
                    messageId,
                    intent.getStringExtra(KEY_TYPE)!!,
                    {
                        // Lets the caller know that the unread state changed.
                        setResult(Activity.RESULT_OK)
                        // The reload brings a fresh list, so the tapped row is redrawn with the
                        // isRead value that list carries. A failed read call changes nothing.
                        loadListData()
                    },
                    { _, _ -> }
                )
                true
            }
            else -> false
        }
    }

    inner class MessageListAdapter(datas: List<MessageModel>) :
        CommonAdapter<MessageModel>(datas, R.layout.message_list_item_layout) {

        override fun convert(holder: ViewHolder, messageModel: MessageModel) {
            holder
                .setText(R.id.message_list_item_title_tv, messageModel.title)
                .setText(R.id.message_list_item_content_tv, messageModel.content)
                .setText(
                    R.id.message_list_item_time_tv,
                    TimeUtils.getDateTimeDescription(messageModel.createTime)
                )

            // Every bind sets all three text colours in either branch. Read messages get
            // darker_gray throughout, while unread ones get black for the title and
            // tab_indicator_text for content and time.
            holder.setTextColor(
                R.id.message_list_item_title_tv,
                ContextCompat.getColor(
                    context,
                    if (messageModel.isRead) android.R.color.darker_gray else android.R.color.black
                )
            )

            holder.setTextColor(
                R.id.message_list_item_content_tv,
                ContextCompat.getColor(
                    context,
                    if (messageModel.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text
                )
            )

            holder.setTextColor(
                R.id.message_list_item_time_tv,
                ContextCompat.getColor(
                    context,
                    if (messageModel.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text
                )
            )
        }
    }

    override fun initData() {
        with(findViewById(R.id.common_title_tv) as TextView?) {
            this?.text = intent.getStringExtra(KEY_TITLE)
        }

        with(findViewById(R.id.message_list_lv) as ListView) {
            onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val messageModel = parent.getItemAtPosition(position) as MessageModel
                    MessageDispatcher.messageListItemClick(
                        this@MessageListActivity.context,
                        intent.getStringExtra(KEY_TYPE),
                        messageModel
                    )
                    // Only unread messages trigger MARK_READ. Tapping a read message only
                    // dispatches it and leaves the result code unset.
                    if (messageModel.isRead.not()) {
                        this@MessageListActivity.handler.sendMessage(this@MessageListActivity.handler.obtainMessage(MARK_READ, messageModel))
                    }
                }
        }

        showLoading()
        loadListData()
    }

    /**
     * Posts LOAD_LIST instead of calling the API directly, so every load runs through the handler.
     * It is called from initData and after a successful read.
     */
    internal fun loadListData() {
        handler.sendEmptyMessage(LOAD_LIST)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("消息列表页")
        RXAnalyties.onResume(this, "消息列表页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("消息列表页")
        RXAnalyties.onPuase(this,"消息列表页")
    }

    companion object {
        private const val TAG = "MessageListActivity"
        const val KEY_TYPE: String = "TYPE"
        const val KEY_TITLE: String = "TITLE"
        /**
         * These are distinct what codes, one for each of the handler's two cases.
         */
        private const val LOAD_LIST: Int = 0x0247
        private const val MARK_READ: Int = 0x0354
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message_list
    }

    override fun initSubView() {

    }

}
