/*
 * Handles the config sync response. On success it stores the token in PreferenceUtils and
 * RxApplication, together with the three feature flags. Every outcome then calls goOn, which
 * signals WelcomeActivity's handler only when fromWelcome is set, so the welcome screen can go on.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.util.Log
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.SyncConfigModel
import com.ixdalio.rx.utils.PreferenceUtils

/**
 * Stores what the config sync returns (token, feature flags). When started from the welcome
 * screen it then lets WelcomeActivity go on, also after a failed sync.
 */
class SyncConfigListener(private val context: Context, private val versionCode: Int, private val fromWelcome: Boolean) :
    Network.OnResponseModelListener<SyncConfigModel> {

    override fun onSuccess(model: SyncConfigModel?) {
        // A null model still lets the welcome screen go on, and the stored settings stay as they
        // were.
        if (model != null) {
            val preferenceUtils = PreferenceUtils(context)
            // Without a token, the stored one is left unchanged.
            model.token?.let {
                // 保存时间取本机时间, WelcomeActivity 以它和 expires(秒) 判断是否过期
                it.savetime = System.currentTimeMillis()
                preferenceUtils.setToken(it)
                RxApplication.setToken(it)
            }
            preferenceUtils.setEnableRegister(model.enableRegister)
            preferenceUtils.setEnableVerifyFace(model.enableVerifyFace)
            preferenceUtils.setEnableLoginVerifyFace(model.enableLoginVerifyFace)
        }
        goOn()
    }

    override fun onFailure(status: Int, message: String) {
        // versionCode is used only in these log lines.
        Log.w(TAG, "syncConfig($versionCode) failed: $status $message")
        goOn()
    }

    override fun onError(message: String) {
        Log.w(TAG, "syncConfig($versionCode) error: $message")
        goOn()
    }

    private fun goOn() {
        if (fromWelcome) {
            // Does nothing when WelcomeActivity has no handler at the moment.
            WelcomeActivity.mHandler?.sendEmptyMessage(0)
        }
    }

    companion object {
        private const val TAG = "SyncConfigListener"
    }
}
