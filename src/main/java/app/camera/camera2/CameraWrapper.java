/*
 * Drives one android.hardware.Camera (id 0) through a dedicated HandlerThread. Public calls such
 * as open, startPreview, setTorch and closeAndWait become numbered messages, and the worker's
 * Handler maps them onto internal command codes run by a three-state machine: closed, opened,
 * started. Commands sent before the worker's Looper is ready are buffered and replayed in order.
 * The static internal helpers do the camera work on that thread, sharing fields such as camera,
 * cameraParameters, torchOn and parametersDirty, while the zoom and query methods call the camera
 * from the caller's thread. Outcomes go back as numeric codes on the Handler passed to open.
 */
package app.camera.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import camera.preview.devices.ModelBlacklist;

/**
 * Also serves as the AutoFocusCallback for every autoFocus call it starts, so onAutoFocus sees
 * both phases of a locked focus.
 */
public class CameraWrapper extends CameraBase implements Camera.AutoFocusCallback {
    public Camera.Size previewSize;
    public Camera.Parameters cameraParameters;
    /**
     * Set when a torch change is waiting to be written. It is cleared when commitParameters
     * succeeds or when preview stops.
     */
    public boolean parametersDirty = false;
    public boolean torchOn = false;
    public boolean autoFocusPending = false;
    public boolean autoFocusEnabled = false;
    /**
     * Set once an open succeeds and not cleared by internalClose, so isTorchAvailable keeps
     * answering from torchSupported after that.
     */
    public boolean parametersCached = false;
    public boolean torchSupported;
    public PixelFormat pixelFormat = null;
    /**
     * The focus mode that was in effect before startAutoFocusLocked switched to auto; onAutoFocus
     * restores it.
     */
    public String savedFocusMode;
    public Camera camera = null;
    public boolean previewRunning = false;
    /**
     * Receives preview frames once startPreviewCallback registers it with the camera.
     */
    public final PreviewFrameCallback previewCallback = new PreviewFrameCallback();
    public final CameraThread cameraThread;
    /**
     * Static, and -1 while no angle is applied. internalClose resets it so the next open applies
     * the angle again.
     */
    public static int displayOrientation = -1;

    static {
        Pattern.compile(";[[\\w][-]]+-values=");
    }

    /**
     * Creates the instance, and so starts its worker thread, on the first call only. The cast
     * throws ClassCastException if instance holds another CameraBase subclass.
     */
    public static CameraWrapper getInstance() {
        if (instance == null) {
            instance = new CameraWrapper();
        }
        return (CameraWrapper) instance;
    }

    /**
     * Never creates an instance; returns null before the first getInstance.
     */
    public static CameraWrapper getExistingInstance() {
        return (CameraWrapper) instance;
    }

    /**
     * The thread's Looper may not be ready when start returns, so enqueueCommand buffers commands
     * until onLooperPrepared drains them.
     */
    public CameraWrapper() {
        this.cameraThread = new CameraThread(this);
        this.cameraThread.start();
    }

    @Override
    public boolean isTorchAvailable() {
        // After a successful open, the value cached then is returned. Before that, it checks the
        // last known parameters if any; otherwise it returns torchSupported, which is false by
        // default and after a failed open.
        if (this.parametersCached) {
            return this.torchSupported;
        } else {
            return this.cameraParameters == null ? this.torchSupported : this.isTorchSupported(this.cameraParameters);
        }
    }

    /**
     * Needs FLASH_MODE_TORCH among the supported flash modes and the device model absent from
     * ModelBlacklist.models. A null list, or any exception while reading it, gives false.
     */
    public final boolean isTorchSupported(Camera.Parameters params) {
        boolean hasTorch;
        Log.v("CameraWrapper", "CT: internalIsTorchSupported");
        try {
            List<String> modes = params.getSupportedFlashModes();
            if (modes == null) {
                return false;
            }
            hasTorch = modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            return false;
        }

        if (!hasTorch) {
            return false;
        } else {
            return !ModelBlacklist.models.contains(Build.MODEL);
        }
    }

    @Override
    public boolean isZoomSupported() {
        // getParameters returns null while no camera is open, so these queries report false, 0 or
        // null instead of touching a missing camera.
        Camera.Parameters params = this.getParameters();
        if (params != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM SUPPORTED " + params.isZoomSupported());
            return params.isZoomSupported();
        } else {
            return false;
        }
    }

    @Override
    public boolean isSmoothZoomSupported() {
        return false;
    }

    @Override
    public int getMaxZoom() {
        Camera.Parameters params = this.getParameters();
        if (params != null) {
            Log.e("CameraWrapper", "Getting CAMERA MAX ZOOM LEVEL " + params.getMaxZoom());
            return params.getMaxZoom();
        } else {
            return 0;
        }
    }

    @Override
    public int getZoom() {
        Camera.Parameters params = this.getParameters();
        if (params != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM LEVEL " + params.getZoom());
            return params.getZoom();
        } else {
            return 0;
        }
    }

    @Override
    public void setZoom(int value) {
        // Runs on the caller's thread, not the worker.
        Camera.Parameters params = this.getParameters();
        if (params != null) {
            // Smooth zoom is animated by the camera, and cameraParameters is not refreshed. The
            // other branch writes the level the same way commitParameters writes flash mode: it
            // cancels autofocus, sets parameters and posts message 100.
            if (params.isSmoothZoomSupported()) {
                this.camera.startSmoothZoom(value);
            } else {
                params.setZoom(value);
                this.camera.cancelAutoFocus();
                this.camera.setParameters(params);
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(100);
                }

                this.cameraParameters = params;
            }
        }
    }

    @Override
    public List<Integer> getZoomRatios() {
        Camera.Parameters params = this.getParameters();
        if (params != null) {
            Log.e("CameraWrapper", "Getting CAMERA ZOOM RATIOS " + params.getZoomRatios().size());
            return params.getZoomRatios();
        } else {
            return null;
        }
    }

    /**
     * Fetches fresh parameters on every call and caches them in cameraParameters. Returns null
     * when no camera is open or the read throws.
     */
    public final Camera.Parameters getParameters() {
        try {
            if (this.camera != null) {
                return this.cameraParameters = this.camera.getParameters();
            }
        } catch (Exception e) {
        }

        return null;
    }

    public final void commitParameters() {
        Log.v("CameraWrapper", "CT: commitCameraParameters");
        // Writes nothing unless a torch change is pending. Flash mode is rebuilt from torchOn, so
        // repeating a commit is harmless.
        if (this.parametersDirty) {
            try {
                if (this.camera != null) {
                    Camera.Parameters params = this.getParameters();
                    if (params != null) {
                        if (this.torchOn) {
                            Log.v("CameraWrapper", "Setting flash mode to FLASH_MODE_TORCH");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            Log.v("CameraWrapper", "Setting flash mode to FLASH_MODE_OFF");
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }

                        this.camera.cancelAutoFocus();
                        this.camera.setParameters(params);
                        if (this.handler != null) {
                            this.handler.sendEmptyMessage(100);
                        }

                        // Cleared only after setParameters succeeds. On a RuntimeException the
                        // flag stays set, so a later commitParameters call tries the write again.
                        this.parametersDirty = false;
                        this.cameraParameters = params;
                    }
                }
            } catch (RuntimeException e) {
                Log.e("CameraWrapper", "Failed to set camera parameters");
                e.printStackTrace();
            }
        }

    }

    @Override
    public Point getPreviewSize() {
        // Reads the cached parameters rather than the camera, so it is null after close. Otherwise
        // it gives the size the camera reported during open, unless a later getParameters call has
        // refreshed the cache.
        return this.cameraParameters == null ? null : new Point(this.cameraParameters.getPreviewSize().width, this.cameraParameters.getPreviewSize().height);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            if (this.camera != null) {
                Log.v("CameraWrapper", "onAutoFocus, result: " + success);
                this.camera.cancelAutoFocus();
                if (this.autoFocusPending) {
                    this.autoFocusPending = false;
                    this.setFocusMode(this.savedFocusMode);
                    this.camera.autoFocus(this);
                }
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.onAutoFocus", e);
        }

    }

    /**
     * A single focus pass in the current mode, without touching autoFocusPending or the focus
     * mode. It does nothing when open found no FOCUS_MODE_AUTO support.
     */
    public final void runAutoFocusNow() {
        try {
            if (this.autoFocusEnabled && this.camera != null) {
                this.camera.cancelAutoFocus();
                this.camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
        }

    }

    /**
     * Sets autoFocusPending before autoFocus starts, so the callback knows to restore
     * savedFocusMode. The mode is read directly from the camera, not from the cache.
     */
    public final void startAutoFocusLocked() {
        try {
            if (this.autoFocusEnabled && this.camera != null) {
                this.camera.cancelAutoFocus();
                this.autoFocusPending = true;
                this.cameraParameters = this.camera.getParameters();
                this.savedFocusMode = this.cameraParameters.getFocusMode();
                this.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.camera.autoFocus(this);
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.TriggerAutoFocus", e);
        }

    }

    /**
     * False when no camera is open, when the camera lists no focus modes, or on any exception.
     */
    public final boolean isFocusModeSupported(String mode) {
        try {
            if (this.camera != null) {
                Camera.Parameters params = this.getParameters();
                if (params != null) {
                    List<String> modes = params.getSupportedFocusModes();
                    if (modes != null && modes.size() > 0) {
                        return modes.contains(mode);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.isFocusModeSupported", e);
        }

        return false;
    }

    public final void setFocusMode(String mode) {
        try {
            // A mode the camera does not list is skipped without an error, so the restore in
            // onAutoFocus can leave the camera in auto mode.
            if (this.isFocusModeSupported(mode) && this.camera != null) {
                Camera.Parameters params = this.getParameters();
                if (params != null) {
                    params.setFocusMode(mode);
                    this.camera.setParameters(params);
                    this.cameraParameters = params;
                }
            }
        } catch (Exception e) {
            Log.e("CameraWrapper", "CameraWrapper.SetFocusMode", e);
        }

    }

    @Override
    public boolean startPreview() {
        // Codes 1 and 8 map to internal start and install-callback. The looper handles them in
        // order, so the state is already STARTED when the second arrives. If no camera is open,
        // both are dropped. Returns true without waiting for either.
        this.cameraThread.enqueueCommand(1, null);
        this.cameraThread.enqueueCommand(8, null);
        return true;
    }

    @Override
    public void stopPreview() {
        // Code 2 maps to internal stop, which only acts in the STARTED state and moves it back to
        // OPENED.
        this.cameraThread.enqueueCommand(2, null);
    }

    @Override
    public void triggerAutoFocus() {
        // Code 10 runs startAutoFocusLocked on the worker, and only while preview is started.
        this.cameraThread.enqueueCommand(10, null);
    }

    @Override
    public void setTorch(boolean torchOn) {
        // Accepted in every state. While closed, it only records the request, and the camera gets
        // it when the next preview start commits pending parameters.
        this.cameraThread.requestTorch(torchOn);
    }

    public void open(Activity activity, SurfaceTexture surfaceTexture, int displayX, int displayY, ViewGroup layout, int layoutRotation, Handler handler) {
        CameraWrapper.PreviewParams params = new CameraWrapper.PreviewParams();
        params.activity = activity;
        params.surfaceTexture = surfaceTexture;
        params.displayX = displayX;
        params.displayY = displayY;
        params.container = layout;
        params.displayRotation = layoutRotation;
        params.handler = handler;
        // Code 4 maps to internal open, which only acts in the CLOSED state. Failures come back
        // later on handler as message 101 or 102.
        this.cameraThread.enqueueCommand(4, params);
    }

    /**
     * Blocks until the worker has handled the close. It must not run on the worker thread itself,
     * because that thread would then never process the close that releases the semaphore.
     */
    public void closeAndWait(String reason) {
        Semaphore semaphore = new Semaphore(0);
        this.cameraThread.requestClose(semaphore);

        try {
            // Released by internalClose after the camera is freed, or by dispatchCommand when the
            // current state does not handle the close.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.i("CameraWrapper", "Wait for close complete");
    }

    /**
     * The angle comes only from camera 0's sensor orientation, normalised to 0–359. For example,
     * an orientation of 90 gives (90 + 360) % 360 = 90.
     */
    public final void setRotationToMatchScreen(Activity activity, int displayX, int displayY, int displayRotation) {
        if (this.camera == null) {
            return;
        }
        Log.v("CameraWrapper", "CT: internalSetRotationToMatchScreen");

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int outRotation = (info.orientation + 360) % 360;
        // Skips the call when the angle is unchanged. -1 means nothing has been applied since the
        // last close.
        if (displayOrientation == -1 || outRotation != displayOrientation) {
            this.camera.setDisplayOrientation(outRotation);
            displayOrientation = outRotation;
        }
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Buffered form of a message sent before the worker's Handler exists; it is replayed with the
     * same code and payload.
     */
    public static class CameraCommand {
        public final int what;
        public final Object payload;

        public CameraCommand(int command, Object payload) {
            this.what = command;
            this.payload = payload;
        }
    }

    public static class PreviewParams {
        public Activity activity;
        public SurfaceTexture surfaceTexture;
        public int displayX;
        public int displayY;
        public ViewGroup container;
        public int displayRotation;
        public Handler handler;

        public PreviewParams() {
        }
    }

    /**
     * Payload of public code 3, which maps to the internal rotation command.
     */
    public static class RotationParams {
        public Activity activity;
        public int displayX;
        public int displayY;
        public int displayRotation;
    }

    public static class CameraThread extends HandlerThread {
        /**
         * Only dispatchCommand reads or changes the state, on the worker looper.
         */
        private static final int STATE_CLOSED = 0;
        private static final int STATE_OPENED = 1;
        private static final int STATE_STARTED = 2;
        public final CameraWrapper owner;
        public Handler handler;
        public int state;
        /**
         * A one-permit semaphore shared by enqueueCommand and onLooperPrepared. A command either
         * joins the buffer before the drain or is posted after it, so it never overtakes buffered
         * ones.
         */
        public final Semaphore lock;
        public final ConcurrentLinkedQueue<CameraWrapper.CameraCommand> commands;

        public CameraThread(CameraWrapper owner) {
            super("CameraWorkerThread");
            this.owner = owner;
            this.state = STATE_CLOSED;
            this.lock = new Semaphore(1);
            this.commands = new ConcurrentLinkedQueue();
        }

        /**
         * Posts straight to the Handler once it exists, and buffers the command otherwise.
         */
        public final void enqueueCommand(int command, Object payload) {
            try {
                this.lock.acquire();
                if (this.handler != null) {
                    this.handler.obtainMessage(command, payload).sendToTarget();
                } else {
                    this.commands.add(new CameraWrapper.CameraCommand(command, payload));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.lock.release();
            }
        }

        public void requestClose(Semaphore closeSemaphore) {
            try {
                // Drops pending public start (1) and open (4) messages so the close does not queue
                // behind them. Before the Handler exists, the NullPointerException is caught and
                // nothing is removed.
                this.handler.removeMessages(1);
                this.handler.removeMessages(4);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Code 7 maps to internal close, whose payload is the semaphore to release.
            this.enqueueCommand(7, closeSemaphore);
        }

        public void requestTorch(boolean torchOn) {
            this.enqueueCommand(11, torchOn);
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void onLooperPrepared() {
            super.onLooperPrepared();

            try {
                this.lock.acquire();
                // Created while lock is held, so enqueueCommand cannot post to it until the
                // buffered commands have been replayed.
                this.handler = new Handler(this.getLooper()) {
                    // maps the public message codes onto the worker's internal commands
                    @Override
                    public void handleMessage(Message inputMessage) {
                        switch (inputMessage.what) {
                            case 1:
                                CameraThread.dispatchCommand(CameraThread.this, 1, null);
                                break;
                            case 2:
                                CameraThread.dispatchCommand(CameraThread.this, 7, null);
                                break;
                            case 3:
                                CameraThread.dispatchCommand(CameraThread.this, 2, (RotationParams) inputMessage.obj);
                                break;
                            case 4:
                                CameraThread.dispatchCommand(CameraThread.this, 0, (PreviewParams) inputMessage.obj);
                                break;
                            case 7:
                                CameraThread.dispatchCommand(CameraThread.this, 8, inputMessage.obj);
                                break;
                            case 8:
                                CameraThread.dispatchCommand(CameraThread.this, 3, null);
                                break;
                            case 9:
                                CameraThread.dispatchCommand(CameraThread.this, 4, null);
                                break;
                            case 10:
                                CameraThread.dispatchCommand(CameraThread.this, 5, null);
                                break;
                            case 11:
                                CameraThread.dispatchCommand(CameraThread.this, 6, inputMessage.obj);
                                break;
                            default:
                                super.dispatchMessage(inputMessage);
                        }

                    }
                };

                // Replays buffered commands in their original order, then returns; the finally
                // block frees lock for enqueueCommand.
                while(true) {
                    CameraWrapper.CameraCommand command = this.commands.poll();
                    if (command == null) {
                        return;
                    }

                    this.handler.obtainMessage(command.what, command.payload).sendToTarget();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.lock.release();
            }

        }

        /**
         * Runs on the worker looper. Each state accepts only some internal codes and ignores the
         * rest. For example, internal 1 (start) in CLOSED does nothing, so a startPreview sent
         * before a successful open is lost.
         */
        public static void dispatchCommand(CameraWrapper.CameraThread thread, int command, Object payload) {
            // set once a close command has released its semaphore itself
            boolean closeHandled = false;
            switch (thread.state) {
                case STATE_CLOSED: {
                    if (command == 0) {
                        if (payload != null) {
                            CameraWrapper.PreviewParams params = (CameraWrapper.PreviewParams) payload;
                            // The state moves to OPENED only when internalOpen returns true, which
                            // includes the already-open case. A failed open stays CLOSED, so a
                            // later open can try again.
                            if (CameraWrapper.internalOpen(thread.owner, params.activity, params.surfaceTexture, params.displayX, params.displayY, params.container, params.displayRotation, params.handler)) {
                                thread.state = STATE_OPENED;
                            }
                        }
                    } else if (command == 6 && payload != null) {
                        CameraWrapper.internalTorch(thread.owner, (Boolean) payload);
                    }
                    break;
                }
                case STATE_OPENED: {
                    if (command == 1) {
                        CameraWrapper.internalStartPreview(thread.owner);
                        thread.state = STATE_STARTED;
                    } else if (command == 2) {
                        if (payload != null) {
                            CameraWrapper.RotationParams params = (CameraWrapper.RotationParams) payload;
                            thread.owner.setRotationToMatchScreen(params.activity, params.displayX, params.displayY, params.displayRotation);
                        }
                    } else if (command == 6) {
                        if (payload != null) {
                            CameraWrapper.internalTorch(thread.owner, (Boolean) payload);
                        }
                    } else if (command == 8 && payload != null) {
                        CameraWrapper.internalClose(thread.owner, (Semaphore) payload);
                        thread.state = STATE_CLOSED;
                        closeHandled = true;
                    }
                    break;
                }
                case STATE_STARTED: {
                    switch (command) {
                        case 2:
                            if (payload != null) {
                                CameraWrapper.RotationParams params = (CameraWrapper.RotationParams) payload;
                                thread.owner.setRotationToMatchScreen(params.activity, params.displayX, params.displayY, params.displayRotation);
                            }
                            break;
                        case 3:
                            // Installs the frame callback; this requires preview to be running.
                            CameraWrapper.startPreviewCallback(thread.owner);
                            break;
                        case 4:
                            thread.owner.runAutoFocusNow();
                            break;
                        case 5:
                            thread.owner.startAutoFocusLocked();
                            break;
                        case 6:
                            if (payload != null) {
                                CameraWrapper.internalTorch(thread.owner, (Boolean) payload);
                            }
                            break;
                        // Returns to OPENED, so a later start can run without reopening the
                        // camera.
                        case 7:
                            CameraWrapper.internalStopPreview(thread.owner);
                            thread.state = STATE_OPENED;
                            break;
                        case 8:
                            if (payload != null) {
                                // Preview is stopped before the camera is released.
                                CameraWrapper.internalStopPreview(thread.owner);
                                CameraWrapper.internalClose(thread.owner, (Semaphore) payload);
                                thread.state = STATE_CLOSED;
                                closeHandled = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

            // A close that reaches a state which does not handle it, such as CLOSED, still
            // releases the caller's semaphore here, so closeAndWait returns.
            if (!closeHandled && command == 8) {
                Semaphore semaphore = (Semaphore) payload;
                if (semaphore != null) {
                    semaphore.release();
                }
            }
        }
    }

    /**
     * Does nothing unless preview is running. It also clears torchOn and parametersDirty, so a
     * pending torch change is not replayed on the next start.
     */
    private static void internalStopPreview(CameraWrapper cameraWrapper) {
        if (cameraWrapper.camera != null && cameraWrapper.previewRunning) {
            try {
                cameraWrapper.camera.cancelAutoFocus();
            } catch (Exception e) {
                Log.v("CameraWrapper", "Caught exception while stopping auto-focus. Ignoring it and moving on.");
            }

            cameraWrapper.camera.stopPreview();
            cameraWrapper.camera.setPreviewCallback(null);
            cameraWrapper.previewRunning = false;
            cameraWrapper.torchOn = false;
            cameraWrapper.parametersDirty = false;
        }
    }

    /**
     * Starts only when preview is not already running, then writes any pending torch change. On a
     * RuntimeException, previewRunning stays false and handler receives message 103.
     */
    private static void internalStartPreview(CameraWrapper cameraWrapper) {
        if (cameraWrapper.camera != null && !cameraWrapper.previewRunning) {
            try {
                cameraWrapper.camera.startPreview();
                cameraWrapper.previewRunning = true;
                if (cameraWrapper.parametersDirty) {
                    cameraWrapper.commitParameters();
                }
            } catch (RuntimeException e) {
                if (cameraWrapper.handler != null) {
                    cameraWrapper.handler.obtainMessage(103).sendToTarget();
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * Needs preview running, and needs previewSize and pixelFormat from a successful open.
     */
    private static void startPreviewCallback(CameraWrapper cameraWrapper) {
        if (cameraWrapper.camera != null && cameraWrapper.previewRunning) {
            cameraWrapper.previewCallback.setPreviewSize(previewFormat, cameraWrapper.previewSize);
            // Bytes per frame. For a 640x480 preview at 12 bits per pixel, this is 640 * 480 * 12
            // / 8 = 460800.
            int bufferSize = cameraWrapper.previewSize.width * cameraWrapper.previewSize.height * cameraWrapper.pixelFormat.bitsPerPixel / 8;
            int numBuffers = 0;

            for(int i = 0; i < 3; ++i) {
                byte[] cbBuffer = null;

                try {
                    cbBuffer = new byte[bufferSize];
                } catch (OutOfMemoryError e) {
                    // A failed allocation is skipped after a GC hint. With zero buffers, the plain
                    // unbuffered callback below is used instead.
                    System.gc();
                }

                if (cbBuffer != null) {
                    cameraWrapper.camera.addCallbackBuffer(cbBuffer);
                    ++numBuffers;
                }
            }

            if (numBuffers != 0) {
                cameraWrapper.camera.setPreviewCallbackWithBuffer(cameraWrapper.previewCallback);
            } else {
                cameraWrapper.camera.setPreviewCallback(cameraWrapper.previewCallback);
            }
        }

    }

    /**
     * Opens camera 0, applies recommended parameters and orientation, and attaches the texture. It
     * then caches what the camera accepted and notifies listeners. It returns false on any failure
     * after reporting it.
     */
    private static boolean internalOpen(CameraWrapper cameraWrapper, Activity activity, SurfaceTexture surfaceTexture, int displayX, int displayY, ViewGroup layout, int displayRotation, Handler handler) {
        if (cameraWrapper.camera != null) {
            // Returns true, so the state machine still moves to OPENED.
            Log.e("CameraWrapper", "Attempting to open camera that is already open.");
            return true;
        } else {
            // commitParameters and setZoom post message 100, and a failed preview start 103, to the
            // handler given to open.
            cameraWrapper.handler = handler;

            int i = 0;

            try {
                // the camera is only opened when the device reports one
                if (SdkInitProvider.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    // Up to three tries at camera 0, sleeping one second after each failure. A
                    // busy camera can therefore hold up the worker for about three seconds.
                    while(i < 3 && cameraWrapper.camera == null) {
                        try {
                            cameraWrapper.camera = Camera.open(0);
                        } catch (Exception e) {
                            // do nothing
                        }

                        if (cameraWrapper.camera == null) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                // do nothing
                            }

                            ++i;
                        }
                    }

                }
                if (cameraWrapper.camera == null) {
                    // A device that reports no camera also reaches the failure path below.
                    throw new RuntimeException();
                }
            } catch (RuntimeException e) {
                Log.e("CameraWrapper", "Couldn't acquire camera");
                cameraWrapper.torchSupported = false;
                // Failure is reported as message 101 on the handler passed in.
                handler.obtainMessage(101).sendToTarget();
                return false;
            }


            // listener must be set before open, because it is dereferenced here without a check.
            // The parameters it returns are the ones applied.
            Camera.Parameters params = cameraWrapper.listener.recommendParameters(0, cameraWrapper.camera.getParameters());
            // Support is checked against the camera's current parameters, fetched by
            // getParameters, not against params.
            if (cameraWrapper.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            cameraWrapper.pixelFormat = new PixelFormat();
            // pixelFormat.bitsPerPixel later sizes the preview callback buffers.
            PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), cameraWrapper.pixelFormat);
            cameraWrapper.camera.setParameters(params);

            try {
                // Applied in its own setParameters call, so a device that rejects this key keeps
                // the parameters already set above.
                params.set("denoise", "denoise-off");
                cameraWrapper.camera.setParameters(params);
            } catch (Throwable t) {
                Log.e("CameraWrapper", "Exception while setting denoise parameter, ignoring the exception & continuing", t);
            }

            cameraWrapper.setRotationToMatchScreen(activity, displayX, displayY, displayRotation);

            // Preview is stopped before the texture is attached. On an IOException the camera is
            // released; it is reported only when the texture is the one stored in surfaceTexture,
            // and for any other texture it is just logged.
            try {
                cameraWrapper.camera.stopPreview();
                cameraWrapper.camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                // A throwaway semaphore, since no caller waits on this close.
                CameraWrapper.internalClose(cameraWrapper, new Semaphore(0));
                if (cameraWrapper.surfaceTexture == surfaceTexture) {
                    handler.obtainMessage(102).sendToTarget();
                    CameraController controller = cameraWrapper.listener;
                    if (controller != null) {
                        controller.onError(CameraController.CameraError.Error_IO_Exception);
                    }
                    e.printStackTrace();
                } else {
                    Log.v("CameraWrapper", "********* texture doesn't match");
                }
                return false;
            }

            // Read back from the camera so that previewFormat and previewSize hold the values the
            // camera accepted.
            Camera.Parameters applied = cameraWrapper.getParameters();
            previewFormat = applied.getPreviewFormat();
            cameraWrapper.previewSize = applied.getPreviewSize();

            cameraWrapper.autoFocusEnabled = cameraWrapper.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
            cameraWrapper.torchSupported = cameraWrapper.isTorchSupported(applied);

            // From here on, isTorchAvailable answers from torchSupported without querying.
            cameraWrapper.parametersCached = true;
            cameraWrapper.cameraParameters = applied;

            // Runs on the worker thread after the whole setup above.
            for (CameraCallback listener : cameraWrapper.listeners) {
                try {
                    listener.onOpened();
                } catch (Exception e) {
                    // listener failures are ignored
                }
            }

            return true;
        }
    }

    /**
     * Releases the camera and clears the orientation and cached parameters so the next open starts
     * fresh. The semaphore is released only on this path, after release(), and only when a camera
     * was open.
     */
    private static void internalClose(CameraWrapper cameraWrapper, Semaphore closeSemaphore) {

        if (cameraWrapper.camera != null) {
            try {
                cameraWrapper.camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cameraWrapper.camera.release();
            cameraWrapper.camera = null;
            displayOrientation = -1;
            cameraWrapper.cameraParameters = null;
            closeSemaphore.release();
        } else {
            Log.v("CameraWrapper", "Camera is already closed");
        }

    }

    /**
     * Records the request and tries to write it at once. With no camera open, the write is skipped
     * and parametersDirty stays set until internalStartPreview commits it.
     */
    private static void internalTorch(CameraWrapper cameraWrapper, boolean torchOn) {
        cameraWrapper.torchOn = torchOn;
        cameraWrapper.parametersDirty = true;
        cameraWrapper.commitParameters();
    }
}
