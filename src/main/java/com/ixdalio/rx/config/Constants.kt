package com.ixdalio.rx.config

object Constants {
    /** Delete mode of the favourite/topic lists. */
    @JvmField
    var SHOW_DELETE = false
}
