package com.ixdalio.rx.network.questionbank

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.request
import com.ixdalio.rx.network.send

enum class PaperType(val value: String, val description: String) {
    Past("past", "历年真题"),
    Mock("mock", "模拟考试")
}

/** The user's state of a paper; None shows no label. JSON: the entry name. */
enum class PaperStatus(val description: String) {
    None(""),
    NotStarted("未开始"),
    Unfinished("未完成"),
    Finished("已完成")
}

class PaperListModel {
    var id: String = ""
    var name: String? = null
    /** number of questions */
    var count: Int = 0
    /** minutes */
    var duration: Int = 0
    var status: PaperStatus = PaperStatus.None
}

/** Group `questionbank`: POST api/questionbank/<function>. Transport errors reach onFailure as (-1, message). */
object ApiQuestionBank {
    /** api/questionbank/checkExamination (examId): success = the user may take the exam now; data ignored */
    fun checkExamination(examId: String, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) =
        Network.request("questionbank/checkExamination", arrayOf("examId" to examId), {}, { onSuccess() }, onFailure, { onFailure(-1, it) })

    /**
     * api/questionbank/getPaperList; data: [PaperListModel], the user's papers, 10 a page.
     * The caller counts pages from 1; the field carries the item offset, (pageOffset - 1) * 10.
     */
    fun getPaperList(pageOffset: Int, onSuccess: (List<PaperListModel>) -> Unit, onFailure: (Int, String) -> Unit) =
        send("questionbank/getPaperList", onSuccess, onFailure, "pageOffset" to (pageOffset - 1) * 10)
}
