package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** One request's fields: query parameters plus a form-encoded or multipart/form-data body. */
final class Req {
    private static final Pattern NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    final Map<String, String> fields = new HashMap<>();
    /** multipart file parts: part name -> file name and bytes */
    final Map<String, Map.Entry<String, byte[]>> files = new HashMap<>();

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // Each part: "\r\n" headers "\r\n\r\n" content "\r\n", between "--<boundary>" lines.
            for (String part : body.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9).replace("\"", "")))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(part), file = FILE.matcher(part);
                if (head < 0 || !name.find() || name.start() > head) continue;
                byte[] content = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (file.find() && file.start() < head) r.files.put(name.group(1), Map.entry(file.group(1), content));
                else r.fields.put(name.group(1), new String(content, UTF_8));
            }
        } else {
            r.form(new String(body.getBytes(ISO_8859_1), UTF_8));
        }
        return r;
    }

    private void form(String text) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    /** The field's value, "" when absent. */
    String s(String name) {
        return fields.getOrDefault(name, "").trim();
    }

    /** The field's value; a failure (status 3, "<label>不能为空") when blank. */
    String need(String name, String label) {
        if (s(name).isEmpty()) throw new Group.Fail(3, label + "不能为空");
        return s(name);
    }

    int i(String name) {
        try {
            return Integer.parseInt(s(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
