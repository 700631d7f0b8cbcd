package com.ixdalio.rx.activity

/** A section's face checkpoints (seconds) and the one being checked now. */
data class FaceVerifyPositionInfo(val positionList: MutableList<Int>) {
    var currentCheckingPosition: Int = -1
}
