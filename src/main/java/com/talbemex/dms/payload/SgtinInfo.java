/*
 * Turns a CPM string into a structured SGTIN record. getSgtinInfo screens the CPM with CpmBase,
 * passes "version.value" to the native sgtinHelper, and hands the JSON that returns to parseJson,
 * which builds the object. A failure at any step yields null. Instances hold the seven fields as
 * public strings, plus a description built once in the constructor.
 */
package com.talbemex.dms.payload;

import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Allows for flexible optional information about the content found in an Image read payload.
 * <p>Provides a standard wrapper for SGTIN.
 *
 */
public class SgtinInfo {

    public static final String TAG = SgtinInfo.class.getName();

    /**
     * Runs when the class is first initialised, so the native library that sgtinHelper is bound to
     * is loaded before any member is first used.
     */
    static
    {
        System.loadLibrary ("Utils");
    }

    public String gtin14 = null;
    public String sgtin = null;
    public String companyPrefix = null;
    public String indicatorDigit = null;
    public String itemReference = null;
    public String serialNumber = null;
    public String filterValue = null;

    public String description = null;

    public SgtinInfo(String gtin14, String sgtin, String indicatorDigit, String companyPrefix, String itemReference, String serialNumber, String filterValue) {
        this.gtin14 = gtin14;
        this.sgtin = sgtin;
        this.indicatorDigit = indicatorDigit;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serialNumber = serialNumber;
        this.filterValue = filterValue;
        // The description is a one-time snapshot, so later writes to the public fields do not
        // change it.
        this.description = describe();
    }

    private String describe() {
        return String.format("DMSgtinInfo( gtin14:%s sgtin:%s companyPrefix:%s indicatorDigit:%s itemReference:%s serialNumber:%s filterValue:%s)",
                gtin14, sgtin, companyPrefix, indicatorDigit, itemReference, serialNumber, filterValue);

    }
    /**
     * Gets the SGTIN corresponding to the decoded payload.
     * @param cpm CPM string of the Talbemex payload.
     * @return A SgtinInfo object if CPM is valid protocol for SGTIN (KE v9), otherwise null.
     */
    public static SgtinInfo getSgtinInfo(String cpm) {
        CpmBase cpmBase = new CpmBase(cpm);
        // All three checks must pass. A CPM that is not an image, whose protocol lacks "KE" or
        // whose version lacks "v9" returns null without calling native code.
        if (cpmBase.isImage() && cpmBase.getProtocol().contains("KE") && cpmBase.getVersion().contains("v9")) {
            // Example: version "v9" and value "ABC" give "v9.ABC" as the native input.
            String versionAndValue = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
            String json = SgtinInfo.sgtinHelper(versionAndValue);
            if (json != null) {
                return parseJson(json);
            }
        }
        return null;
    }

    /**
     * Each of the seven keys is read with getString, so one missing key raises JSONException. That
     * exception is logged and gives a null result, never a partly filled object.
     */
    public static SgtinInfo parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            String gtin14 = jsonObject.getString("gtin14");
            String sgtin = jsonObject.getString("sgtin");
            String indicatorDigit = jsonObject.getString("indicatorDigit");
            String companyPrefix = jsonObject.getString("companyPrefix");
            String itemReference = jsonObject.getString("itemReference");
            String serialNumber = jsonObject.getString("serialNumber");
            String filterValue = jsonObject.getString("filterValue");

            return new SgtinInfo(gtin14, sgtin, indicatorDigit, companyPrefix, itemReference, serialNumber, filterValue);

        } catch (JSONException e) {
            Log.d(TAG, "Invalid json format: " + json);
        }
        return null;
    }

    public native static String sgtinHelper(String cpmString);

    /**
     * @return companyPrefix
     */
    public String getCompanyPrefix() {
        return companyPrefix;
    }

    /**
     * @return Description of the Sgtin
     */
    public String getDescription() {
        return description;
    }

    /**
     * Null or empty gives 0 and "3" gives 3. Any non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    public long getFilterValue() {
        return (filterValue == null || filterValue.isEmpty())
            ? 0
            : Long.parseLong(filterValue);
    }

     /**
      * Uses the same null-or-empty rule as getFilterValue but returns the text unparsed, so it
      * never throws.
      */
     public String getFilterValueAsString() {
        return (filterValue == null || filterValue.isEmpty())
            ? "0"
            : filterValue;
    }

    /**
     * @return gtin14
     */
    public String getGtin14() {
        return gtin14;
    }

    /**
     * @return indicatorDigit
     */
    public String getIndicatorDigit() {
        return indicatorDigit;
    }

    /**
     * @return itemReference
     */
    public String getItemReference() {
        return itemReference;
    }

    /**
     * @return serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return sgtin
     */
    public String getSgtin() {
        return sgtin;
    }
}
