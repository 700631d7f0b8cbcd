package com.ixdalio.rx.network.course

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.send

/** Group `course`: POST api/course/<function>. */
object ApiCourse {
    /** api/course/list (loginName, categoryId, moduleId, word, isPackage, pageOffset = index of the first item; "" = no filter); data: [ListModel], 10 a page */
    fun list(query: RequestCourseListQueryParameter, listener: Network.OnResponseListListener<CourseListModel.ListModel>) =
        listener.send("course/list", *query.fields().toList().toTypedArray())

    /** api/course/categories; data: [CategoryModel], every category, chosen = among the user's course tags */
    fun categories(loginName: String, listener: Network.OnResponseListListener<CategoryModel>) =
        listener.send("course/categories", "loginName" to loginName)

    /** api/course/relatedCourse (the map's keys as fields: course_id, title, tag, category_id, teacher); data: {"list": [CourseEntity]} handed over as JSON text */
    @JvmStatic
    fun relatedCourse(params: Map<String, String?>, listener: Network.OnResponseStringListener) =
        listener.send("course/relatedCourse", *params.toList().toTypedArray())

    /** api/course/info (packageId "" outside a package, from = URL-encoded source tag); data: CourseModel with chapters; status 2 = the course has expired */
    fun info(loginName: String, courseId: String, packageId: String, from: String, listener: Network.OnResponseModelListener<CourseInfoModel.CourseModel>) =
        listener.send("course/info", "loginName" to loginName, "courseId" to courseId, "packageId" to packageId, "from" to from)

    /** api/course/addFreeGoods: takes a free course for the user; data: string, the text shown */
    fun addFreeGoods(loginName: String, userId: String, courseId: String, listener: Network.OnResponseStringListener) =
        listener.send("course/addFreeGoods", "loginName" to loginName, "userId" to userId, "courseId" to courseId)

    /** api/course/saveProgress (progress in seconds, startTime "yyyy-MM-dd HH:mm:ss"); data ignored */
    fun saveProgress(loginName: String, courseId: String, sectionId: String, packageId: String, progress: Int, startTime: String, listener: Network.OnResponseBaseListener) =
        listener.send("course/saveProgress", "loginName" to loginName, "courseId" to courseId, "sectionId" to sectionId,
            "packageId" to packageId, "progress" to progress, "startTime" to startTime)

    /** api/course/sectionInfo; data: SectionInfoModel {"videoUrl", "timeList": [seconds]} */
    fun sectionInfo(courseId: String, sectionId: String, listener: Network.OnResponseModelListener<SectionInfoModel>) =
        listener.send("course/sectionInfo", "courseId" to courseId, "sectionId" to sectionId)
}
