/*
 * Response handlers for the ad requests. The success handlers store the list as JSON in
 * PreferenceUtils, and the full-screen handler also reloads AdsUtil so that its in-memory list
 * matches; the failure handlers only log.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.adsmodule.PreferenceUtils
import com.ixdalio.rx.network.ad.AdModel

/** 缓存全屏广告并刷新内存中的数据 */
class AdsSuccessHandler(private val preferenceUtils: PreferenceUtils) : (List<AdModel>) -> Unit {
    override fun invoke(ads: List<AdModel>) {
        preferenceUtils.ads = Gson().toJson(ads)
        // Must follow the write, because parseAdsDatas reads the stored JSON back.
        AdsUtil.parseAdsDatas()
    }
}

/** The cached ads stay as they are. */
class AdsFailureHandler(private val context: Context) : (Int, String) -> Unit {
    override fun invoke(status: Int, message: String) {
        // Names the calling screen's class in the log line.
        Log.w("Ads", "getAds failed in ${context.javaClass.simpleName}: $status $message")
    }
}

/** 缓存用户分类广告 */
class CategoryAdHandler(private val preferenceUtils: PreferenceUtils) : (List<AdModel>) -> Unit {
    override fun invoke(ads: List<AdModel>) {
        preferenceUtils.categoryAds = Gson().toJson(ads)
    }
}

object CategoryFailureHandler : (Int, String) -> Unit {
    override fun invoke(status: Int, message: String) {
        Log.w("Ads", "categoryAd failed: $status $message")
    }
}
