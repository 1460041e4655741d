package com.talbemex.dms.imported.camerasettings;

/**
 * The "brand" filter of a camera-settings rule.
 */
public class Brand extends MatchBase {
}
