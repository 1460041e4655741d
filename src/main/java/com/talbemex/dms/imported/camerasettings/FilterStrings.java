package com.talbemex.dms.imported.camerasettings;

/**
 * This class checks whether a target string contains, matches or starts with a given string.
 * Target is set during class instantiation, and it filters items based on this target.
 */
public class FilterStrings {

    public String mTarget = "";

    /**
     * Constructor.
     *
     * @param filterTarget Set this to whatever filtering target.
     *            For camera settings KB, this should be manufacturer, hardware, brand, model name, etc...
     */
    public FilterStrings (String filterTarget) {
        mTarget = filterTarget;
    }

    /**
     * Knowledge-base entries beginning with "//" are treated as disabled, so they never match any
     * target.
     */
    private boolean isComment(String value) {
        if (value == null) {
            return false;
        }

        return value.startsWith("//");
    }

    /**
     * Checks whether the given text is contained in the target.
     *
     * @param match Matching text.
     *
     * @return Return true if matching text exists in the target,
     *         or false if there is no match, or matching text is a comment string.
     */
    public boolean contains(String match) {
        if (match == null || isComment(match)) {
            return false;
        }

        // An empty match string returns true here, because every string contains the empty string.
        // The same holds for startsWith.
        return mTarget.contains(match);
    }

    /**
     * Compares whether the input text exactly matches the Target string used in constructor.
     *
     * @param match Text to be compared with.
     *
     * @return Return true if match string exactly matches with target,
     *         or false if there is no match, or matching text is a comment string.
     */
    public boolean exactMatch(String match) {
        if (match == null || isComment(match)) {
            return false;
        }

        // This comparison is case-sensitive, and zero means the strings are equal character for
        // character.
        return mTarget.compareTo(match) == 0;
    }

    /**
     * Compares whether the Target string used in constructor starts with the input text.
     *
     * @param match Text to be compared with.
     *
     * @return Return true if target starts with match string,
     *         or false if there is no match, or matching text is a comment string.
     */
    public boolean startsWith(String match) {
        if (match == null || isComment(match)) {
            return false;
        }

        return mTarget.startsWith(match);
    }
}
