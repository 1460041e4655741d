/*
 * Holder for one action's parameters; every value, width and height included, stays a string, so
 * callers parse numbers themselves and a value the KB leaves out is simply null.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * The parameters of a camera-settings action: a resolution and the camera settings as
 * "key=value;" pairs.
 */
public class Parameters {
    public String width;
    public String height;
    public String limited;
    public String postProcessing;
    /**
     * The pairs stay one string; nothing here splits them, so each reader parses them itself.
     */
    public String cameraCorrections;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * limited and postProcessing have setters only; other code reads them through the public
     * fields.
     */
    public void setLimited(String limited) {
        this.limited = limited;
    }

    public void setPostProcessing(String postProcessing) {
        this.postProcessing = postProcessing;
    }

    public String getCameraCorrections() {
        return cameraCorrections;
    }

    public void setCameraCorrections(String cameraCorrections) {
        this.cameraCorrections = cameraCorrections;
    }
}
