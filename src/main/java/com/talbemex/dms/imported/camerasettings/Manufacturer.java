package com.talbemex.dms.imported.camerasettings;

/**
 * The "manufacturer" filter of a camera-settings rule.
 */
public class Manufacturer extends MatchBase {
}
