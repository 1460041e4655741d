/*
 * Keeps the one KB rule chosen at load time and answers every later query from it. loadKb parses
 * the JSON, checks each rule's filters and version ranges against this device, and keeps the first
 * rule that fits. The parameter methods then lay that rule's resolution and key=value corrections
 * over what the camera reports. Before loading, or with no fitting rule, they pass the input
 * through and recommend the default size.
 */
package com.talbemex.dms.imported.camerasettings;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.talbemex.dms.imported.Version;
import com.talbemex.dms.imported.utils.VersionCompare;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the rule of the camera-settings KB that fits this device (model, brand, manufacturer and
 * hardware filters, SDK and OS versions) and applies its actions to the camera parameters. With no
 * KB or no fitting rule the parameters are left as they are and the default resolution is
 * recommended.
 */
public class CameraOptimizer {
    public static final String TAG = "CameraOptimizer";
    /**
     * getRecommendedResolution returns a copy of this point, so callers cannot change the
     * constant.
     */
    public static final Point DEFAULT_RESOLUTION = new Point(1280, 720);

    public CameraSettings mCameraKB = new CameraSettings();
    public Rules mRule;
    public boolean mKbLoaded = false;

    public void loadKb(String json) {
        CameraSettings kb;
        try {
            // Invalid JSON falls back to an empty KB. The loaded flag is still set and no rule is
            // chosen.
            kb = new KBParser().initWithJson(json);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid camera settings KB", e);
            kb = new CameraSettings();
        }
        // Clearing the rule first keeps a reload with no fitting rule from holding on to the
        // earlier rule.
        mRule = null;
        if (kb.getRules() != null) {
            // The first fitting rule wins, so the order of rules in the KB decides which one
            // applies.
            for (Rules rule : kb.getRules()) {
                if (ruleMatchesDevice(rule)) {
                    mRule = rule;
                    break;
                }
            }
        }
        kb.setKBRuleName(mRule != null ? mRule.getRuleName() : null);
        mCameraKB = kb;
        mKbLoaded = true;
    }

    public boolean isCameraKbLoaded() {
        return mKbLoaded;
    }

    public CameraSettings getCameraKB() {
        return mCameraKB;
    }

    /**
     * @param currentParameters the camera2 parameters as "key=value;" pairs
     * @return the parameters with the rule's resolution and settings put in
     */
    public String getBestCamera2Parameters(String currentParameters) {
        // LinkedHashMap keeps each key where it first appeared, and a later put changes only the
        // value. Corrections come after the size, so they can override it. For
        // "a=1;preview-size=640x480" with a rule size of 1920x1080 and corrections "a=2", the
        // result is "a=2;preview-size=1920x1080".
        Map<String, String> settings = new LinkedHashMap<>();
        putPairs(settings, currentParameters);
        Point size = getRuleResolution();
        if (size != null) {
            settings.put("preview-size", size.x + "x" + size.y);
        }
        for (Parameters parameters : getRuleParameters()) {
            putPairs(settings, parameters.getCameraCorrections());
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Changes the object it is given and returns that same object. Corrections are applied after
     * the preview size, so a correction for the same key wins.
     */
    public Camera.Parameters getBestCameraParameters(Camera.Parameters currentParameters) {
        Point size = getRuleResolution();
        if (size != null) {
            currentParameters.setPreviewSize(size.x, size.y);
        }
        for (Parameters parameters : getRuleParameters()) {
            // A new map for each action means a key repeated within one correction string keeps
            // its last value.
            Map<String, String> settings = new LinkedHashMap<>();
            putPairs(settings, parameters.getCameraCorrections());
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                currentParameters.set(entry.getKey(), entry.getValue());
            }
        }
        return currentParameters;
    }

    public Point getRecommendedResolution() {
        Point size = getRuleResolution();
        return size != null ? size : new Point(DEFAULT_RESOLUTION);
    }

    private List<Parameters> getRuleParameters() {
        List<Parameters> list = new ArrayList<>();
        if (mRule != null && mRule.getActions() != null) {
            for (Actions action : mRule.getActions()) {
                if (action.getParameters() != null) {
                    list.add(action.getParameters());
                }
            }
        }
        return list;
    }

    /** The last width/height pair the rule's actions give, or null. */
    private Point getRuleResolution() {
        // Later actions override earlier ones. A width or height that fails to parse is logged and
        // the size found so far is kept. Whitespace is trimmed, so " 1920 " reads as 1920.
        Point size = null;
        for (Parameters parameters : getRuleParameters()) {
            try {
                if (parameters.getWidth() != null && parameters.getHeight() != null) {
                    size = new Point(Integer.parseInt(parameters.getWidth().trim()), Integer.parseInt(parameters.getHeight().trim()));
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid resolution in rule " + mRule.getRuleName());
            }
        }
        return size;
    }

    /**
     * Pieces without '=' or with an empty key are skipped, so "" adds nothing. Only the first '='
     * splits, so "a=b=c" gives key a with value "b=c".
     */
    private static void putPairs(Map<String, String> settings, String pairs) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                settings.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    private static boolean ruleMatchesDevice(Rules rule) {
        // Every filter and both version ranges must pass. The SDK range is checked against
        // Version.VERSION_STRING and the OS range against Build.VERSION.RELEASE.
        return filterMatches(rule.getModelName(), Build.MODEL)
                && filterMatches(rule.getBrand(), Build.BRAND)
                && filterMatches(rule.getManufacturer(), Build.MANUFACTURER)
                && filterMatches(rule.getHardware(), Build.HARDWARE)
                && versionInRange(Version.VERSION_STRING, rule.getMinDMSDKVersion(), rule.getMaxDMSDKVersion())
                && versionInRange(Build.VERSION.RELEASE, rule.getMinOSVersion(), rule.getMaxOSVersion());
    }

    /** No filter, or a filter with no entries, lets every device through; otherwise one entry must fit. */
    private static boolean filterMatches(MatchBase filter, String target) {
        if (filter == null || (filter.getContains() == null && filter.getMatches() == null && filter.getStartsWith() == null)) {
            return true;
        }
        // A null build value is matched as an empty string.
        FilterStrings strings = new FilterStrings(target == null ? "" : target);
        if (filter.getContains() != null) {
            for (String s : filter.getContains()) {
                if (strings.contains(s)) return true;
            }
        }
        if (filter.getMatches() != null) {
            for (String s : filter.getMatches()) {
                if (strings.exactMatch(s)) return true;
            }
        }
        if (filter.getStartsWith() != null) {
            for (String s : filter.getStartsWith()) {
                if (strings.startsWith(s)) return true;
            }
        }
        return false;
    }

    private static boolean versionInRange(String version, String min, String max) {
        VersionCompare current = new VersionCompare(version);
        // A missing bound leaves that side open. Both bounds are inclusive under VersionCompare's
        // ordering.
        if (min != null && current.compareTo(new VersionCompare(min)) < 0) {
            return false;
        }
        return max == null || current.compareTo(new VersionCompare(max)) <= 0;
    }
}
