package com.ixdalio.rx.network

import android.content.SharedPreferences
import java.io.File

/** What Network reads from the app; the functions are called at request time. */
class NetworkConfig {
    /** API and H5 base address, ending in "/" (string resource server_url) */
    lateinit var serverUrl: String
    var token: () -> String = { "" }
    lateinit var sharedPreferencesForApi: () -> SharedPreferences
    lateinit var cacheFile: () -> File
    var networkAvailable: () -> Boolean = { true }
    /** fields added to every request (user_id, userId, webPlatformId) */
    var defaultArgs: () -> Map<String, String> = { emptyMap() }
}
