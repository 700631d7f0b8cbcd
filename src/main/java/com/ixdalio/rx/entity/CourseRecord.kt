package com.ixdalio.rx.entity

/** The local play record of one section, kept by RxDbHelp. */
class CourseRecord {
    var courseId: String? = null
    var courseName: String? = null
    var courseLogo: String? = null
    var chapterId: String? = null
    var sectionId: String? = null
    var courseLength: String? = null
    var playProgress: String? = null
    var playPosition: Float = 0f
    var create_time: String? = null
}
