package stubserver;

/** api/comment: comments on a course or a topic. */
final class CommentApi extends Group {
    CommentApi(StubServer srv) {
        super(srv);
        on("add", this::add);
        on("delete", this::delete);
    }

    private Object add(Req r) {
        Store.User u = user(r);
        String type = r.s("type"), id = r.s("targetId");
        String content = r.need("content", "评论内容");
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
        if (!db.comments.removeIf(c -> id.equals(c.id) && c.login.equals(u.loginName))) throw fail("评论不存在");
        return null;
    }
}
