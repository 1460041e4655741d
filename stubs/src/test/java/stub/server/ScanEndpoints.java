/*
 * Stand-in for the dot service and the consumer goods check (part of the server stand-in, see
 * ServerStandIn): POST /api/dot/info (a known dot of company RECIPE, its record as ScanReader
 * stores it), GET /api/dot/downloadOfflineFile (the dot's offline page, zipped under the name its
 * offline file record connects to; 404 when the dot has none), POST /api/dot/scanLog (the
 * multipart scan log of a known dot, kept in scanLogs) and POST
 * /mobileapi/v1/cnsmr/goods/verify/{regId} (a known product code). Data: server/scan.json and
 * the pages it names.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ScanEndpoints {

    /** The fields of each scan log received, plus "image" = byte count of its JPEG part. */
    public static final List<Map<String, String>> scanLogs = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    static Map<String, Object> data() throws Exception {
        return (Map<String, Object>) ServerStandIn.data("scan");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> find(String list, String key, String value) throws Exception {
        for (Map<String, Object> row : (List<Map<String, Object>>) data().get(list)) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(row.get(key)))) return row;
        }
        return null;
    }

    static void register(ServerStandIn s) {
        s.on("/api/dot/info", r -> {
            Map<String, Object> dot = find("dots", "dotId", r.form.get("dotId"));
            if (dot == null || !"RECIPE".equals(r.form.get("cmpnyCd"))) {
                return ServerStandIn.Reply.fail("E", "NO_DATA", "unknown dot");
            }
            return ServerStandIn.Reply.ok(List.of(dot));
        });
        s.on("/api/dot/downloadOfflineFile", r -> {
            String page = (String) ((Map<?, ?>) data().get("offlineFiles")).get(r.query.get("dotId"));
            Map<String, Object> dot = find("dots", "dotId", r.query.get("dotId"));
            if (page == null || !"RECIPE".equals(r.query.get("cmpnyCd"))) return ServerStandIn.Reply.status(404);
            String entry = String.valueOf(((List<Map<String, Object>>) dot.get("offlineFileInfo")).get(0).get("fileConnectUri"))
                    .replace("file:///android_asset/", "");
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(ServerStandIn.resource(page));
                out.closeEntry();
            }
            return ServerStandIn.Reply.bytes("application/zip", zip.toByteArray());
        });
        s.on("/api/dot/scanLog", r -> {
            Map<String, String> fields = multipart(r);
            if (find("dots", "dotId", fields.get("dotId")) == null) return ServerStandIn.Reply.fail("E", "NO_DATA", "unknown dot");
            scanLogs.add(fields);
            return ServerStandIn.Reply.ok(List.of());
        });
        s.on("/mobileapi/v1/cnsmr/goods/verify/", r -> {
            String regId = java.net.URLDecoder.decode(r.path.substring(r.path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            Map<String, Object> goods = find("goods", "regId", regId);
            if (goods == null || !regId.equals(r.form.get("qrcode"))) {
                return ServerStandIn.Reply.fail("E", "NO_GOODS", "unknown product");
            }
            return ServerStandIn.Reply.ok(List.of(goods));
        });
    }

    /** Text parts by name; a file part gives its byte count. */
    static Map<String, String> multipart(ServerStandIn.Request r) {
        String type = String.valueOf(r.header("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\""), bodyAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || bodyAt < 0) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(bodyAt + 4, part.length() - 2);
            fields.put(name, part.contains("filename=") ? String.valueOf(value.length()) : value);
        }
        return fields;
    }
}
