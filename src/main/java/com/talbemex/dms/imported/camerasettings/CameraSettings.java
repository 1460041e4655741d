/*
 * Plain data holder that KB parsing fills through its setters and that later carries the chosen
 * rule's name; getRules hands back the stored list itself, not a copy, and docType and platform
 * have setters but no getters, so other code reads them through the public fields.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * A camera-settings knowledge base (KB) as KBParser reads it, plus the name of the rule that
 * CameraOptimizer chose from it for this device.
 */
public class CameraSettings {
    public String docType;
    public String kbVersion;
    public String platform;
    public List<Rules> rules;
    public String kbRuleName;

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getKBVersion() {
        return kbVersion;
    }

    public void setKbVersion(String kbVersion) {
        this.kbVersion = kbVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<Rules> getRules() {
        return rules;
    }

    public void setRules(List<Rules> rules) {
        this.rules = rules;
    }

    public String getKBRuleName() {
        return kbRuleName;
    }

    public void setKBRuleName(String kbRuleName) {
        this.kbRuleName = kbRuleName;
    }
}
