package app.scanner.response;

import java.util.HashMap;

@SuppressWarnings("serial")
public class KeyConvertingMap extends HashMap<String, Object> {

    /**
     * Stores the value under the key as rewritten by c.d.b.a.a_2. putRaw keeps the key unchanged,
     * and get looks up the stored form.
     */
    @Override
    public Object put(String key, Object value) {

        return super.put(c.d.b.a.a_2.UPPER_UNDERSCORE.b(c.d.b.a.a_2.LOWER_CAMEL, key), value);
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

            int retValue = Integer.parseInt(c.d.b.a.c_2.b(value));

            if (retValue != 0) {
                return retValue;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
