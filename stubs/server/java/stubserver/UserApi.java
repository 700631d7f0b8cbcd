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
        on("realNameAuth", this::realNameAuth);
        on("face", this::face);
        on("updateMobile", this::updateMobile);
        on("switchAccount", this::switchAccount);
        on("titles", r -> db.titles);
        on("updateTitle", this::updateTitle);
        on("favorCourse", this::favorCourse);
        on("deleteFavorCourse", this::deleteFavorCourse);
        on("myComment", this::myComment);
    }

    /** UserInfoModel: the stored user without its password. */
    private JsonObject model(Store.User u) {
        JsonObject o = Store.GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("categories");
        o.remove("face");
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

    /** Checks name and ID card (18 characters, GB 11643 check digit) of the user of user_id and stores them. */
    private Object realNameAuth(Req r) {
        Store.User u = userById(r);
        if (u == null) throw fail("用户不存在，请先登录");
        String name = r.need("realName", "姓名"), id = r.need("idCard", "身份证号").toUpperCase();
        if (!id.matches("\\d{17}[\\dX]")) throw fail("身份证号格式错误");
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        if (id.charAt(17) != "10X98765432".charAt(sum % 11)) throw fail("身份证号校验失败");
        u.realName = name;
        u.idCard = id;
        return null;
    }

    /** gather "true" records the face of the user of user_id; otherwise compares it with the recorded one. */
    private Object face(Req r) {
        Store.User u = userById(r);
        if (u == null) throw fail("用户不存在，请先登录");
        String face = r.need("face", "人脸");
        if (r.s("gather").equals("true")) {
            u.face = face;
            u.isGatherFace = 1;
        } else if (u.isGatherFace != 1 || !face.equals(u.face)) {
            throw fail("人脸比对失败");
        }
        return null;
    }

    /** The new mobile needs the SMS code sent to it (type "mobile"). */
    private Object updateMobile(Req r) {
        Store.User u = user(r);
        String mobile = r.need("mobile", "手机号");
        if (!db.take("sms|mobile|" + mobile, r.need("snsCode", "短信验证码"))) throw fail("短信验证码错误或已失效");
        u.mobile = mobile;
        return model(u);
    }

    /** One of the user's accountList accounts becomes this device's user. */
    private Object switchAccount(Req r) {
        Store.User u = user(r), to = db.user(r.s("account"));
        if (to == null || u.accountList.stream().noneMatch(a -> to.loginName.equals(a.get("loginName")))) throw fail("没有该账号");
        bind(r, to);
        return model(to);
    }

    private Object updateTitle(Req r) {
        Store.User u = user(r);
        if (db.titles.stream().noneMatch(t -> t.get("id").equals(r.s("titleId")))) throw fail("请选择职称");
        u.title = r.s("titleId");
        u.updateTitle = true;
        return model(u);
    }

    private Object favorCourse(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (String f : db.favors.getOrDefault(user(r).loginName, List.of())) {
            if (f.startsWith("course:") && db.course(f.substring(7)) != null) list.add(CourseApi.entity(this, db.course(f.substring(7))));
        }
        return list;
    }

    private Object deleteFavorCourse(Req r) {
        if (!db.favors.getOrDefault(user(r).loginName, new ArrayList<>()).remove("course:" + r.s("courseId"))) throw fail("未收藏该课程");
        return null;
    }

    /** CommentModel rows: the comment and the title of its course or topic, newest first. */
    private Object myComment(Req r) {
        Store.User u = user(r);
        List<JsonObject> list = new ArrayList<>();
        for (Store.Comment c : db.comments) {
            if (!c.login.equals(u.loginName)) continue;
            Store.Topic t = c.type.equals("topic") ? db.topic(c.targetId) : null;
            Store.Course k = c.type.equals("course") ? db.course(c.targetId) : null;
            list.add(obj("id", c.id, "content", c.content, "targetTitle", t != null ? t.title : k != null ? k.name : null, "createTime", c.createTime));
        }
        list.sort((a, b) -> b.get("createTime").getAsString().compareTo(a.get("createTime").getAsString()));
        return list;
    }
}
