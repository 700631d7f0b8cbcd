package com.ixdalio.rx.network.course

/** A course row of ApiUser.myCourse and ApiCourse.relatedCourse. */
class CourseEntity {
    var id: String = ""
    var name: String? = null
    var plays: Int = 0
    var image_url: String? = null
    var teacher: String? = null
    var original_price: Double = 0.0
    var current_price: Double = 0.0
}

class CourseListModel {
    /** A row of ApiCourse.list. */
    class ListModel {
        var id: String = ""
        var name: String? = null
        var plays: Int = 0
        var testHours: Int = 0
        var orgName: String? = null
        var imageUrl: String? = null
        var teacher: String? = null
    }
}

/** A row of ApiCourse.categories; chosen: the user took it as a course tag (ApiUser.updateCourseTag). */
class CategoryModel {
    var id: String = ""
    var name: String? = null
    var chosen: Boolean = false
}

class CourseInfoModel {
    /** `data` of ApiCourse.info. type: "package", "s_c_c", "m_c_c" or "m_e_c". */
    class CourseModel {
        var id: String = ""
        var name: String? = null
        var imageUrl: String? = null
        var type: String? = null
        /** preview video URL */
        val preview: String? = null
        var isBuy: Boolean = false
        var isFavor: Boolean = false
        var isShowBuy: Boolean = false
        var res_count: Int = 0
        var studyId: String? = null
        val chapters: List<ChapterModel>? = null
        /** the course introduction text */
        var description: String? = null
        /** "package" only: the courses it holds */
        val courses: List<CourseListModel.ListModel>? = null
    }

    class ChapterModel {
        var id: String = ""
        var name: String? = null
        var sections: List<SectionModel> = emptyList()
    }

    class SectionModel {
        var id: String = ""
        var name: String? = null
        var video: String? = null
        var isFreePlay: Boolean = false
        /** "学习中", "已学完" or null */
        var studyStatus: String? = null
        /** saved position, seconds */
        var studyTime: Double = 0.0
        /** seconds */
        var duration: Int = 0
    }
}

/** `data` of ApiCourse.sectionInfo: the playable URL and the positions (seconds) of face checks. */
class SectionInfoModel {
    var timeList: List<Int> = emptyList()
    var videoUrl: String = ""
}
