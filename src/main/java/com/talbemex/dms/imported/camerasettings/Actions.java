/*
 * Holds one rule action's name and parameters. CameraOptimizer reads only the parameters and skips
 * actions whose parameters are null.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * One action of a camera-settings rule and its parameters.
 */
public class Actions {
    public String action;
    public Parameters parameters;

    public void setAction(String action) {
        this.action = action;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
