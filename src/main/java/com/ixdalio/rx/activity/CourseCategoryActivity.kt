/*
 * Lists the course categories in a plain list. initData wires the adapter and tap handler, shows
 * loading and requests the categories for the logged-in user. Every outcome hides loading. Success
 * replaces the backing list in place and notifies the adapter; a failure or error shows its
 * message as a toast.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CategoryModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/** 课程分类: the categories from the backend; a tap opens the category's course list. */
class CourseCategoryActivity : BaseActivity() {
    /**
     * The adapter holds this same list, so it must be changed in place, never reassigned.
     */
    private val categoryList: MutableList<CategoryModel> = ArrayList()
    private val categoryAdapter = object : CommonAdapter<CategoryModel>(categoryList, android.R.layout.simple_list_item_1) {
        override fun convert(holder: ViewHolder, item: CategoryModel) {
            holder.setText(android.R.id.text1, item.name)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_course_category
    }

    override fun initSubView() {
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "课程分类"
        val lv = findViewById<ListView>(R.id.category_lv)
        lv.adapter = categoryAdapter
        // Passes the id and name as the extras that CourseListActivity reads.
        lv.setOnItemClickListener { _, _, i, _ ->
            startActivity(
                Intent(this, CourseListActivity::class.java)
                    .putExtra("CategoryId", categoryList[i].id)
                    .putExtra("CategoryName", categoryList[i].name)
            )
        }
        // Every callback below hides this again.
        showLoading()
        ApiCourse.categories(UserManager.getLoginName(context), object : Network.OnResponseListListener<CategoryModel> {
            override fun onSuccess(list: List<CategoryModel>?) {
                hideLoading()
                categoryList.clear()
                // A null list leaves the screen empty instead of keeping the old rows.
                list?.let { categoryList.addAll(it) }
                categoryAdapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) {
                hideLoading()
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                hideLoading()
                ToastUtils.showToast(context, message)
            }
        })
    }
}
