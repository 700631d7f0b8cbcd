package com.ixdalio.rx.face

import com.baidu.idl.face.platform.FaceSDKManager
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils

/**
 * Captures a face through the face SDK and sends it to the backend, which records it ("gather" extra)
 * or compares it with the recorded one; finishes with RESULT_OK or RESULT_CANCELED.
 */
class FaceAuthorizeActivity : BaseActivity() {

    override fun getLayoutId() = 0

    override fun initSubView() {
    }

    override fun initData() {
        commonTitleTv?.text = "人脸验证"
        showLoading()
        val face = FaceSDKManager.getInstance().capture()
        ApiUser.face(face, intent.getBooleanExtra("gather", false), intent.getStringExtra("courseId"),
            intent.getStringExtra("sectionId"), intent.getIntExtra("position", 0), intent.getStringExtra("packageId"),
            intent.getStringExtra("studyId"), object : Network.OnResponseBaseListener {
                override fun onSuccess() = done(true)

                override fun onFailure(status: Int, msg: String) = onError(msg)

                override fun onError(message: String) {
                    ToastUtils.showToast(context, message)
                    done(false)
                }
            })
    }

    private fun done(success: Boolean) {
        hideLoading()
        is_authorized = success
        setResult(if (success) RESULT_OK else RESULT_CANCELED)
        FaceKit.report(success)
        finish()
    }

    companion object {
        /** The last face check passed; RegisterActivity stores the new user on it. */
        var is_authorized: Boolean = false
    }
}
