/*
 * Shows one message's title, time and content. When the ID extra is null or empty, the three
 * fields come straight from the TITLE, TIME and CONTENT extras. Otherwise the message is fetched
 * by ID through ApiMessage.info, and the views are filled from the returned MessageModel.
 */
package com.ixdalio.rx.message

import android.text.TextUtils
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

class MessageDetailActivity : com.ixdalio.rx.base.BaseActivity() {
    override fun initData() {
        with(findViewById(R.id.common_title_tv) as TextView?){
            this?.text = "消息详情"
        }

        // TextUtils.isEmpty is true for both null and "", so a caller that passes no ID must
        // supply the display fields as extras instead.
        if (TextUtils.isEmpty(intent.getStringExtra(KEY_ID))) {
            with(findViewById(R.id.message_detail_title_tv) as TextView) {
                text = intent.getStringExtra(KEY_TITLE)
            }
            with(findViewById(R.id.message_detail_time_tv) as TextView) {
                // The time extra goes through the same TimeUtils formatting as createTime in the
                // fetched branch, so both paths present the time alike.
                text = TimeUtils.getDateTimeDescription(intent.getStringExtra(KEY_TIME))
            }
            with(findViewById(R.id.message_detail_content_tv) as TextView) {
                text = intent.getStringExtra(KEY_CONTENT)
            }
        }
        else {
            ApiMessage.info(
                UserManager.getLoginName(context),
                intent.getStringExtra(KEY_ID)!!,
                valueResponse = { model: MessageModel ->
                    with(findViewById(R.id.message_detail_title_tv) as TextView) {
                        text = model.title
                    }
                    with(findViewById(R.id.message_detail_time_tv) as TextView) {
                        text = TimeUtils.getDateTimeDescription(model.createTime)
                    }
                    with(findViewById(R.id.message_detail_content_tv) as TextView) {
                        text = model.content
                    }
                }, errorResponse = { _, _ -> }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("消息详情页")
        RXAnalyties.onResume(this,"消息详情页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("消息详情页")
        RXAnalyties.onPuase(this,"消息详情页")
    }

    companion object {
        const val KEY_TITLE: String = "TITLE"
        const val KEY_CONTENT: String = "CONTENT"
        const val KEY_TIME: String = "TIME"
        const val KEY_ID: String = "ID"
        private const val TAG: String = "MessageInfoActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message_detail
    }

    override fun initSubView() {

    }

}
