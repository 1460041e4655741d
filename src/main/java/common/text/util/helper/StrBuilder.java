/*
 * The constructor is private, so builder is the only way in; append returns the same object so
 * calls can be chained.
 */
package common.text.util.helper;

/**
 * Builds strings: builder(start).append(..).toString(), or concat(a, b).
 */
public class StrBuilder {
    private final StringBuilder text;

    private StrBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static StrBuilder builder(String start) {
        return new StrBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public StrBuilder append(Object value) {
        // A null value appends the text "null", as StringBuilder does.
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
