/*
 * Keeps the full-screen ads in memory, decoded from the JSON that PreferenceUtils caches;
 * parseAdsDatas reloads the list and getFullscreenAd returns the last loaded one.
 */
package com.ixdalio.adsmodule

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.ad.AdModel

object AdsUtil {
    private var fullscreenAds: List<AdModel> = emptyList()

    /** Reads the cached full-screen ads into memory (none when nothing is cached). */
    fun parseAdsDatas() {
        // Null when AdsModule has no context yet or nothing is cached, and both cases end as an
        // empty list.
        val json = AdsModule.context?.let { PreferenceUtils(it).ads }
        fullscreenAds = try {
            json?.let { Gson().fromJson<List<AdModel>>(it, object : TypeToken<List<AdModel>>() {}.type) } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getFullscreenAd(): List<AdModel> = fullscreenAds
}
