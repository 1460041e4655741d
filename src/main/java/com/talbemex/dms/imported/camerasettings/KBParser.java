/*
 * Turns a JSON knowledge-base string into a CameraSettings object. initWithJson builds the root
 * JSONObject, parseKBHeaders copies three header strings, and parseRules walks the "rules" array,
 * building one Rules object per entry from its actions, four filters, version bounds and name. The
 * get* helpers swallow JSONException and return null, so a missing or mistyped key becomes a null
 * field rather than an error. mJsonObjKb is state shared by both parse steps and must be set
 * before they run, and mCameraSettings is created once per parser, so a later call overwrites its
 * headers and rules in place.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBParser {

    public final String TAG = KBParser.class.getName();
    public CameraSettings mCameraSettings = new CameraSettings();
    public JSONObject mJsonObjKb;


    /**
     * Yields null when the key is absent or its value is not an array, which is why every caller
     * null-checks the result.
     */
    private JSONArray getJsonArray(String key, JSONObject jsonObject) {
        JSONArray jsonArray = null;

        try {
            jsonArray = jsonObject.getJSONArray(key);
        } catch (JSONException e) {
        }

        return jsonArray;
    }

    private JSONObject getJsonItem(String key, JSONObject jsonObject) {
        JSONObject item = null;
        try {
            item = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
        }

        return item;
    }

    private String getJsonString(String key, JSONObject jsonObject) {
        String value = null;
        try {
            value = jsonObject.getString(key);
        } catch (JSONException e) {
        }

        return value;
    }

    /**
     * Yields null when "parameters" is absent, so such an action carries null parameters; each of
     * the five fields is null when its key is missing, and the "settings" key feeds the camera
     * corrections.
     */
    private Parameters getParameters(JSONObject jsonObject) {
        Parameters parameters = null;

        JSONObject jsonObjParams = getJsonItem("parameters", jsonObject);

        if (jsonObjParams != null) {
            parameters = new Parameters();

            parameters.setWidth(getJsonString("width", jsonObjParams));
            parameters.setHeight(getJsonString("height", jsonObjParams));
            parameters.setLimited(getJsonString("limited", jsonObjParams));
            parameters.setPostProcessing(getJsonString("postProcessing", jsonObjParams));
            parameters.setCameraCorrections(getJsonString("settings", jsonObjParams));
        }

        return parameters;
    }

    /**
     * Yields null rather than an empty list when "actions" is missing or empty; an entry that is
     * not an object stops the loop, keeping the actions built before it.
     */
    private List<Actions> parseActions(JSONObject jsonParent) {

        List<Actions> actionsList = null;
        Actions item = null;

        JSONArray array = getJsonArray("actions", jsonParent);

        if (array != null && array.length() > 0) {
            actionsList = new ArrayList<Actions>();

            for (int i = 0; i < array.length(); i++) {
                item = new Actions();
                try {
                    item.setAction(getJsonString("action", array.getJSONObject(i)));
                    item.setParameters(getParameters(array.getJSONObject(i)));
                    actionsList.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        return actionsList;
    }

    /**
     * The type string is both the JSON key and the selector for the subclass, and since these
     * names hold no regex characters, matches acts as plain equality; an unknown type gives null
     * even when its key exists. Callers cast the result to the subclass named by the same type, so
     * the two must stay paired.
     */
    private MatchBase parseFilter(String type, JSONObject json) {
        MatchBase item = null;

        JSONObject jsonObjParam = getJsonItem(type, json);
        if (jsonObjParam != null) {
            if (type.matches("modelName")) {
                item  = new ModelName();
            } else if (type.matches("brand")) {
                item = new Brand();
            } else if (type.matches("manufacturer")) {
                item = new Manufacturer();
            } else if (type.matches("hardware")) {
                item = new Hardware();
            }

            if (item != null) {
                item.setContains(toStringList(getJsonArray("contains", jsonObjParam)));
                item.setMatches(toStringList(getJsonArray("matches", jsonObjParam)));
                item.setStartsWith(toStringList(getJsonArray("startsWith", jsonObjParam)));
            }
        }

        return item;
    }

    private void parseKBHeaders() {
        mCameraSettings.setDocType(getJsonString("docType", mJsonObjKb));
        mCameraSettings.setKbVersion(getJsonString("kbVersion", mJsonObjKb));
        mCameraSettings.setPlatform(getJsonString("platform", mJsonObjKb));
    }

    /**
     * Unlike parseActions, an entry that is not an object throws out of initWithJson here; rules
     * are set to null when the array is missing or empty.
     */
    private void parseRules() throws JSONException {
        List<Rules> rulesList = null;
        Rules rule = null;

        JSONArray array = getJsonArray("rules", mJsonObjKb);

        if (array != null && array.length() > 0) {
            rulesList = new ArrayList<Rules>();
            JSONObject jsonObjRule = null;

            for (int i = 0; i < array.length(); i++) {
                rule = new Rules();
                jsonObjRule = array.getJSONObject(i);


                rule.setActions(parseActions(jsonObjRule));

                rule.setModelName((ModelName)parseFilter("modelName", jsonObjRule));
                rule.setBrand((Brand)parseFilter("brand", jsonObjRule));
                rule.setHardware((Hardware)parseFilter("hardware", jsonObjRule));
                rule.setManufacturer((Manufacturer)parseFilter("manufacturer", jsonObjRule));

                rule.setMaxDMSDKVersion(getJsonString("maxDMSDKVersion", jsonObjRule));
                rule.setMinDMSDKVersion(getJsonString("minDMSDKVersion", jsonObjRule));
                rule.setMaxOSVersion(getJsonString("maxOSVersion", jsonObjRule));
                rule.setMinOSVersion(getJsonString("minOSVersion", jsonObjRule));

                rule.setRuleName(getJsonString("ruleName", jsonObjRule));

                rulesList.add(rule);
            }
        }

        mCameraSettings.setRules(rulesList);
    }

    /**
     * Returns null for both a missing and an empty array, so a filter with "contains": [] looks
     * the same as one without the key; an element getString rejects ends the loop, keeping earlier
     * items.
     */
    private List<String> toStringList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        if (jsonArray.length() <= 0) {
            return null;
        }

        List<String> items = new ArrayList<String>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                items.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        return items;
    }

    /**
     * Null or empty input skips parsing and returns the current, possibly default, settings;
     * malformed JSON throws from the JSONObject constructor before any field changes.
     */
    public CameraSettings initWithJson(String jsonKb) throws JSONException {

        if (jsonKb != null && !jsonKb.isEmpty()) {
            mJsonObjKb = new JSONObject(jsonKb);
            parseKBHeaders();
            parseRules();
        }

        return mCameraSettings;
    }
}
