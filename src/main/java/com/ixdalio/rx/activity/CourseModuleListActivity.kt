package com.ixdalio.rx.activity

/** 模块课程列表: the courses of the module in the extras "ModuleId"/"ModuleName". */
class CourseModuleListActivity : CourseListActivity() {
    override fun initQuery(): String? {
        queryParameter.setModuleId(intent.getStringExtra("ModuleId") ?: "")
        return intent.getStringExtra("ModuleName")
    }
}
