package stubserver;

import com.google.gson.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * The server's state: every top-level key of data/users.json, courses.json and content.json fills
 * the field of that name; after the start it changes in memory only. Dates are "yyyy-MM-dd HH:mm:ss"
 * strings, which compare in time order as text.
 */
final class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class User {
        String id, loginName, password, nickName, avatar, signature, mobile, sex, activePlatform, realName = "", idCard = "", title;
        /** the recorded face (api/user/face) */
        String face;
        boolean isInternal, updateTitle;
        int isGatherFace;
        List<Map<String, String>> accountList = new ArrayList<>();
        List<Map<String, String>> platformIds = new ArrayList<>();
        /** the course categories the user chose (category ads follow them) */
        List<String> categories = new ArrayList<>();
    }

    static final class Token { String id, login; long savetime, expires; }

    static final class Code { String code; long until; }

    static final class Course {
        String id, name, categoryId, teacher, type, outline, preview, image, description, orgName = "财会学院";
        int plays, testHours, validDays = 365;
        double price, originalPrice;
        /** the home modules (more_module_data) that list the course */
        List<String> modules = new ArrayList<>();
        /** the courses a "package" holds */
        List<String> courses = new ArrayList<>();
        transient List<Chapter> chapters = new ArrayList<>();
    }

    static final class Chapter { String id, name; List<Section> sections = new ArrayList<>(); }

    static final class Section { String id, name; int duration; boolean free; List<Integer> timeList = new ArrayList<>(); }

    static final class Purchase { String id, login, courseId, time, expires; }

    static final class Progress { double studyTime; String studyStatus, startTime; }

    static final class Topic { String id, title, content, login, author, createTime, courseId; int votes; }

    static final class Comment { String id, type, targetId, login, nickName, content, createTime; }

    static final class Ad { String id, kind, type, title, businessData, location, imageUrl, categoryId; int clicks; }

    static final class MessageType { String type, title, showTitle; }

    /** to: a loginName or "*" (everyone) */
    static final class Message { String messageId, type, title, content, createTime, to; }

    static final class Record { String page, event; long duration; }

    static final class Paper { String id, name, start, end; int count, duration; }

    static final class Config {
        long tokenSeconds = 7200;
        boolean enableRegister = true, enableVerifyFace, enableLoginVerifyFace;
    }

    Config config = new Config();
    List<User> users = new ArrayList<>();
    List<Map<String, String>> categories = new ArrayList<>();
    /** titles a user can choose: {"id", "name"} */
    List<Map<String, String>> titles = new ArrayList<>();
    /** chapter lists that courses name in "outline" */
    Map<String, List<Chapter>> outlines = new HashMap<>();
    List<Course> courses = new ArrayList<>();
    List<Purchase> purchases = new ArrayList<>();
    List<Topic> topics = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Ad> ads = new ArrayList<>();
    List<MessageType> messageTypes = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Paper> papers = new ArrayList<>();
    /** "loginName|type|targetId" */
    Set<String> votes = new HashSet<>();
    /** "loginName|messageId" */
    Set<String> reads = new HashSet<>();
    /** loginName -> ["course:c1", "topic:t1"] */
    Map<String, List<String>> favors = new HashMap<>();
    /** "loginName|paperId" -> PaperStatus name */
    Map<String, String> exams = new HashMap<>();
    /** "loginName|courseId|sectionId" */
    Map<String, Progress> progress = new HashMap<>();
    /** data/home.json as text */
    transient String home;
    final transient Map<String, Token> tokens = new HashMap<>();
    /** "img|type|loginName" or "sms|type|loginName" */
    final transient Map<String, Code> codes = new HashMap<>();
    /** api/common/analytics records */
    final transient List<Record> analytics = new java.util.Vector<>();
    final transient Random random = new Random();

    static Store load(Path dir) throws IOException {
        JsonObject all = new JsonObject();
        for (String name : new String[]{"users.json", "courses.json", "content.json"}) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject().entrySet()) {
                all.add(e.getKey(), e.getValue());
            }
        }
        Store db = GSON.fromJson(all, Store.class);
        db.home = Files.readString(dir.resolve("home.json"));
        // Each course gets its own copy of its outline: ids "<course>-<chapter>" and "<course>-<chapter>-<section>".
        for (Course c : db.courses) {
            if (c.image == null) c.image = "files/img/" + c.id + ".png";
            for (Chapter o : db.outlines.getOrDefault(c.outline, List.of())) {
                Chapter ch = GSON.fromJson(GSON.toJson(o), Chapter.class);
                ch.id = c.id + "-" + (c.chapters.size() + 1);
                for (int j = 0; j < ch.sections.size(); j++) ch.sections.get(j).id = ch.id + "-" + (j + 1);
                c.chapters.add(ch);
            }
        }
        return db;
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    String code(int digits) {
        return String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
    }

    /** Keeps [code] under [key] for five minutes. */
    void issue(String key, String code) {
        Code c = new Code();
        c.code = code;
        c.until = System.currentTimeMillis() + 5 * 60_000;
        codes.put(key, c);
    }

    /** Whether [given] is the live code under [key]; a right code is used up. */
    boolean take(String key, String given) {
        Code c = codes.get(key);
        if (c == null || c.until < System.currentTimeMillis() || !c.code.equals(given)) return false;
        codes.remove(key);
        return true;
    }

    /** The token of this id if it has not expired. */
    Token token(String id) {
        Token t = tokens.get(id);
        return t != null && System.currentTimeMillis() < t.savetime + t.expires * 1000 ? t : null;
    }

    User user(String loginName) {
        return users.stream().filter(u -> u.loginName.equals(loginName)).findFirst().orElse(null);
    }

    Course course(String id) {
        return courses.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    Topic topic(String id) {
        return topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    /** The user's purchase that covers [courseId] (itself or a package holding it) and lasts longest; null if none. */
    Purchase purchase(String login, String courseId) {
        Purchase best = null;
        for (Purchase p : purchases) {
            Course c = course(p.courseId);
            boolean covers = p.courseId.equals(courseId) || c != null && c.courses.contains(courseId);
            if (p.login.equals(login) && covers && (best == null || p.expires.compareTo(best.expires) > 0)) best = p;
        }
        return best;
    }

    static boolean valid(Purchase p) {
        return p != null && p.expires.compareTo(now()) > 0;
    }

    boolean favor(String login, String type, String id) {
        return favors.getOrDefault(login, List.of()).contains(type + ":" + id);
    }
}
