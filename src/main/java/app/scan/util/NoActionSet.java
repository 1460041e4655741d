/*
 * Preloads the three action names. Being a HashSet, it keeps no order among them.
 */
package app.scan.util;

import java.util.HashSet;

/** The actions a blocked dot cycles through: "warn", "noaction", "unknown". */
public class NoActionSet extends HashSet<String> {
    public NoActionSet() {
        add("warn");
        add("noaction");
        add("unknown");
    }
}
