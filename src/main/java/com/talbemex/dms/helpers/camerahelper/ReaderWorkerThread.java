/*
 * Consumes camera preview frames on its own thread. Each pass pops a buffer from the shared frame
 * queue and passes it, with the queue's current frame size, to the camera object. It then queues
 * the buffer for return, so the preview callback can give it back to the camera. stopReader sets
 * the stop flag and tells the queue to stop the reader.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;

public final class ReaderWorkerThread extends Thread {

    public static final String TAG = "ReaderWorkerThread";       // Object tag for logging.

    public final FrameQueue        mQueue;
    public       boolean           mStop;
    public       CameraHelper      mCameraObject;


    public ReaderWorkerThread() {
        mCameraObject = null;
        mStop = false;
        mQueue = FrameQueue.getInstance();
    }

    @Override
    public void run() {

        mCameraObject = CameraWrapper.get().getCameraObject();

        while (!mStop) {
            byte[] buffer = mQueue.popFrame();

            if (mCameraObject == null) {
                // The camera object is looked up again on each pass until one is available,
                // because it may still be null when the thread starts.
                mCameraObject = CameraWrapper.get().getCameraObject();
            }

            if (buffer != null && !mQueue.isShuttingDown()) {
                Point previewSize = mQueue.getFrameSize();
                try {
                    mCameraObject.onPreviewFrame(buffer, previewSize.x, previewSize.y);
                } catch (Exception e) {

                }
                // The buffer is queued for return whether or not onPreviewFrame threw, so the
                // preview callback can still hand it back to the camera.
                mQueue.queueFrameForReturn(buffer);
            }
        }

    }

    public void stopReader() {
        mStop = true;
        mQueue.stopReader();
    }
}
