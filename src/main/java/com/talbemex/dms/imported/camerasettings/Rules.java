/*
 * Data holder for one KB rule as parsed: four device filters, four version bounds and the list of
 * actions to apply. Nothing here evaluates a rule; the bounds are kept as strings, so comparing
 * them with the running SDK or OS version is left to the caller, and an absent bound stays null.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * A camera-settings rule: the devices and versions it applies to, and its actions.
 */
public class Rules {
    public String ruleName;
    /**
     * Stored and returned as the same list object, so edits made through getActions change the
     * rule itself.
     */
    public List<Actions> actions;
    /**
     * Null when the KB gives no such filter; ModelName, Hardware and Manufacturer subclass
     * MatchBase and add nothing of their own.
     */
    public ModelName modelName;
    public Brand brand;
    public Hardware hardware;
    public Manufacturer manufacturer;
    /**
     * Held as text, so a numeric comparison needs parsing first; compared as plain strings, a
     * bound of 10 would sort before 9.
     */
    public String minDMSDKVersion;
    public String maxDMSDKVersion;
    public String minOSVersion;
    public String maxOSVersion;

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public List<Actions> getActions() {
        return actions;
    }

    public void setActions(List<Actions> actions) {
        this.actions = actions;
    }

    public ModelName getModelName() {
        return modelName;
    }

    public void setModelName(ModelName modelName) {
        this.modelName = modelName;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public Hardware getHardware() {
        return hardware;
    }

    public void setHardware(Hardware hardware) {
        this.hardware = hardware;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(Manufacturer manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getMinDMSDKVersion() {
        return minDMSDKVersion;
    }

    public void setMinDMSDKVersion(String minDMSDKVersion) {
        this.minDMSDKVersion = minDMSDKVersion;
    }

    public String getMaxDMSDKVersion() {
        return maxDMSDKVersion;
    }

    public void setMaxDMSDKVersion(String maxDMSDKVersion) {
        this.maxDMSDKVersion = maxDMSDKVersion;
    }

    public String getMinOSVersion() {
        return minOSVersion;
    }

    public void setMinOSVersion(String minOSVersion) {
        this.minOSVersion = minOSVersion;
    }

    public String getMaxOSVersion() {
        return maxOSVersion;
    }

    public void setMaxOSVersion(String maxOSVersion) {
        this.maxOSVersion = maxOSVersion;
    }
}
