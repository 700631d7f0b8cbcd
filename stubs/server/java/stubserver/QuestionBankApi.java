package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** api/questionbank: the user's papers with their status (user from user_id; none without one), exam admission. */
final class QuestionBankApi extends Group {
    QuestionBankApi(StubServer srv) {
        super(srv);
        on("getPaperList", this::getPaperList);
        on("checkExamination", this::checkExamination);
    }

    /** PaperStatus name: NotStarted before its start, else the user's record (Unfinished/Finished), else None. */
    private String status(Store.Paper p, Store.User u) {
        if (p.start.compareTo(Store.now()) > 0) return "NotStarted";
        return db.exams.getOrDefault(u.loginName + "|" + p.id, "None");
    }

    private Object getPaperList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        Store.User u = userById(r);
        if (u == null) return list;
        for (Store.Paper p : page(db.papers, r)) {
            list.add(obj("id", p.id, "name", p.name, "count", p.count, "duration", p.duration, "status", status(p, u)));
        }
        return list;
    }

    private Store.Paper paper(Req r) {
        for (Store.Paper p : db.papers) if (p.id.equals(r.s("examId"))) return p;
        throw fail("试卷不存在");
    }

    /** Admits the user to the exam now (the record becomes Unfinished), or says why not. */
    private Object checkExamination(Req r) {
        Store.User u = userById(r);
        if (u == null) throw fail("请先登录");
        Store.Paper p = paper(r);
        String status = status(p, u);
        if (status.equals("NotStarted")) throw fail("考试尚未开始，开始时间：" + p.start);
        if (p.end != null && p.end.compareTo(Store.now()) < 0) throw fail("考试已结束");
        if (status.equals("Finished")) throw fail("您已完成该考试");
        db.exams.put(u.loginName + "|" + p.id, "Unfinished");
        return null;
    }
}
