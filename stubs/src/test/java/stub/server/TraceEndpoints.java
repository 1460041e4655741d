/*
 * Stand-in for the manager trace and the logistics shipping-out service (part of the server
 * stand-in, see ServerStandIn): POST /mobileapi/v1/manager/inqr/trace/{key} (the record of a known
 * box code), POST /mobileapi/v1/logistics/goods/out/verify/{code} (a box of the posted goods in one
 * of the user's orders) and POST /mobileapi/v1/logistics/goods/out/confirm/{orderCd} (every listed
 * box of that order's goods; answers the shipped rows). Each needs a valid accessToken header whose
 * user has the posted userCd. Boxes: server/trace.json; orders: server/orders.json (OrderEndpoints).
 */
package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TraceEndpoints {

    static final String TRACE = "/mobileapi/v1/manager/inqr/trace/";
    static final String VERIFY = "/mobileapi/v1/logistics/goods/out/verify/";
    static final String CONFIRM = "/mobileapi/v1/logistics/goods/out/confirm/";

    @SuppressWarnings("unchecked")
    static Map<String, Object> box(String qrCd) throws Exception {
        for (Map<String, Object> box : (List<Map<String, Object>>) ((Map<String, Object>) ServerStandIn.data("trace")).get("boxes")) {
            if (box.get("qrCd").equals(qrCd)) return box;
        }
        return null;
    }

    /** True when the user's order orderCd lists the goods goodsCd. */
    @SuppressWarnings("unchecked")
    static boolean ordered(String userCd, String orderCd, String goodsCd) throws Exception {
        Map<String, Object> data = (Map<String, Object>) ServerStandIn.data("orders");
        for (Map<String, Object> order : (List<Map<String, Object>>) data.get("orders")) {
            if (order.get("orderCd").equals(orderCd) && order.get("userCd").equals(userCd)) {
                for (Map<String, Object> goods : (List<Map<String, Object>>) ((Map<String, Object>) data.get("orderGoods")).get(orderCd)) {
                    if (goods.get("goodsCd").equals(goodsCd)) return true;
                }
            }
        }
        return false;
    }

    static String last(ServerStandIn.Request r, String path) {
        return URLDecoder.decode(r.path.substring(path.length()), StandardCharsets.UTF_8);
    }

    static void register(ServerStandIn s) {
        s.on(TRACE, r -> {
            if (OrderEndpoints.signedIn(s, r) == null) return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            Map<String, Object> box = box(last(r, TRACE));
            if (box == null || !box.get("qrCd").equals(r.form.get("qrcode"))) return ServerStandIn.Reply.fail("E", "NO_DATA", "unknown code");
            return ServerStandIn.Reply.ok(List.of(box));
        });
        s.on(VERIFY, r -> {
            String userCd = OrderEndpoints.signedIn(s, r);
            if (userCd == null) return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            Map<String, Object> box = box(last(r, VERIFY));
            if (box == null || !box.get("goodsCd").equals(r.form.get("goodsCd")) || !ordered(userCd, r.form.get("orderCd"), r.form.get("goodsCd"))) {
                return ServerStandIn.Reply.fail("E", "NO_DATA", "code not of this order's goods");
            }
            return ServerStandIn.Reply.ok(List.of(Map.of("qrCd", box.get("qrCd"), "goodsQty", box.get("goodsQty"))));
        });
        s.on(CONFIRM, r -> {
            String userCd = OrderEndpoints.signedIn(s, r);
            if (userCd == null) return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            String orderCd = last(r, CONFIRM), goodsCd = r.form.get("goodsCd");
            List<Object> rows = new ArrayList<>();
            for (String code : String.valueOf(r.form.get("qrcode")).split(",")) {
                Map<String, Object> box = box(code);
                if (box == null || !box.get("goodsCd").equals(goodsCd) || !ordered(userCd, orderCd, goodsCd)) {
                    return ServerStandIn.Reply.fail("E", "NO_DATA", "code not of this order's goods");
                }
                rows.add(Map.of("orderCd", orderCd, "qrCd", code, "goodsNm", box.get("goodsNm"), "goodsQty", box.get("goodsQty")));
            }
            return ServerStandIn.Reply.ok(rows);
        });
    }
}
