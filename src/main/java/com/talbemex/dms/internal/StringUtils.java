/*
 * Stateless static helpers.
 */
package com.talbemex.dms.internal;

/**
 * String helpers of the SDK.
 */
public class StringUtils {

    /**
     * Left-pads the value with '0' to the given length, e.g. a 12-digit UPC-A to a GTIN-14. A longer
     * value keeps its last {@code length} characters.
     */
    public static String padToLength(String value, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            builder.append('0');
        }
        builder.append(value);
        // Worked: "1234" to 6 gives "001234", and "1234567" to 4 keeps "4567"; a null value throws
        // at value.length().
        return builder.substring(builder.length() - length);
    }

    public static boolean isFieldEmpty(String value) {
        // A string of spaces is not empty here.
        return value == null || value.isEmpty();
    }
}
