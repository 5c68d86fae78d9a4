/*
 * Stand-in for the app's HTTPS hosts (part of the stand-in server, not of the app): uploads and
 * downloads of photos, voice messages and avatars (the loader scripts of core/ServiceSettings),
 * sticker, topic-design and announcement pictures (plain placeholders), sm.php feedback, the logs
 * upload (port 3000), the referrer stat and the pages the app opens in a browser.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

class WebServer {
    static final String FILES_URL = "https://service.example/files/";

    private final StandInServer owner;
    private final SSLContext tls;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger fileCounter = new AtomicInteger();
    /** What came in: feedback forms, log bundles, referrers. */
    final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    final List<String> referrers = Collections.synchronizedList(new ArrayList<>());

    WebServer(StandInServer owner, SSLContext tls) {
        this.owner = owner;
        this.tls = tls;
    }

    void start() throws IOException {
        for (int port : new int[]{443, 3000}) {
            HttpsServer s = HttpsServer.create();
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(s);
            s.bind(new InetSocketAddress(StandInServer.HOST, port), 0);
        }
        HttpServer plain = HttpServer.create();
        servers.add(plain);
        plain.bind(new InetSocketAddress(StandInServer.HOST, 80), 0);
        for (HttpServer s : servers) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            StandInServer.log("HTTP%s server listening on %s", s instanceof HttpsServer ? "S" : "",
                    s.getAddress());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        StandInServer.log("HTTP %s %s%s (%d bytes)", ex.getRequestMethod(), host, ex.getRequestURI(), body.length);
        try {
            String method = ex.getRequestMethod();
            Matcher m;
            if (method.equals("POST") && path.matches("/(avatar_loader|raw_loader\\d*)\\.php")) {
                Part file = null;
                for (Part p : multipart(ex, body)) {
                    if (file == null || (file.filename == null && p.filename != null)) {
                        file = p;
                    }
                }
                if (file == null || file.data.length == 0) {
                    reply(ex, 400, "text/plain", "no file");
                    return;
                }
                String name = fileCounter.incrementAndGet() + "-"
                        + (file.filename != null ? file.filename.replaceAll("[^A-Za-z0-9._-]", "_") : "upload");
                files.put(name, file.data);
                reply(ex, 200, "text/plain", FILES_URL + name);
            } else if (method.equals("GET") && (m = Pattern.compile("/files/(.+)").matcher(path)).matches()) {
                byte[] data = files.get(m.group(1));
                if (data == null) {
                    reply(ex, 404, "text/plain", "not found");
                } else {
                    reply(ex, 200, contentType(m.group(1)), data);
                }
            } else if (method.equals("POST") && path.equals("/sm.php")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (Part p : multipart(ex, body)) {
                    form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                }
                String text = form.get("text");
                if (text == null || text.trim().isEmpty()) {
                    reply(ex, 400, "text/plain", "empty text");
                    return;
                }
                feedback.add(form);
                StandInServer.log("Feedback stored: %s", form);
                reply(ex, 200, "text/plain", "OK");
            } else if (method.equals("POST") && path.equals("/logs")) {
                if (body.length == 0) {
                    reply(ex, 400, "text/plain", "empty bundle");
                    return;
                }
                logs.add("guid=" + query.get("guid") + " comment=" + query.get("comment") + " size=" + body.length);
                StandInServer.log("Log bundle stored: %s", logs.get(logs.size() - 1));
                reply(ex, 200, "text/plain", "OK");
            } else if (path.equals("/chvd_refstat.php")) {
                String referer = query.get("referer");
                if (referer == null || referer.isEmpty()) {
                    reply(ex, 400, "text/plain", "no referer");
                    return;
                }
                referrers.add(referer);
                reply(ex, 200, "text/plain", "OK");
            } else if ((m = Pattern.compile("/stickers/(\\d+)/(\\d+)\\.png").matcher(path)).matches()) {
                int[] size = owner.protocol().stickerSize(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                if (size == null) {
                    reply(ex, 404, "text/plain", "no such sticker");
                } else {
                    reply(ex, 200, "image/png", placeholder(path, size[0], size[1]));
                }
            } else if ((m = Pattern.compile("/new/assets/images/topic-(.+)-(left|right)\\.png").matcher(path)).matches()) {
                if (!owner.protocol().isDesign(m.group(1))) {
                    reply(ex, 404, "text/plain", "no such design");
                } else {
                    reply(ex, 200, "image/png", placeholder(m.group(1), 48, 48));
                }
            } else if ((m = Pattern.compile("/announcements-images/(.+)").matcher(path)).matches()) {
                if (!owner.protocol().isAnnouncementImage(m.group(1))) {
                    reply(ex, 404, "text/plain", "no such image");
                } else {
                    reply(ex, 200, "image/png", placeholder(m.group(1), 320, 160));
                }
            } else if (path.equals("/deleted")) {
                reply(ex, 200, "image/png", placeholder(path, 64, 64));
            } else if (path.matches("/restore|/ch2stat/test_srv/restore/?")) {
                reply(ex, 200, "text/html; charset=utf-8", restorePage(method.equals("POST") ? parseQuery(
                        new String(body, StandardCharsets.UTF_8)) : query));
            } else if (method.equals("GET") && path.matches("/stickers\\.php|/faq|/cp/?|/share/s\\.php")) {
                reply(ex, 200, "text/html; charset=utf-8", page(path, query));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            StandInServer.log("HTTP handler failed: %s", e);
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    void stop() {
        for (HttpServer s : servers) {
            try {
                s.stop(0);
            } catch (RuntimeException e) {
                // never bound
            }
        }
        servers.clear();
    }

    /** The pages the app opens in a browser: their subject and what they were asked. */
    private String page(String path, Map<String, String> query) {
        String title = path.contains("stickers") ? "Sticker packs"
                : path.contains("faq") ? "Rules and FAQ" : path.contains("cp") ? "Coins payment" : "Shared chat";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        if (path.contains("cp")) {
            sb.append("<p>Web payments are not available: nothing was charged.</p>");
        }
        for (Map.Entry<String, String> e : query.entrySet()) {
            sb.append("<p>").append(escape(e.getKey())).append(": ").append(escape(e.getValue())).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    /** Password restore: a code "sent by SMS" to the account's phone, then a new password. */
    private String restorePage(Map<String, String> form) {
        String phone = form.getOrDefault("phone", "");
        String code = form.get("code");
        String pass = form.get("pass");
        String note = "";
        boolean codeSent = false;
        if (code != null && pass != null) {
            note = owner.protocol().restorePassword(phone, code, pass);
            codeSent = note == null;
            note = note == null ? "Пароль изменён" : note;
        } else if (!phone.isEmpty()) {
            note = owner.protocol().restoreCode(phone);
            codeSent = note == null;
            note = codeSent ? "Код отправлен по SMS" : note;
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Password restore")
                .append("</title></head><body><h1>Password restore</h1><p>").append(escape(note)).append("</p>")
                .append("<form method=\"post\"><input name=\"phone\" placeholder=\"+7...\" value=\"")
                .append(escape(phone)).append("\">");
        if (codeSent) {
            sb.append("<input name=\"code\" placeholder=\"code\"><input name=\"pass\" type=\"password\">");
        }
        return sb.append("<button>OK</button></form></body></html>").toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A plain placeholder picture: one solid colour derived from its name. */
    private static byte[] placeholder(String name, int width, int height) {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") || n.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
    }

    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /** multipart/form-data parts; a body of another type counts as one unnamed file. */
    private static List<Part> multipart(HttpExchange ex, byte[] body) {
        List<Part> parts = new ArrayList<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/") || !b.find()) {
            Part p = new Part();
            p.data = body;
            parts.add(p);
            return parts;
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int headers = indexOf(body, headEnd, start);
            if (next < 0 || headers < 0 || headers > next) {
                break;
            }
            String head = new String(body, start, headers - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher n = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            p.name = n.find() ? n.group(1) : "";
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            p.filename = f.find() ? f.group(1) : null;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            p.data = Arrays.copyOfRange(body, headers + headEnd.length, Math.max(headers + headEnd.length, end));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                try {
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                    q.put(kv, "");
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
