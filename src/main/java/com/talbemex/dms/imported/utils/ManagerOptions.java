/*
 * parseOptions lays the reader options over the defaults set at the fields; a key that is absent
 * leaves its field as it was, so repeated calls merge, and null options change nothing.
 */
package com.talbemex.dms.imported.utils;

import com.talbemex.dms.readers.ReaderOptions;

/**
 * The Manager's part of the reader options. The camera KB is local unless "CameraKbLocal" is "0";
 * its JSON comes from "CameraKbJson". "DisableCheckIn" and "LogSchedulerData" are on when "1".
 */
public class ManagerOptions {
    public boolean mCameraKbLocal = true;
    public String mCameraKbJson = null;
    public boolean mDisableCheckIn = false;
    public boolean mLogSchedulerData = false;

    public void parseOptions(ReaderOptions options) {
        if (options == null) {
            return;
        }
        String value = options.getValue("CameraKbLocal");
        if (value != null) {
            // Only the exact text "0" turns the local KB off; "false" or "no" keep it on.
            mCameraKbLocal = !value.equals("0");
        }
        value = options.getValue("CameraKbJson");
        if (value != null) {
            mCameraKbJson = value;
        }
        value = options.getValue("DisableCheckIn");
        if (value != null) {
            // Needs exactly "1"; any other text, "true" included, sets it to false.
            mDisableCheckIn = value.equals("1");
        }
        value = options.getValue("LogSchedulerData");
        if (value != null) {
            mLogSchedulerData = value.equals("1");
        }
    }

    public boolean isCameraKbLocal() {
        return mCameraKbLocal;
    }

    public String getCameraKbJson() {
        return mCameraKbJson;
    }

    public boolean isDisableCheckIn() {
        return mDisableCheckIn;
    }

    public boolean isLogSchedulerDataEnabled() {
        return mLogSchedulerData;
    }
}
