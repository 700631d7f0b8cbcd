package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's backend replacement, on loopback: POST /api/<group>/<method> answers one JSON envelope,
 * GET / and /h5/... serve the H5 pages, GET /files/... uploads, data files and pictures.
 * Each instance loads its own copy of stubs/server/data, so instances are independent.
 */
public class StubServer {
    final Path home, uploads;
    final Store db;
    private final HttpServer http;
    private final H5 h5;
    private final Map<String, Group> groups = new HashMap<>();

    private StubServer(int port) throws IOException {
        home = findHome();
        uploads = Files.createTempDirectory("stubserver");
        db = Store.load(home.resolve("data"));
        h5 = new H5(this);
        // Every API group, under its URL name.
        groups.put("user", new UserApi(this));
        groups.put("app", new AppApi(this));
        groups.put("ad", new AdApi(this));
        groups.put("course", new CourseApi(this));
        groups.put("home", new HomeApi(this));
        groups.put("comment", new CommentApi(this));
        groups.put("common", new CommonApi(this));
        groups.put("message", new MessageApi(this));
        groups.put("questionbank", new QuestionBankApi(this));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on [port] (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** e.g. "http://127.0.0.1:8360/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        for (File f : uploads.toFile().listFiles()) f.delete();
        uploads.toFile().delete();
    }

    /** The image code last issued for (type, loginName), as its picture shows it; null if none. */
    public String imageCode(String type, String loginName) {
        Store.Code c = db.codes.get("img|" + type + "|" + loginName);
        return c == null ? null : c.code;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stub server: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8360).url());
    }

    /** stubs/server in the working folder or one of its parents (or -Dstubserver.home). */
    private static Path findHome() {
        String set = System.getProperty("stubserver.home");
        if (set != null) return Paths.get(set);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/server/data"))) return p.resolve("stubs/server");
        }
        throw new IllegalStateException("stubs/server/data not found");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = Req.parse(ex);
            if (path.contains("..")) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (path.startsWith("/api/")) {
                String[] part = path.substring(5).split("/");
                Object reply;
                try {
                    Group g = part.length == 2 ? groups.get(part[0]) : null;
                    if (g == null) throw new Group.Fail(404, "unknown endpoint " + path);
                    reply = Group.ok(g.call(part[1], r));
                } catch (Group.Fail f) {
                    reply = Group.failure(f.status, f.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                // files/upload/... from this instance's uploads, others from data/files; a missing PNG is drawn.
                String name = path.substring(7);
                Path f = name.startsWith("upload/") ? uploads.resolve(name.substring(7)) : home.resolve("data/files").resolve(name);
                if (Files.isRegularFile(f)) send(ex, 200, type(name), Files.readAllBytes(f));
                else if (name.endsWith(".png")) send(ex, 200, "image/png", Images.picture(name));
                else send(ex, 404, "text/plain", new byte[0]);
            } else {
                h5.page(ex, path, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String type(String name) {
        return name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
            : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
