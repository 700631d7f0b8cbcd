package com.ixdalio.adsmodule

import android.content.Context

/** The cached ads, as the JSON of their AdModel lists. */
class PreferenceUtils(context: Context) {
    private val preferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE)

    /** the full-screen ads (ApiAd.getAds) */
    var ads: String?
        get() = preferences.getString(KEY_ADS, null)
        set(value) = preferences.edit().putString(KEY_ADS, value).apply()

    /** the ads of the user's categories (ApiAd.categoryAd) */
    var categoryAds: String?
        get() = preferences.getString(KEY_CATEGORY_ADS, null)
        set(value) = preferences.edit().putString(KEY_CATEGORY_ADS, value).apply()

    companion object {
        private const val KEY_ADS = "ads"
        private const val KEY_CATEGORY_ADS = "category_ads"
    }
}
