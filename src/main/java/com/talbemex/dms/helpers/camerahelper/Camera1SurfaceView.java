package com.talbemex.dms.helpers.camerahelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * TextureView that hosts the Camera1 preview. The surface texture is handed to the camera wrapper
 * when the camera is opened, and the camera is started and stopped as the surface and screen state change.
 */
public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    public final static String TAG = "CameraSurfaceView";

    public final static int Msg_Start_Camera = 1000;
    public final static int Msg_Stop_Camera = 1001;
    public final static int Msg_Set_Transform = 1002;
    public final static int THREAD_DELAY_TIME = 500;
    public static final float Default_Sensor_Scale = 4f / 3f;
    public static final float Extended_Sensor_Scale = 16f / 9f;

    /**
     * Shared main-looper handler that is passed to the wrapper on open, so camera callbacks arrive
     * on the UI thread.
     */
    public final static Handler mCameraHandler = new Handler(Looper.getMainLooper());

    public boolean mInitialized;
    public boolean mCameraRunning;

    public boolean mForceUseOfCamera1Api = false;

    public Context mContext;

    public ReaderWorkerThread mReaderThread = null;

    public FrameQueue mQueue = null;
    public CameraWrapper mWrapper = null;
    public SurfaceTexture mSurfaceTexture;
    public boolean mWindowDetached = false;
    public int mVisibility = View.VISIBLE;
    public BroadcastReceiver mReceiver;
    /**
     * Start, stop and transform requests go through this handler so they run one at a time on the
     * main thread, in the order they were queued.
     */
    public Camera1SurfaceView.Camera1Handler mInternalHandler = new Camera1SurfaceView.Camera1Handler(this);

    public Camera1SurfaceView(Context context) {
        super(context);

        mSurfaceTexture = null;
        mContext = context;

        // This constructor only sets up when Camera1 is in use, camera permission is held and a
        // camera object exists. The attribute constructor calls setup() directly, which checks
        // only the API and the camera object.
        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.haveCameraPermission() && haveCameraObject()) {
            setup();
        }
    }

    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mSurfaceTexture = null;
        mCameraRunning = false;
        mInitialized = false;

        setup();
    }

    public CameraNotify mNotify = new CameraNotify() {
        @Override
        public void onCameraAvailable() {
            //the preview size is known now, so set up the view transform
            scheduleSetupSurfaceTransform();
        }
    };


    /**
     * This method determines the configuration of the preview by scaling the rectangle
     * that is drawn by the camera so that it fills the entire view, clipping whatever
     * falls outside of it. The corner points are placed according to the current
     * display rotation.
     *
     * @param previewWidth the native un-scaled with of the image buffers preview
     * @param previewHeight the native un-scaled height of the image buffers preview
     */
    public void newTransform(int previewWidth, int previewHeight) {
        Matrix matrix = new Matrix();

        // getRotation() returns 0 to 3, so this yields 0, 90, 180 or 270, the values the switch
        // below handles.
        int rotationAngle = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;

        // Get the width and height of the view.
        int width = getWidth();
        int height = getHeight();

        //correct for orientation issues
        int largerWidth = Math.max(width, height);
        int smallerWidth = Math.min(width, height);

        int largerPreviewSize = Math.max(previewWidth, previewHeight);
        int smallerPreviewSize = Math.min(previewWidth, previewHeight);

        // First, calculate how 'big' the camera preview is compared with the screen for both
        // the larger and smaller size. We do this by calculating the ratio between the
        // preview and the size of the screen so that we can figure out how to scale the
        // frame to fit the whole screen.
        float screenPreviewXRatio = largerWidth / (float)largerPreviewSize;
        float screenPreviewYRatio = smallerWidth / (float)smallerPreviewSize;

        // Now scale this ratio by whatever sensor scale it uses
        float deviceSensorScale = 1.0f;
        // A 16:9 preview such as 1280x720 (1.78 > 1.7) is divided by 16/9, and 640x480 is divided
        // by 4/3, so both give 1.0. A 720x480 preview (1.5) gives 1.5 / (4/3) = 1.125.
        if (CameraWrapperBase.isCamera2Available()) {
            float aspectRatio = previewWidth / (float)previewHeight;
            float divisor = aspectRatio > 1.7f ? Extended_Sensor_Scale : Default_Sensor_Scale;
            deviceSensorScale = aspectRatio / divisor;
        }

        float totalScale = screenPreviewXRatio * deviceSensorScale;

        // Find the a scaling factor, and apply this scaling factor to each dimension
        // independently as we do not care about uniform stretching
        float scaleFactor = Math.max(totalScale, screenPreviewYRatio);

        // With the numbers above, scaleFactor is 3.0 and xDelta is 0. yDelta is (1440 - 1080) / 2
        // = 180, so the short side overhangs each edge by 180 px. The halving is integer division.
        float xDelta = ((int)((scaleFactor / totalScale) * largerWidth) - largerWidth) / 2;
        float yDelta = ((int)((scaleFactor / screenPreviewYRatio) * smallerWidth) - smallerWidth) / 2;

        //create a source from the previous yuv rectangular frame
        float[] source = {
            0f, 0f, //top left
            width, 0f, //top right
            0f, height, //bottom left
            width, height, //bottom right
        };

        //we need to create four points to map the previous frame to the new one
        float[] newPoints = null;
        // Each case maps the view's corners onto a rectangle grown by the deltas. The order of
        // corners follows the display rotation, so the image is turned as well as scaled.
        switch (rotationAngle) {
            case 0:    //portrait
                newPoints = new float[8];

                newPoints[0] = -yDelta;
                newPoints[1] = -xDelta;

                newPoints[2] = smallerWidth + yDelta;
                newPoints[3] = -xDelta;

                newPoints[4] = -yDelta;
                newPoints[5] = largerWidth + xDelta;

                newPoints[6] = smallerWidth + yDelta;
                newPoints[7] = largerWidth + xDelta;

                break;
            case 90:   //landscape reverse portrait
                newPoints = new float[8];

                newPoints[0] = -xDelta;
                newPoints[1] = smallerWidth + yDelta;

                newPoints[2] = -xDelta;
                newPoints[3] = -yDelta;

                newPoints[4] = largerWidth + xDelta;
                newPoints[5] = smallerWidth + yDelta;

                newPoints[6] = largerWidth + xDelta;
                newPoints[7] = -yDelta;

                break;
            case 180:  //portrait reverse
                newPoints = new float[8];

                newPoints[0] = smallerWidth + yDelta;
                newPoints[1] = largerWidth + xDelta;

                newPoints[2] = -yDelta;
                newPoints[3] = largerWidth + xDelta;

                newPoints[4] = smallerWidth + yDelta;
                newPoints[5] = -xDelta;

                newPoints[6] = -yDelta;
                newPoints[7] = -xDelta;

                break;
            case 270: //landscape
                newPoints = new float[8];

                newPoints[0] = largerWidth + xDelta;
                newPoints[1] = -yDelta;

                newPoints[2] = largerWidth + xDelta;
                newPoints[3] = smallerWidth + yDelta;

                newPoints[4] = -xDelta;
                newPoints[5] = -yDelta;

                newPoints[6] = -xDelta;
                newPoints[7] = smallerWidth + yDelta;

                break;
            default:
                break;
        }

        // The four source and destination point pairs fully define the matrix, including the
        // rotation.
        matrix.setPolyToPoly(source, 0, newPoints, 0, 4);
        setTransform(matrix);
    }

    public void initializeSurface() {
        //if not initialized do it again
        if (!mInitialized) {
            setup();
        }
    }

    /**
     * Walks the ContextWrapper chain down to the hosting Activity. Returns null if no Activity is
     * found.
     */
    public Activity getActivity() {
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public boolean haveCameraObject() {
        return CameraWrapperBase.get() != null;
    }

    public boolean isSurfaceInitialized() {
        return mInitialized;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    @Override
    public void onAttachedToWindow() {
        mWindowDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Read by onSurfaceTextureDestroyed to decide whether to stop the camera at once.
        mWindowDetached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A receiver is registered each time the surface becomes available and unregistered when
        // it is destroyed.
        registerBroadcastReceiver(getActivity());

        // On the Camera1 path the texture is kept for open() and the start is queued rather than
        // run inside this callback. Nothing starts while the view is GONE.
        if (mVisibility != GONE && !CameraWrapperBase.useCamera2()) {
            mSurfaceTexture = surface;
            queueStartCamera();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterBroadcastReceiver(getActivity());

        //Camera2 is stopped by the subclass, so only stop the camera here
        //when the Camera1 API is in use
        if (!CameraWrapperBase.useCamera2()) {
            // After the window is detached, stop synchronously so the camera is closed before this
            // callback returns.
            if (mWindowDetached) {
                stopCamera();
            } else {
                queueStopCamera();
            }
        }

        // Returning true lets the TextureView release the SurfaceTexture once this returns.
        return true;
    }

    /**
     * Returns true whenever a wrapper exists, even if the preview failed to start. mCameraRunning
     * holds the actual result.
     */
    public synchronized boolean startCamera() {
        if (mWrapper == null) {
            return false;
        }

        //start the camera on the current thread
        ViewGroup viewer = (ViewGroup)getParent();

        //we must have an active surface to work with
        //now open and start the camera
        stopReaderThread();

        // The reader thread is stopped first, so no reader is consuming frames when the queue is
        // cleared.
        mQueue.reset();

        mWrapper.setCameraListener(mNotify);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        mWrapper.open(getActivity(), mSurfaceTexture, viewer.getWidth(), viewer.getHeight(), viewer,
                        rotation, mCameraHandler);

        // Failures here are logged only. mCameraRunning keeps whatever startPreview() returned
        // before the failure.
        try {
            mCameraRunning = mWrapper.startPreview();

            mWrapper.configureCameraBuffers();

            mReaderThread = new ReaderWorkerThread();
            mReaderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //a wrapper was available and the camera was opened
        return true;
    }

    public synchronized void stopCamera() {
        if (mWrapper == null) {
            return;
        }

        // Order is reader thread, queue, preview, listener, then close. The flag below is cleared
        // even if any step throws.
        try {
            stopReaderThread();

            mQueue.reset();
            mWrapper.stopPreview();
            mWrapper.removeCameraListener(mNotify);
            mWrapper.close("");
        } catch (Exception ep) {
            ep.printStackTrace();
        }

        mCameraRunning = false;
    }

    /**
     * Edit mode and the Camera2 path leave mInitialized false, so initializeSurface() can retry
     * later.
     */
    private void setup() {
        if (!isInEditMode()) {
            if (!CameraWrapperBase.useCamera2() && haveCameraObject()) {
                mCameraRunning = false;

                mWrapper = CameraWrapper.get();
                mQueue = FrameQueue.getInstance();

                mInitialized = true;
            }
        }
    }

    private void stopReaderThread() {
        if (mReaderThread != null) {
            mReaderThread.stopReader();

            try {
                Log.v(TAG, "Waiting for reader thread to exit");
                // Waits at most THREAD_DELAY_TIME ms. The reference is dropped in finally, whether
                // the thread exited, the wait ran out or the wait was interrupted.
                mReaderThread.join(THREAD_DELAY_TIME); //.5 seconds to shutdown the thread
            } catch (InterruptedException inex) {
                Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v(TAG, "Reader thread wait complete, continuing");
                mReaderThread = null;
            }
        }
    }

    private void registerBroadcastReceiver(Context context) {
        if (!isInEditMode()) {
            IntentFilter screenIntentFilter = new IntentFilter();
            screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            // Screen off stops and screen on restarts, but only while the view is VISIBLE and the
            // running state differs.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.v(TAG, "Key lock received");
                        if (Camera1SurfaceView.this.mCameraRunning &&
                                Camera1SurfaceView.this.mVisibility == VISIBLE) {
                            queueStopCamera();
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        Log.v(TAG, "Key unlock received");
                        if (!Camera1SurfaceView.this.mCameraRunning &&
                                Camera1SurfaceView.this.mVisibility == VISIBLE) {
                            queueStartCamera();
                        }
                    }
                }
            };

            context.registerReceiver(mReceiver, screenIntentFilter);
        }
    }

    private void unregisterBroadcastReceiver(Context context) {
        // Does nothing if no receiver is registered.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Holds the view weakly, so queued messages do not keep it alive. Messages for a view that is
     * gone are dropped.
     */
    public static class Camera1Handler extends Handler {
        public final WeakReference<Camera1SurfaceView> mView;

        public Camera1Handler(Camera1SurfaceView view) {
            super(Looper.getMainLooper());
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                Camera1SurfaceView view = mView.get();
                if (view != null) {
                    switch (message.what) {
                        case Msg_Start_Camera:
                            view.startCamera();
                            break;
                        case Msg_Stop_Camera:
                            view.stopCamera();
                            break;
                        case Msg_Set_Transform:
                            view.scheduleSetupSurfaceTransform();
                            break;
                        default:
                            super.dispatchMessage(message);
                    }
                }
            }
        }
    }

    /**
     * The transform is applied on the UI thread. If the preview size is not known yet, a new
     * request is queued, which comes back here until a size is available.
     */
    private void scheduleSetupSurfaceTransform() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = CameraWrapperBase.get().getPreviewSizeAsPoint();
                if (size != null) newTransform(size.x, size.y);
                else queueSetTransform();
            }
        });
    }

    private void queueSetTransform() {
        // Drops any pending request first, so at most one is queued.
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Set_Transform).sendToTarget();
    }

    private void queueStartCamera() {
        // The last request wins: a queued start cancels any pending stop or start.
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.obtainMessage(Msg_Start_Camera).sendToTarget();
    }

    private void queueStopCamera() {
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        // Stopping also cancels any pending transform.
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Stop_Camera).sendToTarget();
    }

    private synchronized void setViewVisibility(int vis) {
        mVisibility = vis;
    }

}
