/*
 * Consent dialog that shows the service agreement and privacy notice with two tappable links, each
 * opening ProcotolActivity with its own ProtocolType extra. Accepting dismisses the dialog, stores
 * consent and the current version code through PreferenceUtils, then notifies the optional
 * listener. Declining only shows a toast and leaves the dialog open, and touches outside it don't
 * close it.
 */
package com.ixdalio.rx.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.qx.BuildConfig
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.ProcotolActivity
import com.ixdalio.rx.utils.PreferenceUtils

class ProtocolDialog(context: Context, private var listener: ProtocolClickListener?) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_protocol_layout)
        setCanceledOnTouchOutside(false)
    }
    fun showDialog() {
        val fullText="请您务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：" +
                "为了向您提供网络服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在\"设置\"中查看、变更 、删除个人信息并管理您的授权。\n" +
                "您可阅读《服务协议》和《隐私政策》了解详细信息。如您同意，请点击\"同意\"开始接受我们的服务。"
        val spanStr = SpannableString(fullText)
        val serviceSpan:ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, ProcotolActivity::class.java).apply {
                    putExtra("ProtocolType", 9992)
                })
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#9903cca9")
            }
        }
        val privacySpan:ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, ProcotolActivity::class.java).apply {
                    putExtra("ProtocolType", 9993)
                })
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#9903cca9")
            }
        }
        // Each span runs from an opening book-title mark up to the text that follows the closing
        // mark, so 《服务协议》 ends where 和《 begins. If either marker leaves fullText, indexOf returns
        // -1 and setSpan rejects the range.
        spanStr.setSpan(serviceSpan, fullText.indexOf("《服"), fullText.indexOf("和《"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanStr.setSpan(privacySpan, fullText.indexOf("《隐"), fullText.indexOf("了解详细"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val window = window
        // All view setup and show() happen only when the dialog has a window; otherwise the call
        // does nothing.
        if (window != null) {
            //去掉边框
            window.setBackgroundDrawableResource(android.R.color.transparent);
            val params = window.attributes
            params.gravity = Gravity.CENTER
            window.attributes = params

            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            findViewById<TextView>(R.id.message_tv).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.message_tv).text = spanStr
            findViewById<Button>(R.id.cancel_button).setOnClickListener{
                Toast.makeText(window.context, "同意协议后方可使用我们的服务", Toast.LENGTH_LONG).show()
            }
            findViewById<Button>(R.id.positive_button).setOnClickListener{
                dismiss()
                // Consent and version are saved after dismiss but before the listener runs, so the
                // listener already sees the stored state.
                PreferenceUtils(window.context).saveProtocol(true)
                PreferenceUtils(window.context).saveLastVersion(BuildConfig.VERSION_CODE)
                listener?.apply {
                    this.protocolClick()
                }
            }
            show()
        }
    }

}
