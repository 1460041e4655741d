package com.talbemex.dms.imported.camerasettings;

/**
 * The "hardware" filter of a camera-settings rule.
 */
public class Hardware extends MatchBase {
}
