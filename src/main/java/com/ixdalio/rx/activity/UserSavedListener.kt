package com.ixdalio.rx.activity

import android.util.Log
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

/** A change the backend answers with the user: the user is stored and the screen closes; a failure is toasted. */
class UserSavedListener(private val activity: BaseActivity) : Network.OnResponseModelListener<UserModel.UserInfoModel> {

    override fun onSuccess(model: UserModel.UserInfoModel?) {
        activity.hideLoading()
        model?.let { UserManager.setUser(activity, it) }
        activity.finish()
    }

    override fun onFailure(status: Int, message: String) = activity.showFailure("onFailure: $status $message", message)

    override fun onError(message: String) = activity.showFailure("onError: $message", message)
}

/** Logs under the screen's name, hides its loading view and toasts the message. */
internal fun BaseActivity.showFailure(log: String, message: String) {
    Log.d(javaClass.simpleName, log)
    hideLoading()
    ToastUtils.showToast(this, message)
}
