package com.talbemex.dms.helpers.camerahelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import com.talbemex.dms.internal.SdkInitProvider;

import com.talbemex.dms.helpers.camerahelper.blacklist.TorchBlacklist;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Wraps android.hardware.Camera and provides the functionality needed by the SDK.
 * All camera operations are forwarded to a single worker thread.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback
{
    public final static String TAG = "CameraWrapper";
    public final static boolean TEST_NO_CAMERA = false; //only allow this during testing, disable for production code

    public static final int UI_MSG_TORCH_SUCCESS = 100;
    public static final int UI_MSG_NO_CAMERA_EXCEPTION = 101;
    public static final int UI_MSG_CAMERA_IO_EXCEPTION = 102;
    public static final int UI_MSG_CAMERA_RUNTIME_EXCEPTION = 103;

    public boolean mTorchPending = false;                     // Set to true when the set torch mode parameter has changed.
    public boolean mSetTorchMode = false;                     // The new setting for the torch, true is on, false to turn off
    public boolean mCenterFocusTriggered = false;             // Set to true whenever a center focus is triggered.
    public String mLastFocusMode;                             // The last focus mode that was in place when a center focus is triggered.
    public boolean mCapTorchSupported;                        // Stores torch supported value determined when camera was opened.
    public boolean mCapAutoFocusSupported = false;            // Stores auto focus support value determined when camera was opened.
    public boolean mCameraCapabilitiesAvailable = false;      // True when camera capabilities (torch support, auto-focus support, ...) has been determined.
    public PixelFormat mPixelFormat = null;                   // Pixel format info of the current preview mode.
    public Camera mCamera = null;                             // The instance of Android Camera.
    public Camera.Parameters mCameraParams;                   // The Camera's parameters, cached to avoid expensive getter/setter calls. Should always be in sync with mCamera's settings.
    public Camera.Size mPreviewSize;                          // Frame size.
    public final PreviewCallback mPreviewCallback = new PreviewCallback(); // Responds to Android Camera's preview callbacks.
    public boolean mPreviewing = false;                       // True if currently previewing the camera.

    public Context mContext;
    public final CameraWorkerThread mCameraThread;

    public static ViewGroup mSurfaceViewGroup;

    public static final int State_Closed = 0;
    public static final int State_Open = 1;
    public static final int State_Started = 2;

    public static final int Op_OpenCamera = 0x00000000;
    public static final int Op_StartPreview = 0x00000001;
    public static final int Op_SetRotation = 0x00000002;
    public static final int Op_Configure = 0x00000003;
    public static final int Op_StartAF = 0x00000004;
    public static final int Op_CenterAF = 0x00000005;
    public static final int Op_SetTorch = 0x00000006;
    public static final int Op_StopPreview = 0x00000007;
    public static final int Op_CloseCamera = 0x00000008;

    public static final int MSG_START_PREVIEW = 1;
    public static final int MSG_STOP_PREVIEW = 2;
    public static final int MSG_SET_ROTATION = 3;
    public static final int MSG_OPEN_CAMERA = 4;
    public static final int MSG_CLOSE_CAMERA = 7;
    public static final int MSG_CONFIGURE_BUFS = 8;
    public static final int MSG_START_NORMAL_AF = 9;
    public static final int MSG_START_CENTER_FOCUS = 10;
    public static final int MSG_SET_TORCH = 11;

    public static CameraWrapper get()
    {
        return (CameraWrapper)CameraWrapperBase.mThis;
    }

    /**
     * Computes a size for the given view dimensions based on the camera's preview size,
     * swapping the preview dimensions when the orientations of view and preview differ.
     */
    public static Point calculateAR(int width, int height)
    {
        // Requires an open camera. internalGetParameters returns null when mCamera is null.
        Camera.Size previewSize = get().internalGetParameters().getPreviewSize();
        int previewWidth = previewSize.width;
        int previewHeight = previewSize.height;

        // Swap when one of view and preview is portrait and the other is landscape. Example: view
        // 1080x1920 with preview 1280x720 gives a working preview of 720x1280.
        boolean swapped = (width > height) != (previewWidth > previewHeight);
        if (swapped) {
            previewWidth = previewSize.height;
            previewHeight = previewSize.width;
        }

        // Continuing the example: 720 < 1080 and swapped, so the height becomes (int)(1280f / 720
        // * 1080) = 1920, and the result is (1080, 1920).
        if (previewWidth < width) {
            previewHeight = (int) ((float) previewHeight / previewWidth * width);
        } else {
            // If the preview is at least as wide as the view, the preview's own (possibly swapped)
            // dimensions are returned.
            width = previewWidth;
        }

        return new Point(width, previewHeight);
    }


    public CameraWrapper() {

        mFocusState = FocusState.Focused;
        // create/start the worker thread
        mCameraThread = new CameraWorkerThread(this);
        mCameraThread.start();
    }

    public static CameraWrapper create(Context context) {

        // Only the first call creates the instance. Later calls return the same object.
        if (CameraWrapperBase.mThis == null) {
            CameraWrapperBase.mThis = new CameraWrapper();
        }
        return (CameraWrapper)CameraWrapperBase.mThis;
    }

    public static int mCurrentCameraOrientation = -1;
    /**
     * mCameraParams is null before open and after close, so this needs an open camera.
     */
    public Camera.Size getPreviewSize() { return mCameraParams.getPreviewSize(); }
    public static final int CAM_BUFFERS = 3;

    private Camera.Parameters internalGetParameters() {

        Camera.Parameters params = null;
        try {
            if (mCamera != null) {
                params = mCamera.getParameters();
                mCameraParams = params;
            }
        }
        catch (Exception e) {

        }

        return params;
    }

    private void internalConfigureCameraBuffers() {

        if (mCamera != null && mPreviewing) {

            PreviewCallback cb = mPreviewCallback;
            // The callback is given the format and size before any buffer is attached, so the
            // first frame is interpreted with current values.
            mPreviewCallback.setPreviewData(mPreviewFormat, mPreviewSize);

            Camera.Size previewSize = mPreviewSize;
            // Multiply before dividing by 8 so sub-byte formats stay exact. Example: 1280x720 at
            // 12 bits per pixel gives 1280 * 720 * 12 / 8 = 1,382,400 bytes.
            int bufferByteSz = previewSize.width * previewSize.height * mPixelFormat.bitsPerPixel / 8;

            byte[] buffer;
            int allocated = 0;
            // Each of the CAM_BUFFERS attempts is independent. An OutOfMemoryError skips that
            // buffer, and only successful allocations are counted and handed to the camera.
            for (int i = 0; i < CAM_BUFFERS; ++i) {
                buffer = null;
                try {
                    buffer = new byte[bufferByteSz];
                } catch (OutOfMemoryError oom) {
                    // run Java GC before the next allocation
                    System.gc();
                }
                if (buffer != null) {
                    mCamera.addCallbackBuffer(buffer);
                    ++allocated;
                }
            }

            // With no buffer allocated, the callback is registered without buffers so frames are
            // still delivered.
            if (allocated != 0)
                mCamera.setPreviewCallbackWithBuffer(cb);
            else
                mCamera.setPreviewCallback(cb);
        }
    }

    /**
     * Worker thread that serializes all camera operations. Messages are posted to its handler
     * and processed by a small state machine. Messages posted before the handler exists are
     * kept in a pending queue.
     */
    public class CameraWorkerThread extends HandlerThread
    {
        public final Semaphore mHandlerSemaphore;
        public final ConcurrentLinkedQueue<CameraMessage> mPendingQueue;
        public Handler mHandler;

        public final CameraWrapper mWrapper;
        public int mState;


        public CameraWorkerThread(CameraWrapper wrapper) {
            super("CameraWorkerThread");
            mWrapper = wrapper;
            mState = State_Closed;
            // Used as a mutex between postMessageToHandler and onLooperPrepared. A message is
            // either sent to the handler or queued only before the queue is drained, so no message
            // can be stranded in mPendingQueue.
            mHandlerSemaphore = new Semaphore(1); // start open
            mPendingQueue = new ConcurrentLinkedQueue<>();
        }

        public void open(OpenCameraData data) {
            postMessageToHandler(MSG_OPEN_CAMERA, data);
        }

        /**
         * Before the looper is prepared mHandler is null, so removeMessages throws and the close
         * message goes to the pending queue instead.
         */
        public void close(Semaphore sync) {
            try
            {
                // Pending preview start and auto-focus requests are dropped before closing.
                mHandler.removeMessages(MSG_START_PREVIEW);
                mHandler.removeMessages(MSG_START_NORMAL_AF);
            }
            catch (NullPointerException npe) {
                // There may or may not be a handler when close happens. The exception can be ignored here.
                npe.printStackTrace();
            }
            postMessageToHandler(MSG_CLOSE_CAMERA, sync);
        }

        public void configureCameraBuffers() {
            postMessageToHandler(MSG_CONFIGURE_BUFS, null);
        }

        public void setTorch(boolean on) {
            postMessageToHandler(MSG_SET_TORCH, on);
        }

        public void startPreview() {
            postMessageToHandler(MSG_START_PREVIEW, null);
        }

        public void stopPreview() {
            postMessageToHandler(MSG_STOP_PREVIEW, null);
        }
        public void triggerAutoFocus() {
            postMessageToHandler(MSG_START_NORMAL_AF, null);
        }

        public void triggerCenterFocus() {
            postMessageToHandler(MSG_START_CENTER_FOCUS, null);
        }


        public void setRotationToMatchScreen(RotationData data) {
            postMessageToHandler(MSG_SET_ROTATION, data);
        }

        /**
         * Causes a message to be added to the handler queue. The handler may not exist yet so the
         * messages has to be added to a queue. The queue is emptied of messages by the handler when
         * it gets created.
         * @param msgId The ID of the message to be sent.
         * @param data Any relevant data attached to the message is passed to the handler.
         */
        private void postMessageToHandler(int msgId, Object data){

            // If interrupted while waiting for the semaphore, the message is neither sent nor
            // queued.
            try {
                mHandlerSemaphore.acquire();
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(msgId, data);
                    message.sendToTarget();
                } else {
                    // if the handler doesn't exist the add this message to the pending queue.
                    // It will be moved to a handler when it is created in onLooperPrepared()
                    mPendingQueue.add(new CameraMessage(msgId, data));
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mHandlerSemaphore.release();
            }
        }


        /**
         * This is the final destination for camera messages and represent the core state machine.
         * Operations are broken down into the type of operation and the current state of the camera.
         *
         * @param operation The type of operation to be performed on the camera such as close, open
         *                  set torch etc. Note that some operations are only done when the camera
         *                  is in some sort of state.
         * @param data Any message data is passed here. The data will always have to be cast before
         *             it is used and its source is typically from the obj member of the Message
         *             object.
         */
        private void stateOperation(int operation, Object data){

            //only a successful open or close marks the operation as handled
            boolean opHandled = false;

            switch (mState) {
                case State_Closed:
                    switch (operation) {
                        case Op_OpenCamera:
                            if (data != null) {
                                OpenCameraData openCamData = (OpenCameraData)data;
                                opHandled = mWrapper.internalOpenCamera(openCamData.activity,
                                        openCamData.surfaceTexture, openCamData.width,
                                        openCamData.height, openCamData.surface,
                                        openCamData.rotation, openCamData.handler);
                                if (opHandled)
                                    mState = State_Open;
                            }
                            break;

                        // In Closed there is no camera, so commitCameraParameter does nothing and
                        // mTorchPending stays true. The request is applied by internalStartPreview
                        // once preview runs.
                        case Op_SetTorch:
                            if (data != null)
                                mWrapper.internalSetTorch((boolean)data);
                            break;
                    }
                    break;

                case State_Open:
                    switch (operation) {
                        case Op_SetRotation:
                            if (data != null) {
                                RotationData rot = (RotationData)data;

                                mWrapper.internalSetRotationToMatchScreen(rot.activity, rot.width, rot.height, rot.rotation);
                            }
                            break;

                        case Op_SetTorch:
                            if (data != null)
                                mWrapper.internalSetTorch((boolean)data);
                            break;

                        // Always moves to Started, even when internalStartPreview did not start
                        // the preview.
                        case Op_StartPreview:
                            mWrapper.internalStartPreview();
                            mState = State_Started;
                            break;

                        // Preview is not running in Open, so a stop request is a no-op.
                        case Op_StopPreview:
                            break;

                        case Op_CloseCamera:
                            if (data != null) {
                                mWrapper.internalClose((Semaphore)data);
                                mState = State_Closed;
                                opHandled = true;
                            }
                            break;
                    }
                    break;

                case State_Started:
                    switch (operation) {
                        case Op_StopPreview:
                            mWrapper.internalStopPreview();
                            mState = State_Open;
                            break;

                        // Buffers are configured only in Started. internalConfigureCameraBuffers
                        // also requires mPreviewing.
                        case Op_Configure:
                            mWrapper.internalConfigureCameraBuffers();
                            break;

                        case Op_SetRotation:
                            if (data != null) {
                                RotationData rot = (RotationData) data;

                                mWrapper.internalSetRotationToMatchScreen(rot.activity, rot.width, rot.height, rot.rotation);
                            }
                            break;

                        case Op_StartAF:
                            mWrapper.internalTriggerAutoFocus();
                            break;

                        case Op_SetTorch:
                            if (data != null)
                                mWrapper.internalSetTorch((boolean)data);
                            break;

                        case Op_CenterAF:
                            mWrapper.internalTriggerCenterFocus();
                            break;

                        case Op_CloseCamera:
                            if (data != null) {
                                mWrapper.internalStopPreview();
                                mWrapper.internalClose((Semaphore)data);
                                mState = State_Closed;
                                opHandled = true;
                            }
                            break;
                    }
                    break;
            }

            //make sure sync blocks (unblocks) if operation was unhandled
            if (!opHandled && operation == Op_CloseCamera) {
                Semaphore sync = (Semaphore)data;
                if (sync != null) {
                    sync.release();
                }
            }
        }


        /**
         * Is called from the HandlerThread onLooperPrepared callback before the super class starts
         * its main loop. The Handler object we're creating has to be created from the thread that's
         * running the loop.
         */
        @SuppressLint("HandlerLeak")
        @Override
        public void onLooperPrepared() {

            super.onLooperPrepared();
            try {
                mHandlerSemaphore.acquire();

                // The handler must be bound to this thread's looper so every camera operation runs
                // on the worker thread.
                mHandler = new Handler(this.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {

                        // MSG_* ids are mapped to Op_* codes here; the two numberings are
                        // independent.
                        switch (msg.what) {
                            case MSG_START_PREVIEW:
                                stateOperation(Op_StartPreview, null);
                                break;

                            case MSG_STOP_PREVIEW:
                                stateOperation(Op_StopPreview, null);
                                break;

                            case MSG_SET_ROTATION:
                                stateOperation(Op_SetRotation, msg.obj);
                                break;

                            case MSG_OPEN_CAMERA:
                                stateOperation(Op_OpenCamera, msg.obj);
                                break;

                            case MSG_CLOSE_CAMERA:
                                stateOperation(Op_CloseCamera, msg.obj);
                                break;

                            case MSG_CONFIGURE_BUFS:
                                stateOperation(Op_Configure, null);
                                break;

                            case MSG_START_NORMAL_AF:
                                stateOperation(Op_StartAF, null);
                                break;

                            case MSG_START_CENTER_FOCUS:
                                stateOperation(Op_CenterAF, null);
                                break;

                            case MSG_SET_TORCH:
                                stateOperation(Op_SetTorch, msg.obj);
                                break;

                            default:
                                super.dispatchMessage(msg);
                                break;
                        }
                    }
                };

                // post all pending messages to the new handler
                CameraMessage pendingMsg;
                // The drain runs while the semaphore is held, so queued messages reach the handler
                // in their original order and before any message posted later.
                while (null != (pendingMsg = mPendingQueue.poll())) {
                    Message message = mHandler.obtainMessage(pendingMsg.mMsgId, pendingMsg.mData);
                    message.sendToTarget();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mHandlerSemaphore.release();
            }
        }

    };

    /**
     * Releases the camera, clears the cached camera state and signals the given semaphore.
     */
    private void internalClose(Semaphore sync)
    {
        if (mCamera != null) {
            try {
                // Cancelling can throw, and release must still happen, so the exception is only
                // logged.
                mCamera.cancelAutoFocus();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Resetting the orientation to -1 forces the next open to apply setDisplayOrientation
            // again.
            mCamera.release();
            mCamera = null;
            mSurfaceViewGroup = null;
            mCurrentCameraOrientation = -1;
            mCameraParams = null;

            // Released only when a camera was actually closed.
            sync.release();
        } else {
            Log.v(TAG, "Camera is already closed");
        }
    }


    /**
     * Causes the camera to attempt to open. Several attempts are made before failing. On success
     * the camera is configured and the camera listeners are notified.
     */

    private boolean internalOpenCamera(Activity activity, SurfaceTexture surfaceTexture, int width, int height, ViewGroup surface, int rotation, Handler uiHandler)
    {
        mSurfaceViewGroup = surface;

        // Reports success without reopening, so the state machine still moves to Open.
        if (mCamera != null) {
            Log.e(TAG, "Attempting to open camera that is already open.");
            return true;
        }

        mUIHandler = uiHandler;
        try
        {
            // A missing camera feature throws into the catch below, which posts
            // UI_MSG_NO_CAMERA_EXCEPTION. With TEST_NO_CAMERA set, the open attempts run anyway.
            if (!thereIsCamera(SdkInitProvider.getAppContext())) {
                if (!TEST_NO_CAMERA)
                    throw new RuntimeException();
            }

            int counter = 0;

            // At most 3 attempts. Each failed one, including the last, sleeps 1 s on the worker
            // thread, so a total failure blocks it for about 3 s.
            while (counter < 3) {
                try {
                    mCamera = Camera.open(0);
                } catch (Exception ex) {
                    mCamera = null;
                }

                // Setting counter to 3 ends the loop after the first successful open.
                if (mCamera != null)
                    counter = 3;
                else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                    ++counter;
                }
            }

            // If camera came out null then throw an exception.
            if (mCamera == null)
                throw new RuntimeException();

        }
        catch (RuntimeException rte)
        {
            Log.e(TAG, "Couldn't acquire camera");
            mCapTorchSupported = false;
            // uiHandler must be non-null on this path and on the IOException path below.
            uiHandler.obtainMessage(UI_MSG_NO_CAMERA_EXCEPTION).sendToTarget();
            return false;
        }

        //set up camera
        Camera.Parameters params = mCameraHelperObject.configureCamera(0, mCamera.getParameters());

        if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        mPixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), mPixelFormat);

        mCamera.setParameters(params);

        //turn off denoise
        try
        {
            params.set("denoise", "denoise-off");
            mCamera.setParameters(params);
        }
        catch (Throwable thr) {
            Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", thr);
        }

        internalSetRotationToMatchScreen(activity, width, height, rotation);

        try {
            // Preview is stopped before the texture is replaced.
            mCamera.stopPreview();
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {

            // Only a failure on the current texture is reported to the UI and helper. Either way
            // the camera is released, the open fails and the state stays Closed.
            internalClose(new Semaphore(0));
            if (isCurrentTexture(surfaceTexture) ) {
                uiHandler.obtainMessage(UI_MSG_CAMERA_IO_EXCEPTION).sendToTarget();
                if (mCameraHelperObject != null)
                    mCameraHelperObject.onError(CameraHelper.CameraError.Error_IO_Exception);

                e.printStackTrace();
                return false;
            } else {
                Log.v(TAG, "********* texture doesn't match");
                return false;
            }
        }

        // Parameters are re-read after setParameters so the cached format, size and capabilities
        // reflect what the camera accepted.
        Camera.Parameters acceptedParams = internalGetParameters();

        mPreviewFormat = acceptedParams.getPreviewFormat();
        mPreviewSize = acceptedParams.getPreviewSize();

        mCapAutoFocusSupported = isAutoFocusSupported();
        mCapTorchSupported = isTorchSupported(acceptedParams);

        // Set only after both capability fields are computed. isTorchSupported() relies on it to
        // choose between the cached and derived values.
        mCameraCapabilitiesAvailable = true;
        mCameraParams = acceptedParams;

        // A throwing listener is ignored so it cannot stop the remaining listeners or fail the
        // open.
        for(CameraNotify cn : mCameraListeners) {
            try {
                cn.onCameraAvailable();
            } catch (Exception e) {

            }
        }

        return true;
    }

    /**
     * Checks with the OS whether the device has any camera.
     * @param context Context used to reach the package manager.
     * @return true if there is a camera false if not.
     */
    public static boolean thereIsCamera(Context context)
    {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private boolean isAutoFocusSupported()
    {
        return isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private boolean isFocusModeSupported(String focusMode)
    {
        boolean result = false;

        try {
            if (null != mCamera) {
                // This call also replaces mCameraParams with the camera's current parameters.
                Camera.Parameters params = internalGetParameters();
                if (null != params) {
                    List<String> lstFocusModes = params.getSupportedFocusModes();
                    // A null or empty supported-modes list means unsupported.
                    if (null != lstFocusModes && lstFocusModes.size() > 0) {
                        result = lstFocusModes.contains(focusMode);
                    }
                }
            }
        }catch (Exception expt){
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", expt);
        }

        return result;
    }

    public static final String NONE = "(none)";

    public class SettingDiff
    {
        public String mOldValue;
        public String mNewValue;

        public SettingDiff(String oldValue, String newValue)
        {
            mOldValue = oldValue;
            mNewValue = newValue;
        }
    }


    public class OpenCameraData {
        public Activity activity;
        public SurfaceTexture surfaceTexture; public int width; public int height; public ViewGroup surface;
        public int rotation; public Handler handler;

        private OpenCameraData() {}
    }

    public class RotationData {
        public Activity activity; public int width;
        public int height; public int rotation;

        private RotationData() {}
    }

    public class CameraMessage {
        public final int mMsgId;
        public final Object mData;

        public CameraMessage(int msgId, Object data) {
            mMsgId = msgId;
            mData = data;
        }
    }

    /**
     * Hook for adjusting the layout of the camera preview; currently does nothing.
     * @param activity The activity showing the preview.
     * @param width Width of the preview area.
     * @param height Height of the preview area.
     */
    private void calculateCameraPreviewLayout(Activity activity, int width, int height) {
    }

    /**
     * Sets the camera's display orientation from the sensor orientation and recalculates the
     * preview layout.
     * @param orientation - Screen orientation; not applied to the display orientation.
     */
    private void internalSetRotationToMatchScreen(Activity activity, int width, int height, int orientation)
    {
        if (mCamera == null) return;

        Log.v(TAG, "CT: internalSetRotationToMatchScreen");
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(0, info);
        int rotation = 0;
        int result = 0;

        // rotation is fixed at 0, so the result is the sensor orientation folded into 0..359. For
        // example, a sensor at 90 gives (90 - 0 + 360) % 360 = 90.
        result = (info.orientation - rotation + 360) % 360;

        // -1 means no orientation has been applied since open, so the first call always sets it.
        if(mCurrentCameraOrientation == -1 || result != mCurrentCameraOrientation) {
            mCamera.setDisplayOrientation(result);
            mCurrentCameraOrientation = result;
        }

        calculateCameraPreviewLayout(activity, width, height);
    }

    private void commitCameraParameter() {
        Log.v(TAG, "CT: commitCameraParameters");

        // mTorchPending stays true if the camera or parameters are missing or setParameters
        // throws, so internalStartPreview can retry.
        if (mTorchPending) {

            try {
                if (mCamera != null) {
                    Camera.Parameters params = internalGetParameters();

                    if (params != null) {
                        if (mSetTorchMode) {
                            Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        // Auto-focus is cancelled before the flash mode change is applied.
                        mCamera.cancelAutoFocus();
                        mCamera.setParameters(params);

                        if (mUIHandler != null)
                            mUIHandler.sendEmptyMessage(UI_MSG_TORCH_SUCCESS);

                        mTorchPending = false;
                        mCameraParams = params;
                    }
                }
            } catch (RuntimeException rte) {
                Log.e(TAG, "Failed to set camera parameters");
                rte.printStackTrace();
            }
        }
    }

    public static final Pattern mRegexPattern = Pattern.compile(";[[\\w][-]]+-values=");

    private boolean isTorchSupported(Camera.Parameters params)
    {
        Log.v(TAG, "CT: internalIsTorchSupported");

        boolean torchSupported;
        try {

            List<String> supportedFlashModes = params.getSupportedFlashModes();

            if (supportedFlashModes == null)
                return false;

            torchSupported = supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        } catch (Exception ex) {
            return false;
        }

        if (torchSupported) {

            // Even when the camera lists torch mode, the device model must also pass
            // TorchBlacklist.
            torchSupported = TorchBlacklist.isSupported(Build.MODEL);
        }

        return torchSupported;
    }

    public Camera.Parameters getCachedParameters(){
        return mCameraParams;
    }

    private void internalSetFocusMode(String focusMode){

        try {
            if((isFocusModeSupported(focusMode)) && (mCamera != null)) {

                Camera.Parameters params = internalGetParameters();

                if(params!=null) {

                    params.setFocusMode(focusMode);
                    mCamera.setParameters(params);
                    mCameraParams = params;
                }
            }
        }catch (Exception expt){

            Log.e(TAG, "CameraWrapper.SetFocusMode", expt);
        }
    }

    private void internalSetTorch(boolean on) {
        mSetTorchMode = on;
        mTorchPending = true;
        commitCameraParameter();
    }

    private void internalStartPreview() {
        if (mCamera != null && !mPreviewing) {
            try {
                mCamera.startPreview();
                mPreviewing = true;

                // apply a torch change requested before the preview was running
                if (mTorchPending)
                    commitCameraParameter();
            } catch (RuntimeException rte) {
                if (mUIHandler != null)
                    mUIHandler.obtainMessage(UI_MSG_CAMERA_RUNTIME_EXCEPTION).sendToTarget();
                rte.printStackTrace();
            }
        }
    }

    private void internalStopPreview() {
        if (mCamera != null && mPreviewing) {
            try {
                mCamera.cancelAutoFocus();
            } catch (Exception ex) {
                Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }

            mCamera.stopPreview();
            // Clearing the callback also detaches a buffered callback from
            // internalConfigureCameraBuffers.
            mCamera.setPreviewCallback(null);
            mPreviewing = false;
            // Torch flags are reset, so a torch request made before this stop is not replayed on
            // the next start.
            mSetTorchMode = false;
            mTorchPending = false;
        }
    }

    private void internalTriggerAutoFocus() {
        try {
            if (mCapAutoFocusSupported && mCamera != null) {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);
            }
        } catch (Exception expt) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", expt);
        }
    }

    private void internalTriggerCenterFocus() {
        try {
            if (mCapAutoFocusSupported && mCamera != null) {
                mCamera.cancelAutoFocus();
                // The flag is set before autoFocus so onAutoFocus knows to restore mLastFocusMode.
                mCenterFocusTriggered = true;

                // remember the current focus mode so onAutoFocus can restore it
                mCameraParams = mCamera.getParameters();
                mLastFocusMode = mCameraParams.getFocusMode();
                internalSetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.autoFocus(this);
            }
        } catch (Exception expt) {
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", expt);
        }
    }


    public void setRotationToMatchScreen(Activity activity, int width, int height, int orientation)
    {
        RotationData rot = new RotationData();
        rot.activity = activity;
        rot.width = width;
        rot.height = height;
        rot.rotation = orientation;

        mCameraThread.setRotationToMatchScreen(rot);
    }

    /**
     * Called from the auto-focus callback. Cancels the auto-focus and, after a center focus,
     * restores the focus mode that was in place before and starts auto-focus again.
     * @param success True if the auto-focus operation succeeded. False if it failed.
     * @param camera Pointer to the underlying OS camera object.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        try
        {
            if (mCamera != null)
            {
                Log.v(TAG, "onAutoFocus, result: " + success);

                mCamera.cancelAutoFocus();

                // The flag is cleared before restarting auto-focus, so the second callback only
                // cancels and does not loop.
                if (mCenterFocusTriggered){

                    mCenterFocusTriggered = false;
                    // internalSetFocusMode ignores a mode that is not in the supported list, such
                    // as null.
                    internalSetFocusMode(mLastFocusMode);
                    mCamera.autoFocus(this);
                }
            }
        }catch (Exception expt){

            Log.e(TAG, "CameraWrapper.onAutoFocus", expt);
        }
    }

    /**
     * Return the size of the current frame of video as reported by the camera.
     * @return Point describing the size of the frame. The point has a width field and a height field.
     */
    @Override
    public Point getPreviewSizeAsPoint()
    {
        // Returns null while no parameters are cached, for example after close.
        if (mCameraParams == null) return null;
        return new Point(mCameraParams.getPreviewSize().width, mCameraParams.getPreviewSize().height);
    }

    @Override
    public int getPreviewFormat(){

        // Requires an open camera. Unlike other getters, it reads live parameters.
        return mCamera.getParameters().getPreviewFormat();
    }

    @Override
    public int getOrientation()
    {
        return mCurrentCameraOrientation;
    }

    @Override
    public int getSensorToDeviceRotation(int sensorRotate) {
        return 0; // always zero for this camera API
    }

    /**
     * Packs the open parameters into a camera message and sends it to the camera worker thread,
     * which runs it through the state machine.
     */
    public void open(Activity activity, SurfaceTexture surfaceTexture, int width, int height, ViewGroup surface, int rotation, Handler uiHandler) {
        OpenCameraData data = new OpenCameraData();
        data.activity = activity;
        data.surfaceTexture = surfaceTexture;
        data.width = width;
        data.height = height;
        data.surface = surface;
        data.rotation = rotation;
        data.handler = uiHandler;
        mCameraThread.open(data);
    }


    @Override
    public boolean isTorchOn(){

        boolean enabled = false;

        try {
            if(mCameraParams!=null) {

                String flashMode = mCameraParams.getFlashMode();

                if((flashMode!=null)&&!flashMode.isEmpty()){

                    // Reads the cached parameters and compares case-insensitively, so it does not
                    // query the camera.
                    if(flashMode.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)==0){

                        enabled = true;
                    }
                }
            }
        }catch (Exception expt){
            Log.e(TAG, "CameraWrapper.IsTorchOn", expt);
        }

        return enabled;
    }

    @Override
    public boolean isTorchSupported(){

        // After a successful open, the capability computed there is returned. Before that, it is
        // derived from any cached parameters, or false.
        boolean supported = mCapTorchSupported;

        if(!mCameraCapabilitiesAvailable){

            if(mCameraParams!=null){

                supported = isTorchSupported(mCameraParams);
            }
        }

        return supported;
    }

    @Override
    public void setTorch(boolean on) {
        mCameraThread.setTorch(on);
    }

    @Override
    public void triggerAutoFocus() {
        mCameraThread.triggerAutoFocus();
    }

    @Override
    public boolean isCamera2WrapperObject() {
        return false;
    }

    @Override
    public void triggerCenterFocus() {
        mCameraThread.triggerCenterFocus();
    }


    public void configureCameraBuffers() {
        mCameraThread.configureCameraBuffers();
    }

    @Override
    public boolean startPreview() {
        // Always returns true because it only queues the request.
        mCameraThread.startPreview();
        return true;
    }

    @Override
    public void stopPreview() {
        mCameraThread.stopPreview();
    }

    @Override
    public void close(String msg)
    {
        // Starts with zero permits, so acquire() blocks the caller until the worker thread
        // releases it, either in internalClose or in the unhandled-close path of stateOperation.
        Semaphore sync = new Semaphore(0);
        mCameraThread.close(sync);
        try {
            // Blocks the calling thread until the worker has processed the close.
            sync.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Wait for close complete");
    }

}
