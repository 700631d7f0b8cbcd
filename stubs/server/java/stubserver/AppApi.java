package stubserver;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.UUID;

/** api/app: device tokens (syncConfig), image codes and SMS codes. */
final class AppApi extends Group {
    AppApi(StubServer srv) {
        super(srv);
        on("syncConfig", this::syncConfig);
        on("imageCode", this::imageCode);
        on("smsCode", this::smsCode);
    }

    /**
     * A fresh device token replaces the one sent (lifetime in seconds). The old token's sign-in
     * carries over when it is the loginName sent, even after expiry; an unknown token is signed out.
     */
    private Object syncConfig(Req r) {
        Store.Token old = db.tokens.remove(r.s("token")), t = new Store.Token();
        t.id = UUID.randomUUID().toString().replace("-", "");
        t.savetime = System.currentTimeMillis();
        t.expires = db.config.tokenSeconds;
        if (old != null && !r.s("loginName").isEmpty() && r.s("loginName").equals(old.login)) t.login = old.login;
        db.tokens.put(t.id, t);
        JsonObject o = Store.GSON.toJsonTree(db.config).getAsJsonObject();
        o.remove("tokenSeconds");
        o.add("token", obj("id", t.id, "savetime", t.savetime, "expires", t.expires));
        return o;
    }

    /** A new 4-digit code for (type, loginName): a Base64 PNG with the token text put in its middle. */
    private Object imageCode(Req r) {
        String code = db.code(4);
        db.issue("img|" + r.s("type") + "|" + r.need("loginName", "手机号"), code);
        String png = Base64.getEncoder().encodeToString(Images.code(code));
        return obj("code", png.substring(0, png.length() / 2) + r.s("token") + png.substring(png.length() / 2));
    }

    /** Checks the image code of (type, loginName) (type "mobile": none, a number no user has), then "sends" a 6-digit SMS code: data is the code (SMS stand-in). */
    private Object smsCode(Req r) {
        String login = r.need("loginName", "手机号"), type = r.s("type");
        if (type.equals("mobile")) {
            // a mobile change needs no image code: the SMS code to the new number proves it, and no one may use that number yet
            if (db.users.stream().anyMatch(u -> login.equals(u.mobile))) throw fail("该手机号已被使用");
        } else if (!db.take("img|" + type + "|" + login, r.need("imageCode", "图形验证码"))) throw fail("图形验证码错误或已失效");
        if (type.equals("register") && db.user(login) != null) throw fail("该手机号已注册");
        String code = db.code(6);
        db.issue("sms|" + type + "|" + login, code);
        return code;
    }
}
