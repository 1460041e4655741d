/*
 * Turns the JSON text from the native barcode reader into lists of corner locations, decoded
 * barcodes and timing entries, plus a frame number. The no-argument constructor creates the empty
 * lists, and parseJson appends to them. Location and barcode entries are parsed by
 * BarcodeLocation.parseJson and QRBarResult.parseJson, and timing entries by the inner PerfData.
 * Callers then check foundBarcode and foundLocation and read the first entry of each list.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeQRBarData
{
    public static final String TAG_Success = "success";
    public static final String TAG_Operation = "operation";
    public static final String TAG_Time = "time";
    public static final String TAG_Perfdata = "perfdata";
    public static final String TAG_Frame = "frame";

    public static final String TAG_Locations = "locations";
    public static final String TAG_Barcodes = "barcodes";


    /**
     * These lists are only ever appended to, so calling parseJson twice on one object adds the
     * second result after the first.
     */
    public List<QRBarResult> mBarcodes;
    public List<BarcodeLocation> mLocations;


    public List<PerfData> mPerfData;

    public boolean foundBarcode()
    {
        return mBarcodes.size() != 0;
    }

    public boolean foundLocation()
    {
        return mLocations.size() != 0;
    }

    /**
     * Only the first barcode is exposed; any further decoded barcodes stay in mBarcodes.
     */
    public QRBarResult getBarcodeData()
    {
        if (foundBarcode() == false)
            return null;

        return mBarcodes.get(0);
    }

    public int getFrameNumber() {
        return mFrame;
    }

    public BarcodeLocation getLocation()
    {
        if (foundLocation() == false)
            return null;

        return mLocations.get(0);
    }

    public List<PerfData> getPerfData() {
        return mPerfData;
    }




    public int mFrame;

    public NativeQRBarData()
    {
        mPerfData = new ArrayList<>();
        mLocations = new ArrayList<>();
        mBarcodes = new ArrayList<>();
    }

    /**
     * The boolean from parseJson is dropped here, so a failed parse still leaves a constructed
     * object, possibly partly filled and with mFrame still 0.
     */
    public NativeQRBarData(String jsonString)
    {
        this();
        parseJson(jsonString);
    }


    /**
     * "locations", "barcodes", "perfdata" and "frame" are all read with throwing getters. A
     * missing key or a non-object array element aborts the parse, logs the error and returns
     * false, and entries added before the failure stay in the lists. A single location or barcode
     * entry that fails its own parse returns null and is just skipped, and a PerfData entry that
     * reports failure is skipped the same way.
     */
    public boolean parseJson(String jsonString)
    {
        boolean bParsedOK = true;
        JSONArray jsonLocations;
        JSONArray jsonBarcodes;
        JSONArray jsonPerfData;

        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonLocations = jsonObject.getJSONArray(TAG_Locations);
            jsonBarcodes = jsonObject.getJSONArray(TAG_Barcodes);
            jsonPerfData = jsonObject.getJSONArray(TAG_Perfdata);


            if (jsonLocations != null)
            {
                for (int i = 0; i < jsonLocations.length(); i++)
                {
                    JSONObject jsonObj = jsonLocations.getJSONObject(i);
                    BarcodeLocation location = BarcodeLocation.parseJson(jsonObj);
                    if (location != null)
                        mLocations.add(location);
                }
            }

            if (jsonBarcodes != null)
            {
                for (int i = 0; i < jsonBarcodes.length(); i++)
                {
                    JSONObject jsonObj = jsonBarcodes.getJSONObject(i);
                    QRBarResult barcodeResult = QRBarResult.parseJson(jsonObj);
                    if (barcodeResult != null)
                        mBarcodes.add(barcodeResult);
                }
            }

            if (jsonPerfData != null)
            {
                for (int i = 0; i < jsonPerfData.length(); i++)
                {
                    JSONObject jsonObj = jsonPerfData.getJSONObject(i);
                    PerfData entry = new PerfData();
                    if (entry.parseJson(jsonObj))
                        mPerfData.add(entry);
                }

            }

            // The frame number is read after all three arrays are processed, so any earlier
            // failure leaves mFrame unchanged.
            mFrame = jsonObject.getInt(TAG_Frame);



        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
            bParsedOK = false;
        }

        return bParsedOK;
    }


    /**
     * An inner class, not a static one, so each instance needs an enclosing NativeQRBarData;
     * parseJson creates its entries from inside that object.
     */
    public class PerfData
    {
        public int mOperation;
        public int mTime;
        public boolean mSuccess;

        /**
         * On a missing or non-int key this returns false, and fields read before the failure keep
         * their new values.
         */
        public boolean parseJson(JSONObject jsonobj)
        {
            boolean bParsedOK = true;
            try
            {
                mOperation = jsonobj.getInt(TAG_Operation);
                mTime = jsonobj.getInt(TAG_Time);
                // Any non-zero int counts as success, for example 1 or -1, and only 0 counts as
                // failure.
                mSuccess = jsonobj.getInt(TAG_Success) != 0;

            }
            catch (JSONException exception)
            {
                exception.printStackTrace();
                bParsedOK = false;
            }
            return bParsedOK;
        }
    }
}
