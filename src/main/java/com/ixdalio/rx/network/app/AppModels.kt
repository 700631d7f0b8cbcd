package com.ixdalio.rx.network.app

/** The API token; PreferenceUtils keeps it, RxApplication.getTokenId sends its id. */
class Token {
    var id: String = ""
    /** when it was issued, epoch ms */
    var savetime: Long = 0
    /** lifetime; WelcomeActivity compares it with the token's age in seconds */
    var expires: Long = 0
}

class ImageCodeModel {
    /** code: Base64 image; the client strips the token text from it before decoding */
    class VCode {
        var code: String = ""
    }
}

/** `data` of ApiApp.syncConfig */
class SyncConfigModel {
    var token: Token? = null
    var enableRegister: Boolean = false
    var enableVerifyFace: Boolean = false
    var enableLoginVerifyFace: Boolean = false
}
