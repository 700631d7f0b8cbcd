/*
 * Continues startup once the protocol is agreed by running the welcome screen's config sync,
 * marked as coming from the welcome screen.
 */
package com.ixdalio.rx.activity

import com.ixdalio.rx.dialog.ProtocolClickListener

/** 协议同意后继续启动: 同步配置, 然后由 WelcomeActivity 跳转. */
class ProtocolClickHandler(private val activity: WelcomeActivity) : ProtocolClickListener {
    override fun protocolClick() {
        WelcomeActivity.initSyncConfig(activity, true)
    }
}
