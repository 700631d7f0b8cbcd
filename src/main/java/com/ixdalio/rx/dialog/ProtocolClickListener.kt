package com.ixdalio.rx.dialog

/** Called by ProtocolDialog after the protocol is accepted. */
interface ProtocolClickListener {
    fun protocolClick()
}
