package stubserver;

import com.google.gson.JsonArray;

/** api/ad: full-screen ads, the ads of the user's categories, tap counts. */
final class AdApi extends Group {
    AdApi(StubServer srv) {
        super(srv);
        on("getAds", r -> ads("fullscreen", null));
        on("categoryAd", r -> ads("category", db.user(r.s("loginName"))));
        on("count", this::count);
    }

    /** [AdModel] of one kind; for a user who chose categories, only the ads of those. */
    private JsonArray ads(String kind, Store.User u) {
        JsonArray list = new JsonArray();
        for (Store.Ad a : db.ads) {
            if (!a.kind.equals(kind) || u != null && !u.categories.isEmpty() && !u.categories.contains(a.categoryId)) continue;
            list.add(obj("id", a.id, "type", a.type, "title", a.title, "businessData", a.businessData.replace("{{url}}", srv.url()),
                "location", a.location, "imageUrl", abs(a.imageUrl)));
        }
        return list;
    }

    /** data: the ad's tap count after this tap */
    private Object count(Req r) {
        for (Store.Ad a : db.ads) if (a.id.equals(r.s("adsId"))) return ++a.clicks;
        throw fail("广告不存在");
    }
}
