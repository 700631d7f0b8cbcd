package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * H5 pages: "/" is h5/index.html, /h5/<path> is h5/<path>. "{{name}}" marks in the topic detail,
 * topic list and orders pages are filled from the state, for the query's login_name.
 */
final class H5 {
    private final StubServer srv;
    private final Store db;

    H5(StubServer srv) {
        this.srv = srv;
        this.db = srv.db;
    }

    void page(HttpExchange ex, String path, Req r) throws IOException {
        String file = path.equals("/") ? "index.html" : path.startsWith("/h5/") ? path.substring(4) : "";
        Path f = srv.home.resolve("h5").resolve(file);
        if (file.isEmpty() || !Files.isRegularFile(f)) {
            StubServer.send(ex, 404, "text/html; charset=utf-8", "<h3>页面不存在</h3>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = Files.readString(f), login = r.s("login_name");
        Map<String, String> v = new HashMap<>();
        StringBuilder b = new StringBuilder();
        if (file.equals("app/corner/detail.html")) {
            Store.Topic t = db.topic(r.s("topic_id"));
            Store.Course c = t == null || t.courseId == null ? null : db.course(t.courseId);
            v.put("id", t == null ? "" : esc(t.id));
            v.put("title", t == null ? "话题不存在" : esc(t.title));
            v.put("info", t == null ? "" : esc(t.author + " · " + t.createTime + " · " + t.votes + "赞"));
            v.put("content", t == null ? "" : esc(t.content));
            v.put("votes", t == null ? "0" : String.valueOf(t.votes));
            v.put("voted", String.valueOf(t != null && db.votes.contains(login + "|topic|" + t.id)));
            v.put("favor", String.valueOf(t != null && db.favor(login, "topic", t.id)));
            v.put("course", c == null ? "" : "<a href=\"detail.html?target=course_info&course_id=" + esc(c.id) + "\">相关课程：" + esc(c.name) + "</a>");
            for (Store.Comment m : db.comments) {
                if (t != null && m.type.equals("topic") && m.targetId.equals(t.id)) {
                    b.append("<li><b>").append(esc(m.nickName)).append("</b> ").append(esc(m.createTime)).append("<p>").append(esc(m.content)).append("</p></li>");
                }
            }
        } else if (file.equals("app/corner/list.html")) {
            // type "favor": the user's favourite topics; "mine": the user's own topics; else all topics.
            String type = r.s("type");
            List<String> favors = db.favors.getOrDefault(login, List.of());
            for (Store.Topic t : db.topics) {
                if (type.equals("favor") && !favors.contains("topic:" + t.id) || type.equals("mine") && !login.equals(t.login)) continue;
                long comments = db.comments.stream().filter(m -> m.type.equals("topic") && m.targetId.equals(t.id)).count();
                b.append("<li><a href=\"detail.html?target=topic_info&topic_id=").append(esc(t.id)).append("\">").append(esc(t.title))
                    .append("</a><p>").append(esc(t.author)).append(" · ").append(t.votes).append("赞 · ").append(comments)
                    .append("评论 <button onclick=\"android.showCommentView('").append(esc(t.id)).append("')\">评论</button></p></li>");
            }
            v.put("title", type.equals("favor") ? "我的收藏" : type.equals("mine") ? "我的帖子" : "话题");
        } else if (file.equals("app/orders.html")) {
            for (Store.Purchase p : db.purchases) {
                Store.Course c = db.course(p.courseId);
                if (p.login.equals(login)) b.append("<li>").append(esc(c.name + " ¥" + c.price + " " + p.time + (Store.valid(p) ? " 有效期至 " + p.expires : " 已过期"))).append("</li>");
            }
        }
        v.put("items", b.length() == 0 ? "<li>暂无内容</li>" : b.toString());
        for (Map.Entry<String, String> e : v.entrySet()) html = html.replace("{{" + e.getKey() + "}}", e.getValue());
        StubServer.send(ex, 200, StubServer.type(file), html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
