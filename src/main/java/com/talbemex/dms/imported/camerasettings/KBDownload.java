/*
 * Process-wide singleton whose download never fetches anything: each call logs, clears the pending
 * flag and marks the attempt failed, so after any call isLastDownloadSuccessful and
 * isPendingDownload both return false, the same as before the first call.
 */
package com.talbemex.dms.imported.camerasettings;

import android.util.Log;

/**
 * Downloads the camera-settings KB. No KB server address exists for this SDK, so a download
 * attempt ends at once as unsuccessful and the KB stays the one given in the options.
 */
public class KBDownload {
    public static final String TAG = "KBDownload";
    public static KBDownload mInstance;

    public boolean mLastDownloadSuccessful = false;
    public boolean mPendingDownload = false;

    /**
     * Created lazily on first use; synchronized so that two first callers still share one
     * instance.
     */
    public static synchronized KBDownload getInstance() {
        if (mInstance == null) {
            mInstance = new KBDownload();
        }
        return mInstance;
    }

    public void download() {
        Log.d(TAG, "No camera KB server is configured; nothing downloaded");
        mLastDownloadSuccessful = false;
        mPendingDownload = false;
    }

    public boolean isLastDownloadSuccessful() {
        return mLastDownloadSuccessful;
    }

    public boolean isPendingDownload() {
        return mPendingDownload;
    }
}
