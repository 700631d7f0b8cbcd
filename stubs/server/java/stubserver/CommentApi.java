/*
 * Comments live in db.comments, shared with the rest of Store. add checks the signed-in user and
 * that the target exists, then appends a comment. list filters by type and target and returns
 * newest first. delete removes a comment only for its author.
 */
package stubserver;

/** api/comment: comments on a course or a topic. */
final class CommentApi extends Group {
    CommentApi(StubServer srv) {
        super(srv);
        on("add", this::add);
        on("list", this::list);
        on("delete", this::delete);
    }

    /** [CommentModel] on targetId of type, newest first. */
    private Object list(Req r) {
        java.util.List<Store.Comment> found = new java.util.ArrayList<>();
        // Prepending puts later-added comments first. The stable sort that follows keeps that
        // order among comments with equal createTime.
        for (Store.Comment c : db.comments) if (c.type.equals(r.s("type")) && c.targetId.equals(r.s("targetId"))) found.add(0, c);
        found.sort((a, b) -> b.createTime.compareTo(a.createTime));
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Store.Comment c : found) list.add(obj("id", c.id, "content", c.content, "nickName", c.nickName, "createTime", c.createTime));
        return list;
    }

    private Object add(Req r) {
        Store.User u = user(r);
        String type = r.s("type"), id = r.s("targetId");
        String content = r.need("content", "评论内容");
        // For "course" the course must exist. Any other type must be "topic" with an existing
        // topic; for example, "video" always fails.
        if (type.equals("course") ? db.course(id) == null : !type.equals("topic") || db.topic(id) == null) throw fail("评论对象不存在");
        Store.Comment c = new Store.Comment();
        c.id = "cm" + java.util.UUID.randomUUID().toString().substring(0, 8);
        c.type = type;
        c.targetId = id;
        c.login = u.loginName;
        c.nickName = r.s("nickName").isEmpty() ? u.nickName : r.s("nickName");
        c.content = content;
        c.createTime = Store.now();
        db.comments.add(c);
        return null;
    }

    /** Only the user's own comment goes. */
    private Object delete(Req r) {
        Store.User u = user(r);
        String id = r.s("commentId");
        // An unknown id and someone else's comment both give the same failure.
        if (!db.comments.removeIf(c -> id.equals(c.id) && c.login.equals(u.loginName))) throw fail("评论不存在");
        return null;
    }
}
