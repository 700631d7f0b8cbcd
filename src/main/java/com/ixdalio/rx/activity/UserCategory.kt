package com.ixdalio.rx.activity

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CategoryModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

/** Row types of the course-tag list; value is the RecyclerView view type. */
enum class CategoryItemLayoutType(val value: Int) {
    TopImage(0),
    Title(1),
    /** a tag the user has chosen */
    UserItem(2),
    /** a tag the user may add */
    CourseItem(3)
}

/** A row of the course-tag list: a title row carries its text as itemModel.name. */
class CategoryListModel(val layoutType: CategoryItemLayoutType, val itemModel: CategoryModel)

/**
 * 用户选课: the user's course tags (course categories) above the other categories. Tapping a
 * chosen tag removes it, tapping another adds it; each change is stored through the backend first.
 */
object UserCategory {

    fun openShowUserCategory(context: Context) {
        if (!UserManager.isLogin(context)) return
        val loginName = UserManager.getLoginName(context)
        ApiCourse.categories(loginName, object : Network.OnResponseListListener<CategoryModel> {
            override fun onSuccess(list: List<CategoryModel>?) {
                show(context, loginName, list ?: emptyList())
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }

    private fun show(context: Context, loginName: String, categories: List<CategoryModel>) {
        val rows = ArrayList<CategoryListModel>()
        fun fill() {
            rows.clear()
            rows.add(title("我的课程"))
            categories.filter { it.chosen }.mapTo(rows) { CategoryListModel(CategoryItemLayoutType.UserItem, it) }
            rows.add(title("点击添加"))
            categories.filter { !it.chosen }.mapTo(rows) { CategoryListModel(CategoryItemLayoutType.CourseItem, it) }
        }
        fill()
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = UserCategoryListAdapter(rows) { _, index ->
            val tag = rows.getOrNull(index)?.itemModel ?: return@UserCategoryListAdapter
            // The selection after this tap.
            val ids = categories.filter { if (it === tag) !it.chosen else it.chosen }.joinToString(",") { it.id }
            ApiUser.updateCourseTag(loginName, ids, object : Network.OnResponseBaseListener {
                override fun onSuccess() {
                    tag.chosen = !tag.chosen
                    fill()
                    recyclerView.adapter?.notifyDataSetChanged()
                }

                override fun onFailure(status: Int, msg: String) {
                    ToastUtils.showToast(context, msg)
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(context, message)
                }
            })
        }
        AlertDialog.Builder(context)
            .setTitle("用户选课")
            .setView(recyclerView)
            .setPositiveButton("完成", null)
            .show()
    }

    private fun title(name: String) =
        CategoryListModel(CategoryItemLayoutType.Title, CategoryModel().also { it.name = name })
}
