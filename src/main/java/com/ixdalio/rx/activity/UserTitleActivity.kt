/*
 * Loads the login user's titles from the backend into a RecyclerView, lets the user check one, and
 * sends the checked title's id to the backend when the title-bar button is tapped. titleList is
 * shared by the activity and the adapter: loadTitles rebuilds it with an image row, a heading row
 * and the titles, check sets one entry's flag, and save reads the flag back. The answer to the
 * save goes to UserSavedListener, which stores the returned user and closes the screen, or toasts
 * the failure.
 */
package com.ixdalio.rx.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.activity_user_title.*

/** Title selection: titles from the backend, one checked, saved with the title-bar button. */
class UserTitleActivity : BaseActivity() {

    private val titleList = ArrayList<TitleListModel>()
    // The adapter holds this same list object, so a refill or a check only needs a notify call;
    // the click callback hands the tapped position to check.
    private val adapter = UserTitleListAdapter(titleList) { position -> check(position) }

    override fun getLayoutId(): Int = R.layout.activity_user_title

    override fun initSubView() {}

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "选择职称"
        findViewById<TextView>(R.id.next_button)?.run {
            visibility = View.VISIBLE
            setOnClickListener { save() }
        }
        user_title_rv.layoutManager = LinearLayoutManager(context)
        user_title_rv.adapter = adapter
        loadTitles()
    }

    private fun loadTitles() {
        showLoading()
        ApiUser.titles(UserManager.getLoginName(context), object : Network.OnResponseListListener<UserModel.TitleModel> {
            override fun onSuccess(list: List<UserModel.TitleModel>?) {
                hideLoading()
                titleList.clear()
                // The image row and the heading row take positions 0 and 1, so the first backend
                // title sits at position 2. A null list leaves only these two rows.
                titleList.add(TitleListModel(TitleItemLayoutType.TopImage, UserModel.TitleModel()))
                titleList.add(TitleListModel(TitleItemLayoutType.Title, UserModel.TitleModel(name = "请选择您的职称")))
                list?.forEach { titleList.add(TitleListModel(TitleItemLayoutType.UserItem, it)) }
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) = showFailure("onFailure: $status $message", message)

            override fun onError(message: String) = showFailure("onError: $message", message)
        })
    }

    /** Only one title is checked at a time. */
    private fun check(position: Int) {
        // Positions outside the list are ignored. Every entry's flag is rewritten, so tapping 3
        // after 2 unchecks 2 and at most one entry stays checked.
        if (position !in titleList.indices) return
        titleList.forEachIndexed { i, m -> m.checked = i == position }
        adapter.notifyDataSetChanged()
    }

    private fun save() {
        // With nothing checked the user is asked to choose and no request is sent.
        val chosen = titleList.firstOrNull { it.checked }
        if (chosen == null) {
            ToastUtils.showToast(context, "请选择职称")
            return
        }
        // UserSavedListener hides this loading view on success, on failure and on error.
        showLoading()
        // The backend returns the user with its title marked as updated.
        ApiUser.updateTitle(UserManager.getLoginName(context), chosen.itemModel.id ?: "", UserSavedListener(this))
    }
}
