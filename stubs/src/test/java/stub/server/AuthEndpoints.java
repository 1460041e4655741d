/*
 * Stand-in for the app server's sign-in and app endpoints (part of the server stand-in, see
 * ServerStandIn): splash image, login, token check and refresh, and the store page that
 * VersionChecker reads. Users and their SHA-256 password hashes are in server/users.json, the
 * splash image and store page fields in server/app.json.
 */
package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthEndpoints {

    @SuppressWarnings("unchecked")
    static Map<String, Object> user(String key, String value) throws Exception {
        for (Map<String, Object> u : (List<Map<String, Object>>) ((Map<String, Object>) ServerStandIn.data("users")).get("users")) {
            if (value != null && value.equals(u.get(key))) return u;
        }
        return null;
    }

    static List<Map<String, Object>> tokenRow(ServerStandIn s, Map<String, Object> u) {
        String[] tokens = s.issueTokens((String) u.get("userId"));
        Map<String, Object> row = new HashMap<>();
        row.put("userTy", u.get("userTy"));
        row.put("userCd", u.get("userCd"));
        row.put("cmpnyCd", u.get("cmpnyCd"));
        row.put("userNm", u.get("userNm"));
        row.put("accessToken", tokens[0]);
        row.put("refreshToken", tokens[1]);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }

    @SuppressWarnings("unchecked")
    static void register(ServerStandIn s) {
        s.on("/mobileapi/v1/app/splash", r -> {
            Map<String, Object> row = new HashMap<>();
            row.put("appSplashUrl", s.base + ((Map<String, Object>) ServerStandIn.data("app")).get("splashImage"));
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(row);
            return ServerStandIn.Reply.ok(rows);
        });
        s.on("/images/", r -> ServerStandIn.Reply.bytes("image/png", ServerStandIn.resource(r.path.substring(8))));
        s.on("/mobileapi/v1/auth/login", r -> {
            Map<String, Object> u = user("userId", r.form.get("userId"));
            if (u == null || !u.get("pwdHash").equals(r.form.get("userPwd"))) {
                return ServerStandIn.Reply.fail("E", "LOGIN_FAIL", "unknown user or wrong password");
            }
            return ServerStandIn.Reply.ok(tokenRow(s, u));
        });
        s.on("/mobileapi/v1/auth/check", r -> {
            String userId = s.accessTokens.get(String.valueOf(r.header("accessToken")));
            Map<String, Object> u = user("userId", userId);
            if (u == null || !u.get("userCd").equals(r.form.get("userCd"))) {
                return ServerStandIn.Reply.fail("E", "EXPIRE_TOKEN", "not signed in");
            }
            return ServerStandIn.Reply.ok(new ArrayList<>());
        });
        s.on("/mobileapi/v1/auth/refresh", r -> {
            String userId = s.refreshTokens.remove(String.valueOf(r.header("refreshToken")));
            Map<String, Object> u = user("userId", userId);
            if (u == null || !u.get("userCd").equals(r.form.get("userCd"))) {
                return ServerStandIn.Reply.fail("E", "INVALID_TOKEN", "refresh token not valid");
            }
            s.accessTokens.remove(String.valueOf(r.header("accessToken")));
            return ServerStandIn.Reply.ok(tokenRow(s, u));
        });
        s.on("/store/apps/details", r -> {
            List<String> fields = (List<String>) ((Map<String, Object>) ((Map<String, Object>) ServerStandIn.data("app")).get("store")).get(r.query.get("id"));
            if (fields == null) return ServerStandIn.Reply.status(404);
            StringBuilder page = new StringBuilder("<html><body>");
            for (String field : fields) page.append("<div class=\"htlgb\">").append(field).append("</div>");
            return ServerStandIn.Reply.bytes("text/html; charset=utf-8", page.append("</body></html>").toString().getBytes("UTF-8"));
        });
    }
}
