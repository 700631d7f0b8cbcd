package com.ixdalio.rx.face

import android.app.Activity
import android.content.Intent

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils

/** Face checks through FaceAuthorizeActivity: login and real-name gathering answer a callback, course checkpoints answer onActivityResult(123). */
object FaceKit {
    /** The waiting login / real-name callback; FaceAuthorizeActivity reports to it once. */
    private var callback: ((Boolean) -> Unit)? = null

    /** Compares a newly captured face with the user's recorded one. */
    fun login(activity: Activity, callback: (Boolean) -> Unit) {
        this.callback = callback
        activity.startActivity(Intent(activity, FaceAuthorizeActivity::class.java))
    }

    /** The backend checks name and ID first; then the face is gathered and recorded for the user. */
    fun realNameAuth(activity: Activity, name: String, idCard: String, callback: (Boolean) -> Unit) {
        ApiUser.realNameAuth(name, idCard, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                this@FaceKit.callback = callback
                activity.startActivity(Intent(activity, FaceAuthorizeActivity::class.java).putExtra("gather", true))
            }

            override fun onFailure(status: Int, msg: String) = onError(msg)

            override fun onError(message: String) {
                ToastUtils.showToast(activity, message)
                callback(false)
            }
        })
    }

    fun courseVideoPlayingVerify(activity: Activity, courseId: String, sectionId: String, position: Int, packageId: String, studyId: String) {
        callback = null
        activity.startActivityForResult(
            Intent(activity, FaceAuthorizeActivity::class.java)
                .putExtra("courseId", courseId)
                .putExtra("sectionId", sectionId)
                .putExtra("position", position)
                .putExtra("packageId", packageId)
                .putExtra("studyId", studyId), 123
        )
    }

    internal fun report(success: Boolean) {
        val waiting = callback
        callback = null
        waiting?.invoke(success)
    }
}
