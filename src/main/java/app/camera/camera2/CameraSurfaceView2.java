/*
 * A TextureView that runs the CameraWrapper/FrameQueue camera path and provides lifecycle shared
 * with its Camera2 subclass. When the texture becomes available, it registers a screen on/off
 * receiver and, on this path with the window not GONE, posts MSG_START_CAMERA to a main-looper
 * CameraMessageHandler. When the texture is destroyed, it unregisters that receiver and posts a
 * stop, or stops at once if the view is detached. When the camera reports it has opened, the
 * callback runs SurfaceSizeTask on the UI thread, which calls configureTransform to fit the
 * preview into the view for the current display rotation.
 */
package app.camera.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talbemex.dms.internal.SdkInitProvider;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class CameraSurfaceView2 extends TextureView implements TextureView.SurfaceTextureListener {
    static final int MSG_START_CAMERA = 1000;
    static final int MSG_STOP_CAMERA = 1001;

    // Message to apply the camera preview size to the view transform
    static final int MSG_APPLY_PREVIEW_SIZE = 1002;

    /**
     * Passed to camera.open in startPreview so camera events are delivered on the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaced on each startPreview and set to null by stopReader; frameBuffer is the shared
     * FrameQueue instance that init obtains.
     */
    public FrameWorker readerThread = null;
    public FrameQueue frameBuffer = null;

    public boolean previewing;
    public boolean initialized;

    public CameraWrapper camera = null;

    public Context context;

    /**
     * True between onDetachedFromWindow and onAttachedToWindow; onSurfaceTextureDestroyed uses it
     * to choose between an immediate stop and a posted one.
     */
    public boolean paused = false;
    public BroadcastReceiver screenReceiver;
    /**
     * Holds the last window visibility from onWindowVisibilityChanged. onSurfaceTextureAvailable
     * and ScreenStateReceiver read it to decide whether to start or stop.
     */
    public int visibility = View.VISIBLE;
    public SurfaceTexture surfaceTexture = null;

    /**
     * Bound to the main looper and holding the view weakly, so pending start and stop messages do
     * not keep a discarded view alive.
     */
    public CameraMessageHandler handler = new CameraMessageHandler(this);

    public boolean hasCamera() {
        return CameraBase.instance != null;
    }

    /**
     * Starts the SurfaceView given a camera is available. It is not necessary to handle visibility changes because
     * this class handles that itself.
     */
    public CameraSurfaceView2(final Context context) {
        super(context);

        this.context = context;
        // The permission check below applies only to this constructor; the two-argument
        // constructor calls init regardless of permission.
        setSurfaceTextureListener(this);

        // Only when the camera permission is granted
        if (!CameraBase.usesCamera2() && ContextCompat.checkSelfPermission(SdkInitProvider.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (hasCamera()) {
                init();
            }
        }
    }

    /**
     * Initializes the view state and camera scanning if possible.
     */
    public CameraSurfaceView2(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setSurfaceTextureListener(this);
        previewing = false;
        initialized = false;

        init();
    }

    /**
     * Added to the camera's listeners in startPreview and removed in stopPreview, so only an open
     * started by this view reaches runOnUi.
     */
    public CameraCallback callback = new CameraCallback() {
        @Override
        public void onOpened() {
            runOnUi(CameraSurfaceView2.this);
        }
    };

    /**
     * Requires the view's context to wrap an Activity. The task runs through runOnUiThread, so
     * configureTransform executes on the UI thread whichever thread reports the open.
     */
    public static void runOnUi(final CameraSurfaceView2 view) {
        view.getActivity().runOnUiThread(new SurfaceSizeTask(view));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Activity activity = getActivity();

        if (!isInEditMode()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver(this);
            // A new receiver is registered each time the texture becomes available;
            // onSurfaceTextureDestroyed unregisters it from the activity found the same way.
            activity.registerReceiver(screenReceiver, filter);
        }

        if (visibility != View.GONE) {
            // Start is skipped while the window is GONE and on the Camera2 path.
            if (!CameraBase.usesCamera2()) {
                // Stored so the posted start message can pass this texture to camera.open.
                surfaceTexture = surface;
                scheduleStart();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Activity activity = getActivity();

        if (screenReceiver != null) {
            activity.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (!CameraBase.usesCamera2()) {
            // When detached, the stop runs immediately instead of waiting for the main-looper
            // message.
            if (paused) {
                stopPreview();
            } else {
                scheduleStop();
            }
        }

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        this.setViewVisibility(visibility);

        super.onWindowVisibilityChanged(visibility);
    }

    private synchronized void setViewVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void configureTransform(int previewWidth, int previewHeight) {
        Matrix matrix = new Matrix();

        Activity activity = getActivity();

        // getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees and exactly one case
        // of the switch below matches.
        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        // Sizes are compared long side to long side, so the same ratios hold in portrait and
        // landscape.
        int largerViewSize = Math.max(viewWidth, viewHeight);
        int smallerViewSize = Math.min(viewWidth, viewHeight);

        int largerPreviewSize = Math.max(previewWidth, previewHeight);
        int smallerPreviewSize = Math.min(previewWidth, previewHeight);

        float xRatio = (float) largerViewSize / largerPreviewSize;

        float yRatio = (float) smallerViewSize / smallerPreviewSize;

        // Try to handle preview/window aspect ratio.
        float aspectCorrection;

        // The correction divides the preview aspect by the nearest standard one. 1440x1080 gives
        // 1.333/1.333 = 1.0, and 1920x1080 gives 1.778/1.778 = 1.0; unsupported devices always use
        // 1.0.
        if (CameraBase.isDeviceSupported()) {
            float aspectRatio = (float) previewWidth / previewHeight;

            // Aspect Ratio (For 4:3 , 1.33(4/3) or 16:9 , 1.77(16/9) Frame Captures)
            aspectCorrection = aspectRatio / (aspectRatio > 1.7f ? 16.0f / 9.0f : 4.0f / 3.0f);
        } else {
            aspectCorrection = 1.0f;
        }

        float xScale = xRatio * aspectCorrection;
        // The larger ratio wins, so the preview covers the whole view and the overflow is cropped.
        // For a 1080x1920 view and a 1440x1080 preview: xRatio = 1920/1440 = 1.333, yRatio =
        // 1080/1080 = 1.0, and scale = 1.333.
        float scale = Math.max(xScale, yRatio);

        // Scale original preview to device frame
        int scaledWidth = (int) (scale / xScale * largerViewSize);
        // Continuing the example, scaledWidth = 1920 and scaledHeight = 1.333 * 1080 = 1440.
        int scaledHeight = (int) (scale / yRatio * smallerViewSize);

        // Find sizes of the inset
        float xInset = (scaledWidth - largerViewSize) / 2;
        // The inset is half the overflow on each side, computed with integer division before
        // conversion to float: (1440 - 1080) / 2 = 180, so at rotation 0 the x coordinates run
        // from -180 to 1260.
        float yInset = (scaledHeight - smallerViewSize) / 2;

        float[] destCoords = null;

        switch (screenRotation) {
            case 0:
                // For rotation 0, x uses the short view side and y the long side. The other cases
                // reorder the same corner values so the image turns with the display.
                destCoords = new float[]{
                        -yInset,
                        -xInset,
                        smallerViewSize + yInset,
                        -xInset,
                        -yInset,
                        largerViewSize + xInset,
                        smallerViewSize + yInset,
                        largerViewSize + xInset};
                break;
            case 90:
                destCoords = new float[]{
                        -xInset,
                        smallerViewSize + yInset,
                        -xInset,
                        -yInset,
                        largerViewSize + xInset,
                        smallerViewSize + yInset,
                        largerViewSize + xInset,
                        -yInset,
                };
                break;
            case 180:
                destCoords = new float[]{
                        smallerViewSize + yInset,
                        largerViewSize + xInset,
                        -yInset,
                        largerViewSize + xInset,
                        smallerViewSize + yInset,
                        -xInset,
                        -yInset,
                        -xInset,
                };
                break;

            case 270:
                destCoords = new float[]{
                        largerViewSize + xInset,
                        -yInset,
                        largerViewSize + xInset,
                        smallerViewSize + yInset,
                        -xInset,
                        -yInset,
                        -xInset,
                        smallerViewSize + yInset,
                };
                break;
        }

        // The source corners are top-left, top-right, bottom-left and bottom-right, matching the
        // pair order in each destCoords array.
        float[] srcCoords = {
                0, 0,
                viewWidth, 0,
                0, viewHeight,
                viewWidth, viewHeight};

        matrix.setPolyToPoly(srcCoords, 0, destCoords, 0, 4);

        this.setTransform(matrix);
    }

    /**
     * Returns false only when init never obtained a camera. Otherwise it returns true even if
     * camera.startPreview threw; in that case previewing stays false and no reader thread is
     * started.
     */
    public synchronized boolean startPreview() {
        if (camera == null) {
            return false;
        }

        // camera.open is given the parent's size, so the view must be attached to a ViewGroup when
        // this runs.
        ViewGroup parent = (ViewGroup) getParent();

        // The old reader is stopped before the shared queue is reset and reused.
        stopReader();

        frameBuffer.released = false;
        frameBuffer.latestFrame = null;
        frameBuffer.frameQueue.clear();

        camera.listeners.add(callback);

        int rotation = getActivity()
                .getWindowManager()
                .getDefaultDisplay()
                .getRotation();

        camera.open(
                getActivity(),
                surfaceTexture,
                parent.getWidth(),
                parent.getHeight(),
                parent,
                rotation,
                mainHandler);

        try {
            camera.startPreview();
            previewing = true;

            readerThread = new FrameWorker();
            readerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * join waits at most 500 ms, and readerThread is cleared in finally whether or not the worker
     * has exited by then.
     */
    public final void stopReader() {
        if (readerThread != null) {
            readerThread.stopped = true;
            readerThread.frameBuffer.released = true;
            readerThread.frameBuffer.frameAvailable.release();

            try {
                Log.v("CameraSurfaceView", "Waiting for reader thread to exit");
                readerThread.join(500);
            } catch (InterruptedException e) {
                Log.v("CameraSurfaceView", "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v("CameraSurfaceView", "Reader thread wait complete, continuing");
                readerThread = null;
            }
        }
    }

    public synchronized void stopPreview() {
        if (camera == null) {
            return;
        }

        // Reader, queue, camera preview, listener and close are handled in that order. Any
        // exception is printed, and previewing is still set to false.
        try {
            stopReader();

            frameBuffer.released = false;
            frameBuffer.latestFrame = null;
            frameBuffer.frameQueue.clear();

            camera.stopPreview();

            camera.listeners.remove(callback);

            camera.closeAndWait("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        previewing = false;
    }

    /**
     * Pending start and stop messages are removed first, so only the latest request runs on the
     * main looper.
     */
    public final void scheduleStart() {
        handler.removeMessages(CameraSurfaceView2.MSG_STOP_CAMERA);
        handler.removeMessages(CameraSurfaceView2.MSG_START_CAMERA);
        handler.obtainMessage(MSG_START_CAMERA).sendToTarget();
    }

    public final void scheduleStop() {
        handler.removeMessages(CameraSurfaceView2.MSG_START_CAMERA);
        handler.removeMessages(CameraSurfaceView2.MSG_STOP_CAMERA);
        // A pending preview-size retry is also dropped, so no transform is applied after a stop.
        handler.removeMessages(CameraSurfaceView2.MSG_APPLY_PREVIEW_SIZE);

        handler.obtainMessage(MSG_STOP_CAMERA).sendToTarget();
    }

    /**
     * Does nothing in the layout editor, on the Camera2 path, or without a camera. In those cases
     * camera stays null and startPreview/stopPreview return early.
     */
    public final void init() {
        if (isInEditMode() == false) {
            if (!CameraBase.usesCamera2()) {
                if (hasCamera()) {
                    previewing = false;

                    camera = CameraWrapper.getExistingInstance();
                    frameBuffer = FrameQueue.getInstance();

                    initialized = true;
                }
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null if the chain has
     * none, and callers here dereference the result directly.
     */
    public Activity getActivity() {
        Context context = this.context;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }


    @Override
    public void onAttachedToWindow() {
        paused = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        paused = true;
        super.onDetachedFromWindow();
    }

    public static class CameraMessageHandler extends Handler {
        public final WeakReference<CameraSurfaceView2> viewRef;

        public CameraMessageHandler(final CameraSurfaceView2 view) {
            super(Looper.getMainLooper());

            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg == null) {
                return;
            }

            CameraSurfaceView2 view = viewRef.get();

            // If the view has been garbage-collected, the message is ignored.
            if (view == null) {
                return;
            }

            switch (msg.what) {
                case CameraSurfaceView2.MSG_START_CAMERA:
                    view.startPreview();
                    break;
                case CameraSurfaceView2.MSG_STOP_CAMERA:
                    view.stopPreview();
                    break;
                case CameraSurfaceView2.MSG_APPLY_PREVIEW_SIZE:
                    CameraSurfaceView2.runOnUi(view);
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }
}
