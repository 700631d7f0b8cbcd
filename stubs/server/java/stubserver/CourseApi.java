package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** api/course: search in pages of 10, related courses, detail with bought state, free courses, progress, sections. */
final class CourseApi extends Group {
    CourseApi(StubServer srv) {
        super(srv);
        on("list", this::list);
        on("categories", this::categories);
        on("relatedCourse", this::relatedCourse);
        on("info", this::info);
        on("addFreeGoods", this::addFreeGoods);
        on("saveProgress", this::saveProgress);
        on("sectionInfo", this::sectionInfo);
    }

    /** CourseEntity (myCourse, relatedCourse) */
    static JsonObject entity(Group g, Store.Course c) {
        return obj("id", c.id, "name", c.name, "plays", c.plays, "image_url", g.abs(c.image), "teacher", c.teacher,
            "original_price", c.originalPrice, "current_price", c.price);
    }

    /** CourseListModel.ListModel */
    private JsonObject row(Store.Course c) {
        return obj("id", c.id, "name", c.name, "plays", c.plays, "testHours", c.testHours, "orgName", c.orgName,
            "imageUrl", abs(c.image), "teacher", c.teacher);
    }

    static boolean matches(Store.Course c, String word) {
        return (c.name + " " + c.teacher + " " + c.orgName).toLowerCase().contains(word.toLowerCase());
    }

    /** Filters categoryId, moduleId, word, isPackage ("1"/"0"; "" = any). */
    private Object list(Req r) {
        String category = r.s("categoryId"), module = r.s("moduleId"), word = r.s("word"), pkg = r.s("isPackage");
        List<JsonObject> found = new ArrayList<>();
        for (Store.Course c : db.courses) {
            boolean isPackage = "package".equals(c.type);
            if ((category.isEmpty() || category.equals(c.categoryId)) && (module.isEmpty() || c.modules.contains(module)) && matches(c, word)
                && !(pkg.equals("1") && !isPackage || pkg.equals("0") && isPackage)) found.add(row(c));
        }
        return page(found, r);
    }

    /** [CategoryModel] every category; chosen = among the course tags of the user loginName. */
    private Object categories(Req r) {
        Store.User u = db.user(r.s("loginName"));
        JsonArray list = new JsonArray();
        for (java.util.Map<String, String> c : db.categories) {
            list.add(obj("id", c.get("id"), "name", c.get("name"), "chosen", u != null && u.categories.contains(c.get("id"))));
        }
        return list;
    }

    /** {"list": up to 10 other courses of the same category or teacher, or named with the tag} (the tag arrives URL-encoded once more). */
    private Object relatedCourse(Req r) {
        String tag = Req.decode(r.s("tag")), teacher = r.s("teacher");
        JsonArray list = new JsonArray();
        for (Store.Course c : db.courses) {
            if (c.id.equals(r.s("course_id")) || list.size() >= 10) continue;
            if (c.categoryId.equals(r.s("category_id")) || !teacher.isEmpty() && teacher.equals(c.teacher) || !tag.isEmpty() && c.name.contains(tag)) {
                list.add(entity(this, c));
            }
        }
        return obj("list", list);
    }

    private Store.Course course(Req r) {
        Store.Course c = db.course(r.s("courseId"));
        if (c == null) throw fail("课程不存在");
        return c;
    }

    /** CourseModel for the user (sectionInfo gives a playable video only where free or bought); status 2 when the purchase has expired. Counts a play. */
    private Object info(Req r) {
        Store.Course c = course(r);
        String login = r.s("loginName");
        Store.Purchase p = db.purchase(login, c.id);
        if (p != null && !Store.valid(p)) throw new Fail(2, "课程已过期");
        boolean bought = p != null;
        c.plays++;
        JsonArray chapters = new JsonArray(), inside = new JsonArray();
        int count = 0;
        for (Store.Chapter ch : c.chapters) {
            JsonArray sections = new JsonArray();
            for (Store.Section s : ch.sections) {
                Store.Progress pr = db.progress.getOrDefault(login + "|" + c.id + "|" + s.id, new Store.Progress());
                sections.add(obj("id", s.id, "name", s.name, "video", abs(video(s)), "isFreePlay", s.free,
                    "duration", s.duration, "studyStatus", pr.studyStatus, "studyTime", pr.studyTime));
                count++;
            }
            chapters.add(obj("id", ch.id, "name", ch.name, "sections", sections));
        }
        for (String id : c.courses) inside.add(row(db.course(id)));
        return obj("id", c.id, "name", c.name, "imageUrl", abs(c.image), "type", c.type, "description", c.description, "preview", abs(c.preview), "isBuy", bought,
            "isFavor", db.favor(login, "course", c.id), "isShowBuy", !bought, "studyId", bought ? p.id : null,
            "chapters", chapters, "res_count", count, "courses", inside);
    }

    private static String video(Store.Section s) {
        return "files/video/sample.mp4?section=" + s.id;
    }

    /** Takes a free course for the user; a paid one is refused (there is no billing: it stays unpaid). */
    private Object addFreeGoods(Req r) {
        Store.User u = user(r);
        Store.Course c = course(r);
        if (c.price >= 0.01) throw fail("该课程为付费课程，请购买后学习");
        if (Store.valid(db.purchase(u.loginName, c.id))) throw fail("您已拥有该课程");
        Store.Purchase p = new Store.Purchase();
        p.id = "b" + (db.purchases.size() + 1);
        p.login = u.loginName;
        p.courseId = c.id;
        p.time = Store.now();
        p.expires = Store.format(System.currentTimeMillis() + c.validDays * 86_400_000L);
        db.purchases.add(p);
        return "领取成功";
    }

    private static Store.Section section(Store.Course c, String id) {
        for (Store.Chapter ch : c.chapters) {
            // A video without a section is reported under its chapter id: its first section.
            if (ch.id.equals(id) && !ch.sections.isEmpty()) return ch.sections.get(0);
            for (Store.Section s : ch.sections) if (s.id.equals(id)) return s;
        }
        throw fail("课节不存在");
    }

    /** Saves the position (seconds); within 5 s of the end the section is finished, and stays so. */
    private Object saveProgress(Req r) {
        Store.User u = user(r);
        Store.Course c = course(r);
        Store.Section s = section(c, r.s("sectionId"));
        if (!Store.valid(db.purchase(u.loginName, c.id))) throw fail("未购买该课程");
        Store.Progress p = db.progress.computeIfAbsent(u.loginName + "|" + c.id + "|" + s.id, k -> new Store.Progress());
        p.studyTime = r.i("progress");
        p.startTime = r.s("startTime");
        if (!"已学完".equals(p.studyStatus)) p.studyStatus = p.studyTime + 5 >= s.duration ? "已学完" : "学习中";
        return null;
    }

    /** The video and face-check positions; a section that is not free needs a live purchase (user from user_id). */
    private Object sectionInfo(Req r) {
        Store.Course c = course(r);
        Store.Section s = section(c, r.s("sectionId"));
        Store.User u = userById(r);
        Store.Purchase p = u == null ? null : db.purchase(u.loginName, c.id);
        if (!s.free && p == null) throw fail("请先购买课程");
        if (!s.free && !Store.valid(p)) throw new Fail(2, "课程已过期");
        return obj("videoUrl", abs(video(s)), "timeList", s.timeList);
    }
}
