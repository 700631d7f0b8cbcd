package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** api/message: categories with unread counts, lists, details, read state per user. */
final class MessageApi extends Group {
    MessageApi(StubServer srv) {
        super(srv);
        on("category", this::category);
        on("list", this::list);
        on("info", r -> model(find(r, r.s("id")), r.s("loginName")));
        on("read", this::read);
    }

    /** The messages [login] may see ("to" "*" = everyone) of [type] (null = all), newest first. */
    static List<Store.Message> visible(Store db, String login, String type) {
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : db.messages) {
            if ((m.to.equals("*") || m.to.equals(login)) && (type == null || type.equals(m.type))) list.add(m);
        }
        list.sort((a, b) -> b.createTime.compareTo(a.createTime));
        return list;
    }

    static int unread(Store db, String login, String type) {
        return (int) visible(db, login, type).stream().filter(m -> !db.reads.contains(login + "|" + m.messageId)).count();
    }

    private Object category(Req r) {
        String login = r.s("loginName");
        JsonArray list = new JsonArray();
        for (Store.MessageType t : db.messageTypes) {
            List<Store.Message> ms = visible(db, login, t.type);
            list.add(obj("title", t.title, "showTitle", t.showTitle, "content", ms.isEmpty() ? "暂无消息" : ms.get(0).title,
                "newCount", unread(db, login, t.type), "type", t.type));
        }
        return list;
    }

    private JsonObject model(Store.Message m, String login) {
        return obj("messageId", m.messageId, "title", m.title, "content", m.content, "createTime", m.createTime,
            "isRead", db.reads.contains(login + "|" + m.messageId));
    }

    private Object list(Req r) {
        JsonArray list = new JsonArray();
        for (Store.Message m : visible(db, r.s("loginName"), r.s("type"))) list.add(model(m, r.s("loginName")));
        return list;
    }

    private Store.Message find(Req r, String id) {
        for (Store.Message m : visible(db, r.s("loginName"), null)) if (m.messageId.equals(id)) return m;
        throw fail("消息不存在");
    }

    /** Marks the message read; data: the user's unread count left of its type. */
    private Object read(Req r) {
        Store.User u = user(r);
        Store.Message m = find(r, r.s("messageId"));
        db.reads.add(u.loginName + "|" + m.messageId);
        return unread(db, u.loginName, m.type);
    }
}
