package stub.sdk;

import com.talbemex.dms.payload.DataBarInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stands in for databarHelper of the vendor's libUtils.so: splits the decoded DataBar text (a GS1
 * element string) by the public AI table into {"AI_List":[{"AI","Description","Value"}]}; null
 * when it does not parse.
 */
@Implements(value = DataBarInfo.class, isInAndroidSdk = false)
public class ShadowDataBarInfo {

    @Implementation
    protected static String databarHelper(String value) {
        List<String[]> list = value == null ? null : Gs1.parse(value);
        if (list == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray();
            for (String[] entry : list) {
                array.put(new JSONObject().put("AI", entry[0]).put("Description", Gs1.describe(entry[0])).put("Value", entry[1]));
            }
            return new JSONObject().put("AI_List", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
