/*
 * Thin trigger over the KBDownload singleton: start and reset each run one download on the
 * caller's own thread.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * Starts the camera-settings KB download; reset starts it again after a failed download.
 */
public class KBScheduler {

    public void start() {
        KBDownload.getInstance().download();
    }

    public void reset() {
        start();
    }
}
