// Stand-in for the app's backend server: an HTTP server on the loopback address that serves the REST API
// http.HttpClient calls (ROOT/api/...), the outside services it routes here, the media (ROOT/media/...) and
// short links (ROOT/l/...), all from one in-memory Store seeded from seed.json, and the chat socket (ChatSocket,
// on SocketConst.PORT_CHAT) from the same Store. Alone: java -cp <classes>:<android-all jar> standin.BackendServer [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private final HttpServer http;
    private final Store store;
    private final Api api;
    private final ChatSocket chat;

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static BackendServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        return new BackendServer(port);
    }

    private BackendServer(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        store = new Store("http://" + lo.getHostAddress() + ":" + http.getAddress().getPort());
        api = new Api(store);
        chat = ChatSocket.start(store, com.renlavio.android.mobile.bebar.chat.SocketConst.PORT_CHAT);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The site root for HttpClient.ROOT; the API is under root() + "/api". */
    public String root() {
        return store.root;
    }

    public Store store() {
        return store;
    }

    /** The session token of a seeded user, as the missing log-in would have stored it. */
    public String token(long userId) {
        return store.token(userId);
    }

    public void stop() {
        http.stop(0);
        if (chat != null) chat.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Api.Req r = request(ex);
            Object res = api.call(r);
            if (res instanceof Api.Raw) {
                Api.Raw raw = (Api.Raw) res;
                status = raw.status;
                body = raw.body;
                type = raw.type;
                if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
            } else
                body = res.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Api.Fail f) {
            status = f.status;
            body = error(status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error(status, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(int status, String message) {
        try {
            return Store.obj("code", status, "message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Method, path, caller (Bearer token) and the parameters of the query and of a form, multipart or JSON body. */
    private Api.Req request(HttpExchange ex) throws Exception {
        Api.Req r = new Api.Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.self = store.root + ex.getRequestURI();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject me = store.userByToken(auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", "").trim());
        r.me = me == null ? 0 : me.getLong("id");
        form(r, ex.getRequestURI().getRawQuery());
        byte[] in = readAll(ex.getRequestBody());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded"))
            form(r, new String(in, StandardCharsets.UTF_8));
        else if (ct.startsWith("application/json") && in.length > 0) {
            JSONObject o = new JSONObject(new String(in, StandardCharsets.UTF_8));
            for (Iterator<?> k = o.keys(); k.hasNext(); ) {
                String key = (String) k.next();
                r.p.computeIfAbsent(key, x -> new ArrayList<>()).add(o.get(key).toString());
            }
        } else if (ct.startsWith("multipart/form-data"))
            multipart(r, in, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        return r;
    }

    private static void form(Api.Req r, String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            r.p.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(Api.Req r, byte[] in, String boundary) {
        // ISO-8859-1 maps bytes one to one, so file parts survive the split
        String s = new String(in, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String h = part.substring(0, head), data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
            if (!name.find()) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.files.put(name.group(1), bytes);
                r.fileNames.put(name.group(1), file.group(1));
            } else
                r.p.computeIfAbsent(name.group(1), x -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("beBar stand-in server on " + s.root() + " (port " + s.port() + "), API at " + s.root() + "/api");
    }
}
