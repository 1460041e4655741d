package app.scanner.response;

import com.google.common.base.CaseFormat;

import app.util.CommonUtils;

import java.util.HashMap;

@SuppressWarnings("serial")
public class KeyConvertingMap extends HashMap<String, Object> {

    /**
     * Stores the value under the key as rewritten by CaseFormat from UPPER_UNDERSCORE to lowerCamel. putRaw keeps the key unchanged,
     * and get looks up the stored form.
     */
    @Override
    public Object put(String key, Object value) {

        return super.put(CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key), value);
    }

    public Object putRaw(String key, Object value) {
        return super.put(key, value);
    }

    /**
     * Any failure while converting or parsing gives 0, the same result as a stored zero.
     */
    public int getInt(String key) {

        Object value = get(key);

        try {

            return Integer.parseInt(CommonUtils.toTrimmedString(value));
        } catch (Exception e) {
            return 0;
        }
    }
}
