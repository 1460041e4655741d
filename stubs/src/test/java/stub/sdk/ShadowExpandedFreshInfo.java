package stub.sdk;

import com.talbemex.dms.payload.ExpandedFreshInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for expandedFreshHelper of the vendor's libUtils.so. For a v9 value of subtype 2 (see
 * V9) the data is the hex-encoded ASCII of a GS1 element string, which is also returned as the
 * "databar"; its AIs 01, 3922, 3202/3203, 3102/3103, 30 and 16 give the other fields ("" when
 * absent); no data gives an empty databar and empty fields. Null for other subtypes or text that
 * does not parse.
 */
@Implements(value = ExpandedFreshInfo.class, isInAndroidSdk = false)
public class ShadowExpandedFreshInfo {

    @Implementation
    protected static String expandedFreshHelper(String value) {
        String data = V9.data(value, 2);
        if (data == null || !data.matches("([0-9A-Fa-f]{2})*")) {
            return null;
        }
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }
        String databar = new String(bytes, StandardCharsets.US_ASCII);
        List<String[]> list = databar.isEmpty() ? Collections.<String[]>emptyList() : Gs1.parse(databar);
        if (list == null) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("price", Gs1.value(list, "3922"))
                    .put("gtin14Value", Gs1.value(list, "01"))
                    .put("weightLb", Gs1.value(list, "3203", "3202"))
                    .put("weightKg", Gs1.value(list, "3103", "3102"))
                    .put("count", Gs1.value(list, "30"))
                    .put("sellbyData", Gs1.value(list, "16"))
                    .put("databar", databar)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
