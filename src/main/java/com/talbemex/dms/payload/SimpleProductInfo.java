/*
 * Turns a CPM string into simple product data: a GTIN-14, a UPC-E and an optional typed extra
 * field. getSimpleProductInfo applies the same image, "KE" and "v9" screen as the SGTIN path,
 * sends "version.value" to the native simpleProductHelper, and parses the JSON it returns. A
 * failure at any step yields null.
 */
package com.talbemex.dms.payload;

import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Allows for flexible optional information about the content found in an Image read payload.
 * <p>Provides a standard wrapper for Simple Product.
 *
 */
public class SimpleProductInfo {

    public static final String TAG = SimpleProductInfo.class.getName();

    /**
     * Loads the native library that simpleProductHelper is bound to when the class is first
     * initialised.
     */
    static
    {
        System.loadLibrary ("Utils");
    }

    public String mGtin14 = null;
    public String mUpcE = null;
    public String mExtraData = null;
    public String mExtraDataType = null;

    public String description = null;

    public SimpleProductInfo(String gtin14, String upce, String extraDataType, String extraData) {
        this.mGtin14 = gtin14;
        this.mUpcE = upce;
        this.mExtraDataType = extraDataType;
        this.mExtraData = extraData;
        // Built once from the values just assigned, so later changes to the public fields leave it
        // unchanged.
        this.description = describe();
    }


    private String describe() {
        return String.format("SimpleProductInfo( gtin14:%s upce:%s extraDataType:%s extraData:%s)",
                mGtin14, mUpcE, mExtraDataType, mExtraData);

    }

    public static SimpleProductInfo getSimpleProductInfo(String cpm) {
        CpmBase cpmBase = new CpmBase(cpm);
        if (cpmBase.isImage() && cpmBase.getProtocol().contains("KE") && cpmBase.getVersion().contains("v9")) {
            String versionAndValue = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
            // A null from native code skips parsing and falls through to the null return.
            String json = SimpleProductInfo.simpleProductHelper(versionAndValue);
            if (json != null) {
                return parseJson(json);
            }
        }
        return null;
    }

    /**
     * Example: null and "" both give null, while "0" passes through unchanged.
     */
    public static String makeNullIfEmpty(String value) {
        return (value == null || value.length() == 0) ? null : value;
    }

    /**
     * All four keys must be present, or JSONException is logged and null is returned. Only gtin14
     * and upce are then normalised, so extraDataType and extraData can stay as empty strings.
     */
    public static SimpleProductInfo parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            String gtin14 = jsonObject.getString("gtin14");
            String upce = jsonObject.getString("upce");
            String extraDataType = jsonObject.getString("extraDataType");
            String extraData = jsonObject.getString("extraData");

        	gtin14 = makeNullIfEmpty(gtin14);
			upce = makeNullIfEmpty(upce);

            return new SimpleProductInfo(gtin14, upce, extraDataType, extraData);

        } catch (JSONException e) {
            Log.d(TAG, "Invalid json format: " + json);
        }
        return null;
    }

    public native static String simpleProductHelper(String cpmString);

    /**
     * Extra data values are option so these could be null or empty string depending on input payload
     */
    public String getExtraData() {
        return mExtraData;
    }

    public String getExtraDataType() {
        return mExtraDataType;
    }

    /**
     * @return gtin14
     */
    public String getGtin14() {
        return mGtin14;
    }

    /**
     * @return upce
     */
    public String getUpcE() {
        return mUpcE;
    }

}
