/*
 * Favourite courses in the MyItemsFragment list. Rows show name, teacher and image, and loading
 * and deleting go to the favourite-course calls of ApiUser under the login name.
 */
package com.ixdalio.rx.fragment

import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/** 收藏的课程: rows show 删除 while Constants.SHOW_DELETE is on. */
class MyFavorCourseFragment : MyItemsFragment<CourseEntity>(R.layout.item_my_course) {

    override fun bind(holder: ViewHolder, item: CourseEntity) {
        holder.setText(R.id.course_title, item.name)
        holder.setText(R.id.item_teacher, item.teacher)
        holder.setImage(R.id.course_list_iv, item.image_url)
    }

    override fun load(listener: Network.OnResponseListListener<CourseEntity>) =
        ApiUser.favorCourse(UserManager.getLoginName(requireContext()), listener)

    /**
     * The course is deleted by its id; on success the base list drops the row.
     */
    override fun delete(item: CourseEntity, listener: Network.OnResponseBaseListener) =
        ApiUser.deleteFavorCourse(UserManager.getLoginName(requireContext()), item.id, listener)
}
