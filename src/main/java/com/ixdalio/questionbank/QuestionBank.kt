/*
 * Provides assignable function hooks for user identity, login state, ad clicks and the
 * application, each returning an empty or false default until set, and a helper that shows either
 * a data view or a tip.
 */
package com.ixdalio.questionbank

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.ixdalio.rx.network.ad.AdModel

var userId: () -> String = { "" }
var userNickName: () -> String = { "" }
var userAvatar: () -> String = { "" }
var isLogin: (Activity) -> Boolean = { false }

var adClick: (AdModel, Activity) -> Unit = { _, _ -> }

var appApplication: () -> Application = { Application() }

/**
 * @param isShow 为true时显示数据视图并隐藏提示，否则隐藏数据视图并显示提示
 * */
fun showDataOrNot(dataView: View, noDataTip: TextView, isShow: Boolean, tips: String = "") {
    dataView.visibility = if (isShow) View.VISIBLE else View.GONE
    noDataTip.visibility = if (isShow) View.GONE else View.VISIBLE
    noDataTip.text = tips
    // An empty tip sets no icon, so the drawable from an earlier call stays.
    if (tips == noDataTip.context.getString(R.string.no_data_tips))
        noDataTip.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data, 0, 0)
    else if (tips != "")
        noDataTip.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_network_wrong, 0, 0)
}
