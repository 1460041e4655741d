package stub.sdk;

import com.talbemex.dms.payload.SimpleProductInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for simpleProductHelper of the vendor's libUtils.so. For a v9 value of subtype 1 (see
 * V9) the data is in plain decimal form: the 14 GTIN digits, then optionally one digit of extra
 * data type and the extra data. The UPC-E is the GTIN's zero-suppressed form when it has one.
 * Null for other subtypes.
 */
@Implements(value = SimpleProductInfo.class, isInAndroidSdk = false)
public class ShadowSimpleProductInfo {

    @Implementation
    protected static String simpleProductHelper(String cpmString) {
        String data = V9.data(cpmString, 1);
        if (data == null || !data.matches("\\d{14}(\\d.*)?")) {
            return null;
        }
        String gtin14 = data.substring(0, 14);
        try {
            return new JSONObject()
                    .put("gtin14", gtin14)
                    .put("upce", Gs1.upcE(gtin14))
                    .put("extraDataType", data.length() > 14 ? data.substring(14, 15) : "")
                    .put("extraData", data.length() > 15 ? data.substring(15) : "")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
