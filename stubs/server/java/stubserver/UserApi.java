package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;

/** api/user: accounts, sessions (signing in binds the device token to the user), profile, my courses. */
final class UserApi extends Group {
    UserApi(StubServer srv) {
        super(srv);
        on("signIn", this::signIn);
        on("signUp", this::signUp);
        on("updatePassword", this::updatePassword);
        on("updateNickName", r -> change(r, u -> u.nickName = r.need("nickName", "昵称")));
        on("updateSignature", r -> change(r, u -> u.signature = r.s("signature")));
        on("updateSex", r -> change(r, u -> u.sex = sex(r.s("sex"))));
        on("updatePlatform", r -> change(r, u -> u.activePlatform = platform(u, r.s("platformId"))));
        on("updateAvatar", this::updateAvatar);
        on("updateCourseTag", r -> change(r, u -> u.categories = tags(r.s("categoryIds"))));
        on("myCourse", this::myCourse);
        on("info", this::info);
    }

    /** UserInfoModel: the stored user without its password. */
    private JsonObject model(Store.User u) {
        JsonObject o = Store.GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("categories");
        o.add("avatar", Store.GSON.toJsonTree(abs(u.avatar)));
        return o;
    }

    /** Binds the request's live device token to the user: that is the user's session. */
    private void bind(Req r, Store.User u) {
        Store.Token t = db.token(r.s("token"));
        if (t != null) t.login = u.loginName;
    }

    private Object signIn(Req r) {
        Store.User u = db.user(r.need("loginName", "用户名"));
        if (u == null || !u.password.equals(r.need("password", "密码"))) throw fail("用户名或密码错误");
        bind(r, u);
        return model(u);
    }

    private Object signUp(Req r) {
        String login = r.need("loginName", "手机号"), password = r.need("password", "密码");
        if (!db.take("sms|register|" + login, r.need("snsCode", "短信验证码"))) throw fail("短信验证码错误或已失效");
        if (db.user(login) != null) throw fail("该手机号已注册");
        Store.User u = new Store.User();
        u.id = "u" + (db.users.size() + 1);
        u.loginName = u.mobile = login;
        u.password = password;
        u.nickName = r.s("nickName").isEmpty() ? login : r.s("nickName");
        db.users.add(u);
        bind(r, u);
        return model(u);
    }

    /** Ends the user's sessions on other devices; this one stays signed in. */
    private Object updatePassword(Req r) {
        Store.User u = user(r);
        if (!u.password.equals(r.s("oldPassword"))) throw fail("原密码错误");
        u.password = r.need("newPassword", "新密码");
        db.tokens.values().removeIf(t -> u.loginName.equals(t.login) && !t.id.equals(r.s("token")));
        return model(u);
    }

    private Object change(Req r, Consumer<Store.User> edit) {
        Store.User u = user(r);
        edit.accept(u);
        return model(u);
    }

    private static String sex(String sex) {
        if (!sex.equals("M") && !sex.equals("F")) throw fail("性别无效");
        return sex;
    }

    private static String platform(Store.User u, String id) {
        for (Map<String, String> p : u.platformIds) if (id.equals(p.get("platformId"))) return id;
        throw fail("没有该平台");
    }

    /** The course tags: the known category ids of a comma-separated list. */
    private List<String> tags(String ids) {
        List<String> tags = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (db.categories.stream().anyMatch(c -> id.equals(c.get("id"))) && !tags.contains(id)) tags.add(id);
        }
        return tags;
    }

    /** Multipart: the picture in part `avatar`, kept in this server's uploads. */
    private Object updateAvatar(Req r) {
        Store.User u = user(r);
        Map.Entry<String, byte[]> file = r.files.get("avatar");
        if (file == null || file.getValue().length == 0) throw fail("请选择头像图片");
        String name = u.id + "-" + System.currentTimeMillis() + (file.getKey().endsWith(".jpg") ? ".jpg" : ".png");
        try {
            Files.write(srv.uploads.resolve(name), file.getValue());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        u.avatar = "files/upload/" + name;
        return model(u);
    }

    /** The user's courses, latest purchase first. */
    private Object myCourse(Req r) {
        Store.User u = user(r);
        List<String> ids = new ArrayList<>();
        for (int i = db.purchases.size() - 1; i >= 0; i--) {
            Store.Purchase p = db.purchases.get(i);
            if (p.login.equals(u.loginName) && !ids.contains(p.courseId)) ids.add(p.courseId);
        }
        List<JsonObject> list = new ArrayList<>();
        for (String id : page(ids, r)) list.add(CourseApi.entity(this, db.course(id)));
        return list;
    }

    /** The Mine page: status 2 unless the device token is live and signed in as this user. */
    private Object info(Req r) {
        Store.Token t = db.token(r.s("token"));
        Store.User u = db.user(r.s("loginName"));
        if (t == null || u == null || !u.loginName.equals(t.login)) throw new Fail(2, "登录已失效，请重新登录");
        return obj("userInfo", model(u), "count", obj("message", MessageApi.unread(db, u.loginName, null)));
    }
}
