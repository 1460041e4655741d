package com.talbemex.dms.helpers.camerahelper.blacklist;

/**
 * Helper class to wrap Camera info
 */
public class CameraInfoEntry {
    /**
     * osVersion may be Camera2Blacklist.All_Versions to match every version.
     */
    public CameraInfoEntry(String model, int osVersion) {
        this.mModel = model;
        this.mOsVersion = osVersion;
    }

    public String mModel;
    public int mOsVersion;
}
