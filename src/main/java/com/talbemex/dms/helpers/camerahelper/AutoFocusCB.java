package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The focus callback listens to focus results and requests possibly new focus operations with a fixed period.
 * The delay time between subsequent auto focus operations is {@link AutoFocusCB#AUTOFOCUS_WAIT_MS} ms.
 *
 */
public final class AutoFocusCB implements Camera.AutoFocusCallback {

    public static final String TAG = AutoFocusCB.class.getSimpleName();
    public static final long AUTOFOCUS_WAIT_MS = 1500L;

    public static final int MSG_DO_FOCUS = 100;
    public static final int MSG_END_FOCUS = 101;

    public final FocusHandler mHandler = new FocusHandler(this);
    public final Camera mCamera;
    public boolean mIsActive;

    public AutoFocusCB(final Camera theCamera) {
        mCamera = theCamera;
        // Focusing starts at construction; the first attempt runs after AUTOFOCUS_WAIT_MS.
        start();
    }

    /**
     * Starts focusing sequence.
     *
     * Calling start multiple times is ok - simply, nothing is done, if already active.
     */
    private synchronized void start() {
        if (!mIsActive) {
            mIsActive = true;
            startAFOperation();
        }
    }

    /**
     * Schedules an autofocus operation on the camera after the wait period.
     */
    private void startAFOperation() {
        if (mIsActive) {
            final Message msg = mHandler.obtainMessage(MSG_DO_FOCUS);
            mHandler.sendMessageDelayed(msg, AUTOFOCUS_WAIT_MS);
        }
    }

    /**
     * Stops the autofocus sequence.
     */
    private synchronized void stop() {
        if (mIsActive) {
            mIsActive = false;
            // Queued focus requests are dropped first; a callback still in flight then finds
            // mIsActive false and schedules nothing.
            mHandler.removeMessages(MSG_DO_FOCUS);
            mHandler.obtainMessage(MSG_END_FOCUS).sendToTarget();
        }
    }

    /**
     * Callback called when focus has been found and completed.
     *
     * @see Camera.AutoFocusCallback#onAutoFocus(boolean, Camera)
     */
    @Override
    public synchronized void onAutoFocus(final boolean success, final Camera theCamera) {
        // Reschedules whether or not focus succeeded, so while active the camera refocuses 1500 ms
        // after each completed attempt.
        startAFOperation();
    }

    /**
     * Runs the focusing and the cancelling of auto focus on the main thread.
     */
    public static class FocusHandler extends Handler {

        public final WeakReference<AutoFocusCB> mCallback;

        public FocusHandler(final AutoFocusCB callback) {
            // Tied to the main looper, so autoFocus and cancelAutoFocus run on the main thread
            // whichever thread created the handler.
            super(Looper.getMainLooper());

            // A weak reference lets this callback be collected while delayed messages are still
            // queued; those messages then do nothing.
            mCallback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(final Message msg) {
            final AutoFocusCB callback = mCallback.get();
            if (callback != null) {
                switch (msg.what) {
                    case MSG_DO_FOCUS: {
                        try {
                            // If autoFocus throws, no callback follows and the repeat cycle ends
                            // here.
                            callback.mCamera.autoFocus(callback);
                        } catch (final RuntimeException theE) {
                            Log.w(TAG, "Unexpected exception during focusing", theE);
                        }
                        break;
                    }
                    case MSG_END_FOCUS: {
                        try {
                            callback.mCamera.cancelAutoFocus();
                        } catch (final RuntimeException theE) {
                            Log.w(TAG, "Unexpected exception during focus cancelling", theE);
                        }
                        // Clears requests queued between stop and this message so none fires after
                        // cancelling.
                        removeMessages(MSG_END_FOCUS);
                        removeMessages(MSG_DO_FOCUS);
                        break;
                    }
                    default: {
                        super.dispatchMessage(msg);
                        break;
                    }
                }
            }
        }
    }
}
