package stubserver;

/** api/comment: comments on a course or a topic. */
final class CommentApi extends Group {
    CommentApi(StubServer srv) {
        super(srv);
        on("add", this::add);
        on("list", this::list);
    }

    /** [CommentModel] on targetId of type, newest first; id = the comment's place in the store. */
    private Object list(Req r) {
        java.util.List<Integer> found = new java.util.ArrayList<>();
        for (int i = 0; i < db.comments.size(); i++) {
            Store.Comment c = db.comments.get(i);
            if (c.type.equals(r.s("type")) && c.targetId.equals(r.s("targetId"))) found.add(0, i);
        }
        found.sort((a, b) -> db.comments.get(b).createTime.compareTo(db.comments.get(a).createTime));
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (int i : found) {
            Store.Comment c = db.comments.get(i);
            list.add(obj("id", String.valueOf(i + 1), "content", c.content, "nickName", c.nickName, "createTime", c.createTime));
        }
        return list;
    }

    private Object add(Req r) {
        Store.User u = user(r);
        String type = r.s("type"), id = r.s("targetId");
        String content = r.need("content", "评论内容");
        if (type.equals("course") ? db.course(id) == null : !type.equals("topic") || db.topic(id) == null) throw fail("评论对象不存在");
        Store.Comment c = new Store.Comment();
        c.type = type;
        c.targetId = id;
        c.login = u.loginName;
        c.nickName = r.s("nickName").isEmpty() ? u.nickName : r.s("nickName");
        c.content = content;
        c.createTime = Store.now();
        db.comments.add(c);
        return null;
    }
}
