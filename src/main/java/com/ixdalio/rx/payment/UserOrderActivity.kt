/*
 * Turns the web page screen into the orders page: it reveals the layout's next button as a
 * customer-service button. Taps and each resume are forwarded to the callback held in Payment, and
 * nothing happens when none is registered.
 */
package com.ixdalio.rx.payment

import android.view.View
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.WebActivity

/** The orders page with a customer-service button (handled by the host app). */
class UserOrderActivity : WebActivity() {

    override fun initData() {
        super.initData()
        findViewById<TextView>(R.id.next_button)?.apply {
            text = "客服"
            visibility = View.VISIBLE
            setOnClickListener { Payment.customerServeiceInterface?.click(PAGE) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the page reports it again; a missing login name is
        // sent as empty.
        Payment.customerServeiceInterface?.page(PAGE, intent.getStringExtra(KEY_LOGIN_NAME) ?: "", "")
    }

    companion object {
        const val KEY_LOGIN_NAME = "login_name"
        private const val PAGE = "我的订单"
    }
}
