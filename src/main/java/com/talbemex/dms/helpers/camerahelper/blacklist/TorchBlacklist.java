package com.talbemex.dms.helpers.camerahelper.blacklist;

import java.util.LinkedList;
import java.util.List;

/**
 * Torch Blacklist
 *
 * This class provide possibility to check current configuration
 * parameters whether it support torch or not.
 */
public class TorchBlacklist {

    public static final List<String>   mBlackList = new LinkedList<>();

    static {
        mBlackList.add("Nexus One");
        mBlackList.add("Da Google Phone");
        mBlackList.add("Acer Liquid");
        mBlackList.add("HTC HD2");
        mBlackList.add("ADR6300");
        mBlackList.add("SPH-P100");
        mBlackList.add("Nexus One");
        mBlackList.add("Nexus One");
        mBlackList.add("Ally");
    }

    /**
     * This method provide check of current device whether it supports Torch Light.
     * @param model
     *            - device model name
     * @return
     *          - true if device supports Torch Light
     */
    public static boolean isSupported(final String model){
        // This is an exact, case-sensitive match on the whole model name, unlike the substring
        // test in Camera2Blacklist. A null model is reported as supported.
        return !mBlackList.contains(model);
    }
}
