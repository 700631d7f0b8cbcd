package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * One API group (api/<group>/...). A subclass registers each method with on("name", this::name);
 * a method returns the reply's `data` or throws Fail(status, message).
 */
abstract class Group {
    final StubServer srv;
    final Store db;
    private final Map<String, Function<Req, Object>> methods = new HashMap<>();

    Group(StubServer srv) {
        this.srv = srv;
        this.db = srv.db;
    }

    final void on(String name, Function<Req, Object> method) {
        methods.put(name, method);
    }

    final Object call(String name, Req r) {
        Function<Req, Object> m = methods.get(name);
        if (m == null) throw new Fail(404, "unknown endpoint " + name);
        return m.apply(r);
    }

    /** The envelope of a success. */
    static JsonObject ok(Object data) {
        return obj("status", 1, "message", "ok", "data", data);
    }

    /** The envelope of a failure: status 2 = the login is no longer valid / the course has expired. */
    static JsonObject failure(int status, String message) {
        return obj("status", status, "message", message);
    }

    /** A JSON object from name, value pairs (null values are left out when written). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], Store.GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Thrown by a method to answer failure(status, message). */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    static Fail fail(String message) {
        return new Fail(3, message);
    }

    /** An absolute URL for a path kept relative to the server ("files/img/c1.png"). */
    String abs(String path) {
        return path == null || path.startsWith("http") ? path : srv.url() + path;
    }

    /** The user named by the request's loginName. */
    Store.User user(Req r) {
        Store.User u = db.user(r.s("loginName"));
        if (u == null) throw fail("用户不存在，请先登录");
        return u;
    }

    /** The user of the default argument user_id (for endpoints without a loginName), or null. */
    Store.User userById(Req r) {
        for (Store.User u : db.users) if (u.id.equals(r.s("user_id"))) return u;
        return null;
    }

    /** 10 items from the request's pageOffset (the index of the first item). */
    static <T> java.util.List<T> page(java.util.List<T> all, Req r) {
        int from = Math.min(all.size(), Math.max(0, r.i("pageOffset")));
        return all.subList(from, Math.min(all.size(), from + 10));
    }
}
