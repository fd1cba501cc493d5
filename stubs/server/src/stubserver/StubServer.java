/*
 * Stand-in for the app's backend at http://203.0.113.10:8000 (REST under /api/v1/, socket.io at the
 * root, images and /payment pages at the root), which can't be had here. It listens on 127.0.0.1 and
 * is reached as the app's HTTP proxy (http.proxyHost/http.proxyPort), so the app keeps its address.
 * State lives in memory, seeded from data*.json in stubs/server.
 * Run: java -cp <test class path> stubserver.StubServer [port]   (default 8000)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StubServer {
    /** Folder of data.json and the images it names. */
    public static final Path HOME = Paths.get(System.getProperty("stub.home", "stubs/server"));

    public final Store store;
    public final SocketIo socket;
    private final HttpServer http;
    private final Map<String, Function<Request, Object>> routes = new HashMap<>();
    private volatile boolean down;

    public StubServer(int port) throws IOException {
        store = Store.load(HOME);
        socket = new SocketIo(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        Api.register(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        System.out.println("stub server on 127.0.0.1:" + server.port());
        return server;
    }

    /** Forgets every change: the state as data*.json seed it. */
    public void reset() throws IOException {
        store.reset(HOME);
        down = false;
    }

    /** The backend down for maintenance: its front answers every REST call with a 503 page (HTML, not JSON). */
    public void down(boolean down) {
        this.down = down;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Routes a path under /api/v1/ ("user_app/location_driver"; a trailing "/*" takes the rest as Request.tail). */
    public void route(String path, Function<Request, Object> handler) {
        routes.put(path, handler);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/socket.io")) {
                socket.handle(ex, body);
            } else if (path.startsWith("/api/v1/") && down) {
                send(ex, 503, "text/html", "<html><body><h1>503 Service Unavailable</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/v1/")) {
                Request req = new Request(ex, body, path.substring("/api/v1/".length()));
                Function<Request, Object> handler = routes.get(req.path);
                for (int cut = req.path.lastIndexOf('/'); handler == null && cut > 0; cut = req.path.lastIndexOf('/', cut - 1)) {
                    handler = routes.get(req.path.substring(0, cut) + "/*");
                    req.tail = req.path.substring(cut + 1);
                }
                if (handler == null) {
                    send(ex, 404, "application/json", Api.status(404, "no such endpoint: " + req.path));
                    return;
                }
                Object answer = handler.apply(req);
                int code = answer instanceof Reply ? ((Reply) answer).code : 200;
                Object json = answer instanceof Reply ? ((Reply) answer).body : answer;
                System.out.println("stub: " + ex.getRequestMethod() + " " + req.path + " " + req.params + " -> " + code);
                send(ex, code, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = HOME.resolve("files").resolve(path.substring(1)).normalize();
                if (file.startsWith(HOME.resolve("files")) && Files.isRegularFile(file)) {
                    send(ex, 200, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", Api.status(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A non-200 HTTP answer with a JSON body. */
    public static class Reply {
        final int code;
        final Object body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One REST call: its parameters from the query, a form body or a JSON body, and its raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final JsonObject json;
        public final byte[] body;
        public final String contentType;
        public String tail;

        Request(HttpExchange ex, byte[] body, String path) {
            this.path = path;
            this.body = body;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            this.contentType = type == null ? "" : type;
            parseForm(ex.getRequestURI().getRawQuery(), params);
            JsonObject parsed = null;
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (contentType.startsWith("application/json")) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                parsed = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                for (Map.Entry<String, JsonElement> p : parsed.entrySet()) {
                    if (p.getValue().isJsonPrimitive()) params.put(p.getKey(), p.getValue().getAsString());
                }
            }
            this.json = parsed;
        }

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public double num(String name) {
            try {
                return Double.parseDouble(get(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.put(k, v);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8000));
    }
}
