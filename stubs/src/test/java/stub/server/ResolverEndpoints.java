/*
 * Stand-in for the Talbemex resolver service (part of the server stand-in, see ServerStandIn):
 * POST /api/v2/resolve and /api/v2/reportaction under the resolver's base URL. Each request must
 * carry the Authorization "<user>:<Base64 HMAC-SHA512>" that TalbemexServerUtils signs, checked
 * with the user's secret from server/resolver.json (else 401). Known payloads are answered with
 * their payoffs from that file, an unknown one as unknown (an inactive-watermark payoff); replies
 * are gzipped when the client accepts gzip.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ResolverEndpoints {

    static final String INACTIVE_CONTENT = "http://www.talbemex.com/m/inactive-watermark";

    static void register(ServerStandIn s) {
        s.on("/api/v2/resolve", r -> {
            Map<String, Object> data = data();
            if (!signed(r, data)) return ServerStandIn.Reply.status(401);
            String path = (String) body(r).get("PayloadPath");
            Map<String, Object> reply = new LinkedHashMap<>();
            Map<String, Object> known = payload(data, "PayloadPath", path);
            if (known != null) {
                reply.put("Result", "RESOLVED");
                reply.putAll(known);
            } else {
                reply.put("Result", "UNKNOWN");
                reply.put("PayloadPath", path);
                reply.put("Payoffs", List.of(Map.of("Title", "Unknown", "Content", INACTIVE_CONTENT)));
            }
            return gzip(r, ServerStandIn.Reply.json(reply));
        });
        s.on("/api/v2/reportaction", r -> {
            Map<String, Object> data = data();
            if (!signed(r, data)) return ServerStandIn.Reply.status(401);
            Object token = body(r).get("ActionToken");
            if (payload(data, "ActionToken", token) == null) return ServerStandIn.Reply.status(404);
            return gzip(r, ServerStandIn.Reply.json(Map.of("Result", "OK")));
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data() throws Exception {
        return (Map<String, Object>) ServerStandIn.data("resolver");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(ServerStandIn.Request r) {
        return ServerStandIn.GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), Map.class);
    }

    /** The payload entry whose PayloadPath, or one of whose payoffs' ActionToken, equals value. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> payload(Map<String, Object> data, String key, Object value) {
        for (Map<String, Object> p : (List<Map<String, Object>>) data.get("payloads")) {
            if (value != null && value.equals(p.get(key))) return p;
            for (Map<String, Object> payoff : (List<Map<String, Object>>) p.get("Payoffs")) {
                if (value != null && value.equals(payoff.get(key))) return p;
            }
        }
        return null;
    }

    /** Checks the signature of "POST\n<Date>\n<Content-Type>\n<body length>\n<path>" by the user's secret. */
    @SuppressWarnings("unchecked")
    static boolean signed(ServerStandIn.Request r, Map<String, Object> data) throws Exception {
        String auth = r.header("Authorization");
        int colon = auth == null ? -1 : auth.indexOf(':');
        if (colon < 0 || !"POST".equals(r.method)) return false;
        for (Map<String, Object> u : (List<Map<String, Object>>) data.get("users")) {
            if (u.get("user").equals(auth.substring(0, colon))) {
                String text = "POST\n" + r.header("Date") + "\n" + r.header("Content-Type") + "\n" + r.body.length + "\n" + r.path;
                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(new SecretKeySpec(((String) u.get("secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
                byte[] expected = Base64.getEncoder().encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
                return MessageDigest.isEqual(expected, auth.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
            }
        }
        return false;
    }

    static ServerStandIn.Reply gzip(ServerStandIn.Request r, ServerStandIn.Reply reply) throws Exception {
        String accept = r.header("Accept-Encoding");
        if (accept == null || !accept.contains("gzip")) return reply;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(reply.body); }
        reply.body = out.toByteArray();
        reply.headers.put("Content-Encoding", "gzip");
        return reply;
    }
}
