/*
 * Decides whether the Camera2 API may be used on a device. It matches the device's model string
 * and OS version against a fixed list of excluded entries, and reports support only when no entry
 * matches.
 */
package com.talbemex.dms.helpers.camerahelper.blacklist;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Camera2 Blacklist
 *
 * This class provides the method to check whether current
 * configuration supports Camera2 API.
 */
public class Camera2Blacklist {

    public final static int All_Versions = -1;         // Define all versions flag

    public static boolean isSupported(final String deviceModel, final int osVersion) {
        boolean supported = true;

        for (final CameraInfoEntry blackEntry :
                mDevices) {
            // Matching is by substring, so a model such as "LG-H950" hits the "H950" entry. An
            // entry's version must equal osVersion unless it is All_Versions.
            if (deviceModel.contains(blackEntry.mModel)
                    && (blackEntry.mOsVersion == All_Versions || blackEntry.mOsVersion == osVersion)) {
                supported = false;
                break;
            }
        }

        return supported;
    }

    /**
     * Only the Nexus 5 entry is limited to one version, Lollipop; every other listed model is
     * excluded on all versions.
     */
    public static final List<CameraInfoEntry> mDevices = Arrays.asList(
        new CameraInfoEntry("Nexus 5", Build.VERSION_CODES.LOLLIPOP),
        new CameraInfoEntry("F510", All_Versions),
        new CameraInfoEntry("H950", All_Versions),
        new CameraInfoEntry("H955", All_Versions),
        new CameraInfoEntry("H959", All_Versions),
        new CameraInfoEntry("LS996", All_Versions),
        new CameraInfoEntry("US995", All_Versions),
        new CameraInfoEntry("HTC U Play", All_Versions),
        new CameraInfoEntry("HTC Desire 10 pro", All_Versions)
    );
}
