/*
 * Holds the host app's customer-service callback and opens the orders web page. The host registers
 * its callback through setCustomerServeiceInterface, and UserOrderActivity later reads that shared
 * field to report the shown page and button taps.
 */
package com.ixdalio.rx.payment

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixdalio.rx.network.Network

/** The user's orders; no payment is made in the app. */
object Payment {
    interface PaymentCustomerServeiceInterface {
        fun page(page: String, param1: String, param2: String)

        fun click(content: String)
    }

    internal var customerServeiceInterface: PaymentCustomerServeiceInterface? = null

    @JvmStatic
    fun setCustomerServeiceInterface(i: PaymentCustomerServeiceInterface) {
        customerServeiceInterface = i
    }

    /** 我的订单: the backend's orders page of [loginName]. */
    @JvmStatic
    fun userOrder(context: Context?, loginName: String) {
        // A null context opens nothing. The login name is URL-encoded for the query string and
        // also passed unencoded as an extra for the page callback.
        context ?: return
        context.startActivity(
            Intent(context, UserOrderActivity::class.java)
                .putExtra("Url", Network.h5Url + "/h5/app/orders.html?login_name=" + Uri.encode(loginName))
                .putExtra(UserOrderActivity.KEY_LOGIN_NAME, loginName)
        )
    }
}
