package com.ixdalio.rx.activity

/** The outcome of one progress save to the backend. */
interface OnSaveProgressListener {
    fun onSaveSuccess()

    fun onSaveFail()
}
