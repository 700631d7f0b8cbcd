package com.ixdalio.rx.entity

/** Stored by PreferenceUtils.setKeyRxInfo. */
class RxInfo {
    var login_name: String? = null
}
