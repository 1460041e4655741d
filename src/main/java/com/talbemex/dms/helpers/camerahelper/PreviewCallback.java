package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.util.Log;

public class PreviewCallback implements Camera.PreviewCallback {

    public static final String TAG = "PreviewCallback";

    public static PreviewData mPreviewData;
    public final FrameQueue mFrameQueue;

    public PreviewCallback() {
        mPreviewData = new PreviewData();
        mFrameQueue = FrameQueue.getInstance();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Any buffer that pushFrame hands back goes straight back to the camera, so the camera has
        // a buffer to fill again.
        byte[] returnBuffer = mFrameQueue.pushFrame(data, mPreviewData.mPreviewSize.width, mPreviewData.mPreviewSize.height);
        if (returnBuffer != null) {
            camera.addCallbackBuffer(returnBuffer);
        }

        byte[] buffer;
        // Buffers the reader has finished with are given back to the camera here, so preview
        // frames keep arriving; under the queue's lock, so getLastFrame never copies one the
        // camera is refilling.
        mFrameQueue.mFrameLock.lock();
        try {
            while ((buffer = mFrameQueue.mReturnFrames.poll()) != null) {
                camera.addCallbackBuffer(buffer);
            }
        } finally {
            mFrameQueue.mFrameLock.unlock();
        }
    }

    /**
     * Must be called before the first frame arrives, because onPreviewFrame reads the width and
     * height from mPreviewSize.
     */
    public void setPreviewData(int format, final Camera.Size size) {
        mPreviewData.mPreviewSize   = size;
        mPreviewData.mPreviewFormat = format;
        Log.v(TAG, "Preview size: "+size.width+"x"+size.height);
    }

    public class PreviewData {
        public Camera.Size mPreviewSize;
        public int mPreviewFormat;

        private PreviewData() {}
    }

}
