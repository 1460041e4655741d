package com.talbemex.dms.payload;

import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExpandedFreshInfo object is a wrapper around an Expanded Fresh CPM containing Price, GTIN, Weight, Count, and SellBy
 *
 * Use the getExpandedFreshInfo call on a Expanded Fresh CPM to get the Expanded Fresh data.  This call
 * will return NULL if there is not valid Expanded Fresh data.
 *
 */
public class ExpandedFreshInfo {

    public final static String TAG = ExpandedFreshInfo.class.getName();

    /**
     * All values are kept as the strings the helper produced, with no numeric or date parsing.
     */
    public String mPrice = null;
    public String mGtin14 = null;
    public String mWeightLb = null;
    public String mWeightKg = null;
    public String mItemCount = null;
    public String mSellByDate = null;
    public String mDataBar = null;
    public String mDescription = null;

    public ExpandedFreshInfo(final String price,
                              final String gtin,
                              final String weightLb,
                              final String weightKg,
                              final String itemCount,
                              final String sellByDate,
                              final String dataBar) {

        mPrice = price;
        mGtin14 = gtin;
        mWeightLb = weightLb;
        mWeightKg = weightKg;
        mItemCount = itemCount;
        mSellByDate = sellByDate;
        mDataBar = dataBar;
        // Computed once here, after all fields are set. Later writes to the public fields are not
        // reflected in it.
        mDescription = describe();

    }

    static {

        // Loaded once at class initialisation; expandedFreshHelper needs it.
        System.loadLibrary("Utils");

    }

    public native static String expandedFreshHelper( final String value );

    /**
     * describe
     *
     * @return String describing the important contents of the set
     */
    private String describe() {

        // Values print via %s, so a null field shows as "null".
        return String.format("ExpandedFreshInfo( Gtin14:%s price:%s weightLb:%s weightKg:%s itemCount:%s " +
                "sellByDate:%s databar:%s)", mGtin14, mPrice, mWeightLb, mWeightKg, mItemCount, mSellByDate, mDataBar);

    }

    /**
     * getExpandedFreshInfo - populates ExpandedFreshInfo if this is an Expanded Fresh CPM
     *
     * @param cpmPath CPM path of the payload
     */
    public static ExpandedFreshInfo getExpandedFreshInfo(final String cpmPath) {

        final CpmBase rp = new CpmBase(cpmPath);

        // Only image CPMs whose protocol contains "KE" and whose version contains "v9" are
        // decoded; everything else returns null.
        if (rp.isImage()) {

            if (rp.getProtocol().contains("KE") && rp.getVersion().contains("v9")) {

                // helper input is "<version>.<value>"
                String versionAndValue = String.format("%s.%s", rp.getVersion(), rp.getValue());

                String json = expandedFreshHelper(versionAndValue);
                // A null helper result means no Expanded Fresh data, so the method returns null.
                if (json != null) {
                    return parseJson(json);
                }

            }

        }

        return null;

    }

    /**
     * Builds the object from helper JSON. All seven keys are required, and a missing one makes the
     * whole result null.
     */
    public static ExpandedFreshInfo parseJson(final String json) {

        ExpandedFreshInfo expandedFreshInfo = null;

        try {

            final JSONObject jObj = new JSONObject(json);
            // Key names differ from the field names (gtin14Value, count, sellbyData) and must
            // match the helper output exactly.
            final String price = jObj.getString("price");
            final String gtin14 = jObj.getString("gtin14Value");
            final String weightLb = jObj.getString("weightLb");
            final String weightKg = jObj.getString("weightKg");
            final String itemCount = jObj.getString("count");
            final String sellByDate = jObj.getString("sellbyData");
            final String dataBar = jObj.getString("databar");
            expandedFreshInfo = new ExpandedFreshInfo(price, gtin14, weightLb, weightKg, itemCount, sellByDate, dataBar);

        } catch (JSONException e) {

            // Logs the entire input at debug level; the return value stays null.
            Log.d(TAG, "Invalid json format: " + json );

        }

        return expandedFreshInfo;

    }

    /**
     * getPrice
     *
     * @return String representing a price
     */
    public String getPrice() {

        return mPrice;

    }

    /**
     *  getGtin14 = 14 digit GTIN
     *
     * @return String representing GTIN
     */
    public String getGtin14() {

        return mGtin14;

    }

    /**
     * getWeightLb
     *
     * @return String representing weight in pounds
     */
    public String getWeightLb() {

        return mWeightLb;
    }

    /**
     * getWeightKg
     *
     * @return String representing weight in kg
     */
    public String getWeightKg() {

        return mWeightKg;

    }

    /**
     * getItemCount
     *
     * @return String representing count
     */
    public String getItemCount() {

        return mItemCount;

    }

    /**
     * getSellByDate
     *
     * @return String representing SellBy data
     */
    public String getSellByDate() {

        return mSellByDate;

    }



    /**
     * getDataBar - returns databar number
     *
     * @return String representing DataBar
     */
    public String getDataBar() {

        return mDataBar;

    }

    /**
     * getDescription - returns a detailed description of the data fields
     *
     * @return String representing a description
     */
    public String getDescription() {

        return mDescription;

    }

}
