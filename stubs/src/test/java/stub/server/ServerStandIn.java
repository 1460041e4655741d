/*
 * Stand-in for the app's servers (api, login, dot service, store page): one small HTTP server on
 * the JDK's com.sun.net.httpserver, on a free loopback port. Each endpoint answers from the data
 * files under server/ on the test class path and checks what the real server would (known user,
 * password, token, code). start() sets the system property app.server to its address, which the
 * app puts in place of the scheme and host of every URL it opens.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStandIn extends ExternalResource {
    public interface Endpoint { Reply handle(Request request) throws Exception; }

    public static class Request {
        public String method, path;
        public Map<String, String> query = new HashMap<>(), form = new HashMap<>(), headers = new HashMap<>();
        public byte[] body;
        public String header(String name) { return headers.get(name.toLowerCase()); }
    }

    public static class Reply {
        public int code = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new HashMap<>();
        public static Reply json(Object value) {
            Reply r = new Reply();
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }
        public static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }
        public static Reply status(int code) {
            Reply r = new Reply();
            r.code = code;
            return r;
        }
        /** The ApiResponse shape: info.status "S", info.count and dataset.data. */
        public static Reply ok(List<?> rows) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("status", "S");
            info.put("count", rows.size());
            return json(Map.of("info", info, "dataset", Map.of("data", rows)));
        }
        public static Reply fail(String status, String statusKey, String message) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("status", status);
            info.put("count", 0);
            info.put("statusKey", statusKey);
            info.put("message", message);
            return json(Map.of("info", info, "error", Map.of("type", statusKey, "message", message)));
        }
    }

    public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public HttpServer server;
    public String base;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Tokens issued by this server: access token → user id, refresh token → user id. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    /** Every request served, "METHOD path", in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Starts a server with every endpoint and points the app at it (property app.server). */
    public static ServerStandIn start() throws Exception {
        ServerStandIn s = new ServerStandIn();
        s.before();
        return s;
    }

    /** As a JUnit rule (@Rule public final ServerStandIn server = new ServerStandIn()): started before each test, stopped after. */
    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
        server.start();
        AuthEndpoints.register(this);
        ResolverEndpoints.register(this);
        ScanEndpoints.register(this);
        OrderEndpoints.register(this);
        TraceEndpoints.register(this);
        System.setProperty("app.server", base);
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("app.server");
    }

    /** Registers an endpoint for a path; a path ending in "/" serves every path under it. */
    public void on(String path, Endpoint endpoint) { endpoints.put(path, endpoint); }

    /** Reads a JSON data file server/NAME.json from the class path into maps, lists and strings. */
    public static Object data(String name) throws Exception {
        try (InputStream in = ServerStandIn.class.getClassLoader().getResourceAsStream("server/" + name + ".json")) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Object.class);
        }
    }

    public static byte[] resource(String name) throws Exception {
        try (InputStream in = ServerStandIn.class.getClassLoader().getResourceAsStream("server/" + name)) {
            return in.readAllBytes();
        }
    }

    /** null when the request's accessToken header is one this server issued, else the EXPIRE_TOKEN reply. */
    public Reply checkToken(Request r) {
        String token = r.header("accessToken");
        return token != null && accessTokens.containsKey(token) ? null : Reply.fail("E", "EXPIRE_TOKEN", "access token expired");
    }

    /** Issues a new access and refresh token pair for a user. */
    public String[] issueTokens(String userId) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return new String[]{access, refresh};
    }

    private void serve(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            parse(ex.getRequestURI().getRawQuery(), r.query);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(out);
            r.body = out.toByteArray();
            String type = r.header("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(r.body, StandardCharsets.UTF_8), r.form);
            }
            log.add(r.method + " " + r.path);
            Endpoint e = endpoints.get(r.path);
            for (String key : endpoints.keySet()) {
                if (e == null && key.endsWith("/") && r.path.startsWith(key)) e = endpoints.get(key);
            }
            Reply reply = e == null ? Reply.status(404) : e.handle(r);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }
}
