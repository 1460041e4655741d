package com.talbemex.dms.payload;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataBarInfo object is a wrapper around a Databar CPM containing Databar AI application data
 *
 * Use the getDataBarInfo to get a list of DataBarInfo objects from a CPM that contains AI codes.
 * This call will return NULL if there are no databar AI codes.
 *
 */
public class DataBarInfo {

    public final static String TAG = DataBarInfo.class.getName();

    public String AI;               //the AI code used to construct the DataBar
    public String Description;      //the description of the AI code
    public String Value;            //the value of the DataBar

    public DataBarInfo( final String AI, final String description, final String value ) {

        this.AI = AI;
        this.Description = description;
        this.Value = value;

    }

    static {

        // Loaded once when the class is initialised; databarHelper cannot run without it.
        System.loadLibrary("Utils");

    }

    /**
     * Returns JSON for parseJson, or null, which getDataBarInfo passes on as null.
     */
    public native static String databarHelper( final String value );

    /**
     * describe - a description of all of the interesting properties in this DataBarInfo set.
     *
     * @param dataBarInfo set to describe
     * @return String describing the important contents of the set
     */
    public static String describe(final List<DataBarInfo> dataBarInfo) {

        final StringBuilder sbDesc = new StringBuilder();

        // An empty list gives an empty string, not an empty "DataBarInfo ( )" frame. A null list
        // throws NullPointerException.
        if (dataBarInfo.size() > 0) {

            sbDesc.append("DataBarInfo ( ");

            for (DataBarInfo dbi : dataBarInfo) {
                sbDesc.append(String.format("(AI: %s Value: %s Description: %s) ", dbi.AI, dbi.Value, dbi.Description));
            }

            sbDesc.append(" )");

        }

        return sbDesc.toString();

    }

    /**
     * getDataBarInfo - provides a data structure helpfully populated with DataBarInfo objects
     *
     * @param payload CPM
     * @return list of DataBarInfo objects or null
     */
    public static List<DataBarInfo> getDataBarInfo( final String payload ) {

        final RawPayload rp = new RawPayload(payload);

        // Any other protocol yields null rather than an empty list.
        if (rp.getProtocol().contains("DATABAR")) {

            final String json = databarHelper(rp.getBaseValue());
            if (json != null) {
                return parseJson(json);
            }

        }

        return null;

    }


    /**
     * GetDescriptions - Methods to retrieve the description field of the list of DataBarInfo objects
     *
     * @param dbi set of DataBarInfo objects to describe
     * @return String of the description fields
     */
    public static String getDescriptions(final List<DataBarInfo> dbi) {

        // Returns the full describe output, including AI and Value, not only the descriptions.
        return describe(dbi);

    }

    /**
     * getFormatted - Methods to retrieve the formatted fields of the list of DataBarInfo objects
     *
     * @param dbi set of DataBarInfo objects to format
     * @return String of the formatted AI fields
     */
    public static String getFormatted(final List<DataBarInfo> dbi) {

        final StringBuilder formatted = new StringBuilder();

        if (dbi.size() > 0) {

            for (DataBarInfo datafield : dbi) {
                // Each entry is "(AI)Value" with no separator; AI "01" with value "123" appends
                // "(01)123".
                formatted.append(String.format("(%s)%s", datafield.AI, datafield.Value));
            }

        }

        return formatted.toString();

    }

    /**
     * parseJson
     *
     * @param json set of DataBarInfo objects to parse
     * @return List of the AI fields parsed into a structure of DataBarInfo objects, or null
     */
    public static List<DataBarInfo> parseJson(final String json) {

        List<DataBarInfo> receivedListOfDataBarInfo = null;

        try {

            final JSONObject jObj = new JSONObject(json);
            // A missing AI_List key throws, and the method returns null.
            final JSONArray jsonArray = jObj.getJSONArray("AI_List");

            // An empty array also returns null, never an empty list.
            if (jsonArray.length() > 0) {
                receivedListOfDataBarInfo = new ArrayList<DataBarInfo>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    final JSONObject record = jsonArray.getJSONObject(i);
                    // A record lacking AI, Description or Value throws, discarding the whole list
                    // built so far.
                    final String AI = record.getString("AI");
                    final String description = record.getString("Description");
                    final String value = record.getString("Value");
                    final DataBarInfo dbInfo = new DataBarInfo(AI, description, value);
                    receivedListOfDataBarInfo.add(dbInfo);

                }
            }

        } catch (JSONException e) {

            // Logs the entire input at debug level.
            Log.d(TAG, "Invalid json format: " + json );
            receivedListOfDataBarInfo = null;

        }

        return receivedListOfDataBarInfo;

    }

    /**
     * getAI - the AI code used to construct the DataBarInfo
     *
     * @return String representing the AI code
     */
    public String getAI() {

        return AI;

    }

    /**
     * getAIDescription - the description of the AI code
     *
     * @return String representing the AI description
     */
    public String getAIDescription() {

        return Description;

    }

    /**
     * getValue  - the value of the DataBarInfo object
     *
     * @return String representing the value
     */
    public String getValue() {

        return Value;

    }

}
