/*
 * Stand-in for the logistics order service (part of the server stand-in, see ServerStandIn):
 * POST /mobileapi/v1/logistics/inqr/order (the orders of the signed-in logistics user) and
 * POST /mobileapi/v1/logistics/inqr/order/{orderCd} (the goods rows of one of that user's orders).
 * Both need a valid accessToken header whose user has the posted userCd; otherwise they answer
 * EXPIRE_TOKEN as the token check does. Data: server/orders.json.
 */
package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderEndpoints {

    static final String PATH = "/mobileapi/v1/logistics/inqr/order";

    /** The user code the request's token belongs to, when it matches the posted userCd; else null. */
    static String signedIn(ServerStandIn s, ServerStandIn.Request r) throws Exception {
        Map<String, Object> u = AuthEndpoints.user("userId", s.accessTokens.get(String.valueOf(r.header("accessToken"))));
        return u != null && u.get("userCd").equals(r.form.get("userCd")) ? (String) u.get("userCd") : null;
    }

    @SuppressWarnings("unchecked")
    static void register(ServerStandIn s) {
        s.on(PATH, r -> {
            String userCd = signedIn(s, r);
            if (userCd == null) return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> order : (List<Map<String, Object>>) ((Map<String, Object>) ServerStandIn.data("orders")).get("orders")) {
                if (userCd.equals(order.get("userCd"))) rows.add(order);
            }
            return ServerStandIn.Reply.ok(rows);
        });
        s.on(PATH + "/", r -> {
            String userCd = signedIn(s, r);
            if (userCd == null) return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            Map<String, Object> data = (Map<String, Object>) ServerStandIn.data("orders");
            String orderCd = URLDecoder.decode(r.path.substring(PATH.length() + 1), StandardCharsets.UTF_8);
            for (Map<String, Object> order : (List<Map<String, Object>>) data.get("orders")) {
                if (orderCd.equals(order.get("orderCd")) && userCd.equals(order.get("userCd"))) {
                    return ServerStandIn.Reply.ok((List<Object>) ((Map<String, Object>) data.get("orderGoods")).get(orderCd));
                }
            }
            return ServerStandIn.Reply.fail("E", "NO_DATA", "unknown order");
        });
    }
}
