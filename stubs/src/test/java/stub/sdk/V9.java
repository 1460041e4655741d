package stub.sdk;

/**
 * The v9 helpers' input "v9.&lt;hex value&gt;": the subtype is the low 2 bits of the first byte (as
 * CpmBase reads it). This stand-in takes subtype 0 as SGTIN, 1 as simple product and 2 as expanded
 * fresh; the rest of the value, after the first byte, holds the data in a plain form each helper
 * names.
 */
final class V9 {
    private V9() {
    }

    /** The data after the subtype byte, or null when the input is not a v9 value of that subtype. */
    static String data(String versionAndValue, int subtype) {
        if (versionAndValue == null || !versionAndValue.startsWith("v9.") || versionAndValue.length() < 5) {
            return null;
        }
        String value = versionAndValue.substring(3);
        try {
            return (Integer.parseInt(value.substring(0, 2), 16) & 3) == subtype ? value.substring(2) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
