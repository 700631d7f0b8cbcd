package stubserver;

import com.google.gson.JsonArray;

/** api/home: global search and the home-page document. */
final class HomeApi extends Group {
    HomeApi(StubServer srv) {
        super(srv);
        on("doGlobalSearch", this::doGlobalSearch);
        on("tangramData", r -> homeJson());
    }

    /** {"course": [SearchEntity], "topic": [SearchEntity]}, up to 20 each; a blank word finds nothing. */
    private Object doGlobalSearch(Req r) {
        String word = r.s("word").toLowerCase();
        JsonArray courses = new JsonArray(), topics = new JsonArray();
        for (Store.Course c : db.courses) {
            if (!word.isEmpty() && courses.size() < 20 && CourseApi.matches(c, word)) {
                courses.add(obj("typeTitle", "课程", "title", c.name, "id", c.id, "image", abs(c.image)));
            }
        }
        for (Store.Topic t : db.topics) {
            if (!word.isEmpty() && topics.size() < 20 && (t.title + t.content).toLowerCase().contains(word)) {
                topics.add(obj("typeTitle", "话题", "title", t.title, "id", t.id));
            }
        }
        return obj("course", courses, "topic", topics);
    }

    /**
     * The home-page document (format: notes/tangram-format.md), sent as a JSON string. Kept apart on
     * purpose: for now it is data/home.json with "{{url}}" replaced by this server's address.
     */
    String homeJson() {
        return db.home.replace("{{url}}", srv.url());
    }
}
