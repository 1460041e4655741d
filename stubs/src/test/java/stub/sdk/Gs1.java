package stub.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public GS1 rules the Utils stand-ins use: splitting a GS1 element string into its application
 * identifiers (AI table of the GS1 General Specifications: predefined and variable lengths, GS as
 * the separator after a variable field), the mod-10 check digit and UPC-E zero suppression.
 */
final class Gs1 {
    static final char GS = '\u001d';

    /** {AI prefix, AI length, fixed data length or -max for variable, description} */
    private static final Object[][] TABLE = {
            {"00", 2, 18, "SSCC"}, {"01", 2, 14, "GTIN"}, {"02", 2, 14, "CONTENT"},
            {"10", 2, -20, "BATCH/LOT"}, {"11", 2, 6, "PROD DATE"}, {"12", 2, 6, "DUE DATE"},
            {"13", 2, 6, "PACK DATE"}, {"15", 2, 6, "BEST BEFORE"}, {"16", 2, 6, "SELL BY"},
            {"17", 2, 6, "USE BY"}, {"20", 2, 2, "VARIANT"}, {"21", 2, -20, "SERIAL"},
            {"22", 2, -20, "CPV"}, {"30", 2, -8, "VAR. COUNT"}, {"37", 2, -8, "COUNT"},
            {"310", 4, 6, "NET WEIGHT (kg)"}, {"320", 4, 6, "NET WEIGHT (lb)"},
            {"31", 4, 6, "MEASURE"}, {"32", 4, 6, "MEASURE"}, {"33", 4, 6, "MEASURE"},
            {"34", 4, 6, "MEASURE"}, {"35", 4, 6, "MEASURE"}, {"36", 4, 6, "MEASURE"},
            {"390", 4, -15, "AMOUNT"}, {"391", 4, -18, "AMOUNT"}, {"392", 4, -15, "PRICE"},
            {"393", 4, -18, "PRICE"}, {"400", 3, -30, "ORDER NUMBER"}, {"401", 3, -30, "GINC"},
            {"41", 3, 13, "GLN"}, {"420", 3, -20, "SHIP TO POST"}, {"421", 3, -12, "SHIP TO POST"},
            {"422", 3, 3, "ORIGIN"}, {"7003", 4, 10, "EXPIRY TIME"}, {"8020", 4, -25, "REF NO"},
    };

    private Gs1() {
    }

    private static Object[] lookup(String text, int at) {
        for (Object[] row : TABLE) {
            if (text.startsWith((String) row[0], at)) {
                return row;
            }
        }
        return null;
    }

    static String describe(String ai) {
        Object[] row = lookup(ai, 0);
        return row == null ? "" : (String) row[3];
    }

    /**
     * Accepts "(01)…(3103)…", a raw element string with GS separators (an optional leading "]e0"
     * or GS is skipped), or the bare 14 digits of a DataBar that carries only a GTIN. Each entry is
     * {AI, value}; null when the text does not parse.
     */
    static List<String[]> parse(String text) {
        List<String[]> list = new ArrayList<>();
        // The bracketed form is not checked against the table: any 2 to 4 digit AI with a value of
        // any length is accepted.
        if (text.startsWith("(")) {
            Matcher m = Pattern.compile("\\((\\d{2,4})\\)([^(]*)").matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) {
                list.add(new String[]{m.group(1), m.group(2)});
                end = m.end();
            }
            return end == text.length() ? list : null;
        }
        if (text.matches("\\d{14}")) {
            list.add(new String[]{"01", text});
            return list;
        }
        int at = text.startsWith("]e0") ? 3 : 0;
        while (at < text.length()) {
            if (text.charAt(at) == GS) {
                at++;
                continue;
            }
            Object[] row = lookup(text, at);
            // An AI missing from this short table makes the whole parse return null, although the
            // GS1 General Specifications define many more AIs than are listed here.
            if (row == null || at + (Integer) row[1] > text.length()) {
                return null;
            }
            String ai = text.substring(at, at + (Integer) row[1]);
            at += (Integer) row[1];
            int length = (Integer) row[2];
            int end;
            if (length > 0) {
                end = at + length;
                if (end > text.length()) {
                    return null;
                }
            } else {
                end = text.indexOf(GS, at);
                end = Math.min(end < 0 ? text.length() : end, at - length);
            }
            list.add(new String[]{ai, text.substring(at, end)});
            at = end;
        }
        return list.isEmpty() ? null : list;
    }

    static String value(List<String[]> list, String... ais) {
        for (String ai : ais) {
            for (String[] entry : list) {
                if (entry[0].equals(ai)) {
                    return entry[1];
                }
            }
        }
        return "";
    }

    static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += (i % 2 == 0) ? 3 * d : d;
        }
        return (10 - sum % 10) % 10;
    }

    /** The 8-digit UPC-E of a GTIN-14 holding a UPC-A, or "" when it cannot be zero-suppressed. */
    static String upcE(String gtin14) {
        if (gtin14 == null || !gtin14.startsWith("00") || !(gtin14.charAt(2) == '0' || gtin14.charAt(2) == '1')) {
            return "";
        }
        String m = gtin14.substring(3, 8), p = gtin14.substring(8, 13);
        String six;
        if (m.endsWith("00") && m.charAt(2) <= '2' && p.startsWith("00")) {
            six = m.substring(0, 2) + p.substring(2) + m.charAt(2);
        } else if (m.endsWith("00") && p.startsWith("000")) {
            six = m.substring(0, 3) + p.substring(3) + "3";
        } else if (m.endsWith("0") && p.startsWith("0000")) {
            six = m.substring(0, 4) + p.charAt(4) + "4";
        } else if (p.startsWith("0000") && p.charAt(4) >= '5') {
            six = m + p.charAt(4);
        } else {
            return "";
        }
        return gtin14.charAt(2) + six + gtin14.charAt(13);
    }
}
