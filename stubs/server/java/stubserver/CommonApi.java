package stubserver;

/** api/common: votes (one per user and target), analytics records. */
final class CommonApi extends Group {
    CommonApi(StubServer srv) {
        super(srv);
        on("addVote", this::addVote);
        on("analytics", this::analytics);
    }

    /** data: the topic's new vote count */
    private Object addVote(Req r) {
        Store.User u = user(r);
        Store.Topic t = db.topic(r.s("targetId"));
        if (!r.s("type").equals("topic") || t == null) throw fail("点赞对象不存在");
        if (!db.votes.add(u.loginName + "|topic|" + t.id)) throw fail("您已经赞过了");
        return ++t.votes;
    }

    /** One record: the time on a page (no event) or an event on a page; data: null */
    private Object analytics(Req r) {
        Store.Record a = new Store.Record();
        a.page = r.need("page", "page");
        a.event = r.s("event").isEmpty() ? null : r.s("event");
        a.duration = r.i("duration");
        db.analytics.add(a);
        return null;
    }
}
