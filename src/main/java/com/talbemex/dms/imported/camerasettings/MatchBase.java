package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * Holds the three filter lists of a rule. The parser leaves a list null when its key is missing or
 * empty, so readers must check for null.
 */
public class MatchBase {
    public List<String> contains;
    public List<String> matches;
    public List<String> startsWith;

    /**
     * Getter for contains list.
     *
     * @return Returns contains list.
     */
    public List<String> getContains() {
        return contains;
    }

    /**
     * Getter for matches list.
     *
     * @return Returns matches list.
     */
    public List<String> getMatches() {
        return matches;
    }

    /**
     * Getter for startsWith list.
     *
     * @return Returns StartsWith list.
     */
    public List<String> getStartsWith() {
        return startsWith;
    }

    /**
     * Setter for contains list.
     *
     * @param contains a list of strings.
     */
    public void setContains(List<String> contains) {
        // Stores the given list itself rather than a copy.
        this.contains = contains;
    }

    /**
     * Setter for matches list.
     *
     * @param matches  a list of strings.
     */
    public void setMatches(List<String> matches) {
        this.matches = matches;
    }

    /**
     * Setter for startsWith list.
     *
     * @param startsWith list of Strings.
     */
    public void setStartsWith(List<String> startsWith) {
        this.startsWith = startsWith;
    }
}
