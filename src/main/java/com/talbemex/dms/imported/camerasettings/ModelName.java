package com.talbemex.dms.imported.camerasettings;

/**
 * The "modelName" filter of a camera-settings rule.
 */
public class ModelName extends MatchBase {
}
