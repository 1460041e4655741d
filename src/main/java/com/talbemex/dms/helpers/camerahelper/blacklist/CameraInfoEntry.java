package com.talbemex.dms.helpers.camerahelper.blacklist;

/**
 * Helper class to wrap Camera info
 */
public class CameraInfoEntry {
    /**
     * mOsVersion may be Camera2Blacklist.All_Versions to match every version.
     */
    public CameraInfoEntry(String mModel, int mOsVersion) {
        this.mModel = mModel;
        this.mOsVersion = mOsVersion;
    }

    public String mModel;
    public int mOsVersion;
}
