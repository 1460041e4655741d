/*
 * Adds a Camera2 path to the camera texture view. When the texture becomes available, it wraps it
 * in a Surface, hands it to the shared Camera2Wrapper and installs a frame listener. Each image
 * that listener receives is queued onto a background HandlerThread, packed into a byte array by
 * convertFrame, closed, and passed to the controller's onFrame. startPreview and stopPreview
 * choose this path or the parent's CameraWrapper path by CameraBase.usesCamera2(). Visibility
 * changes release and restart the Camera2 preview only when onSurfaceTextureAvailable started it
 * and the texture has not since been destroyed; camera2Active and surfaceDestroyed record those
 * two conditions.
 */
package app.camera.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.talbemex.dms.helpers.camerahelper.Planar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends CameraSurfaceView2 implements TextureView.SurfaceTextureListener {
    public static String TAG = Camera2SurfaceView.class.getName();

    /**
     * Wraps the SurfaceTexture given to onSurfaceTextureAvailable; startCamera2 copies it into
     * camera2.surface, and onSurfaceTextureDestroyed releases it and sets it back to null.
     */
    public Surface surface = null;

    public Camera2Wrapper camera2;

    /**
     * Created together with frameHandler on the first startCamera2 and cleared together in
     * releaseCamera2; image conversion runs on this looper rather than on the thread delivering
     * images.
     */
    public HandlerThread thread;
    public Handler frameHandler;

    /**
     * True only when onSurfaceTextureAvailable itself started Camera2; onVisibilityChanged ignores
     * all events while it is false.
     */
    public boolean camera2Active = false;
    public boolean surfaceDestroyed = false;

    /**
     * The parent constructor runs first and sets up only the CameraWrapper path; initListener then
     * covers the Camera2 path.
     */
    public Camera2SurfaceView(Context context) {
        super(context);

        initListener();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initListener();
    }

    /**
     * init acts only off the Camera2 path and initListener only on it, so calling both covers
     * either mode.
     */
    public void ensureStarted() {
        if (!isInitialized()) {
            init();
        }

        // Reached only when init left initialized false, as it does on the Camera2 path.
        if (!isInitialized()) {
            initListener();
        }
    }

    private void initListener() {
        // In the layout editor, or with no CameraBase instance, initialized stays false, so a
        // later ensureStarted call tries again.
        if (!isInEditMode() && CameraBase.usesCamera2() && hasCamera()) {
            setSurfaceTextureListener(this);

            initialized = true;
        }
    }

    @Override
    public synchronized void stopPreview() {
        if (CameraBase.usesCamera2()) {
            releaseCamera2();
        } else {
            super.stopPreview();
        }
    }

    private void releaseCamera2() {
        if (camera2 != null) {
            camera2.stopPreview();
            // Removing the callback stops camera-open events from posting SurfaceSizeTask for this
            // view.
            camera2.listeners.remove(callback);
        }

        if (thread != null) {
            // quitSafely lets frame conversions already queued on frameHandler finish before the
            // looper stops.
            thread.quitSafely();

            thread = null;
            frameHandler = null;
        }

        // Clearing previewing lets the next VISIBLE event or texture availability start Camera2
        // again.
        previewing = false;
    }

    @Override
    public synchronized boolean startPreview() {
        if (CameraBase.usesCamera2()) {
            // If there is no wrapper instance or its startPreview reports failure, this falls back
            // to the parent path, which returns false when init never set up a CameraWrapper.
            if (startCamera2()) {
                return true;
            }

            return super.startPreview();
        }

        return super.startPreview();
    }

    public final boolean startCamera2() {
        camera2 = Camera2Wrapper.getInstance();

        // Camera2Wrapper.getInstance() can return null; previewing is then left unchanged and
        // false is returned.
        if (camera2 == null) {
            return false;
        }

        camera2.listeners.add(callback);

        // An existing thread and handler are reused, so repeated starts without a release share
        // one background looper.
        if (thread == null) {
            thread = new HandlerThread(TAG);
            thread.start();

            frameHandler = new Handler(thread.getLooper());
        }

        camera2.surface = surface;

        // CameraBase.instance must be a Camera2Wrapper whose listener is a
        // DefaultCameraController; otherwise this cast throws ClassCastException before preview
        // starts.
        final DefaultCameraController controller = (DefaultCameraController) ((Camera2Wrapper) CameraBase.instance).listener;

        camera2.frameListener = new Camera2Wrapper.FrameListener(camera2.maxImages) {
            @Override
            public void onImage(final Image image) {
                if (image == null) {
                    return;
                }

                // frameCount is raised on arrival and lowered after the image is closed, so it
                // counts images posted for conversion but not yet closed.
                frameCount++;

                // Width and height are read here, before the post, because the image is closed
                // before onFrame receives them.
                final int width = image.getWidth();
                final int height = image.getHeight();

                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Conversion must finish before close, since it reads directly from
                            // the image planes.
                            byte[] blob = convertImage(Camera2SurfaceView.this, image);

                            image.close();
                            frameCount--;

                            controller.onFrame(blob, width, height);
                        } catch (IllegalStateException e) {
                            // Drop the frame
                        }
                    }
                });
            }
        };

        // previewing mirrors the wrapper's own start result, so a failed start leaves the view
        // free to retry.
        return previewing = camera2.startPreview();
    }

    public static byte[] convertImage(Camera2SurfaceView view, Image image) {
        return view.convertFrame(image);
    }

    public final byte[] convertFrame(final Image image) {
        final int height = image.getHeight();
        final int width = image.getWidth();

        // The array from this buffer is returned, so getFrameBuffer must return an array-backed
        // buffer or array() throws. The casts to Buffer bind clear and flip to the signatures
        // present on every Android version.
        final ByteBuffer frame = Camera2Wrapper.getInstance().getFrameBuffer(width, height);
        ((Buffer) frame).clear();

        final Image.Plane[] planes = image.getPlanes();

        // Strides come from plane 1 only and are also applied to plane 2. chromaStride is width/2
        // when the chroma rows are narrower than the image: at width 640, a row stride of 320
        // gives 320 and a row stride of 640 gives 640.
        final int pixelStride = planes[1].getPixelStride();
        final int rowStride = planes[1].getRowStride();
        final int chromaStride = (rowStride < (width)) ? width / 2 : width;
        // chromaRowStride is the number of whole rows in plane 1: a capacity of 153600 with row
        // stride 640 gives 240.
        final int chromaRowStride = planes[1].getBuffer().capacity() / planes[1].getRowStride();

        Planar.packYvuInterleaved(
                ((Buffer) frame).flip(),
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                width,
                height,
                chromaStride,
                chromaRowStride,
                pixelStride,
                rowStride);

        return frame.array();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);

        // Reset first, so camera2Active is true only when this call actually starts Camera2; if
        // preview was already running, later visibility events are ignored.
        camera2Active = false;

        this.surface = new Surface(surface);

        if (!previewing && CameraBase.usesCamera2()) {
            if (startCamera2()) {
                Log.i(TAG, "Using Camera2 API");
                camera2Active = true;
            }
        }

        surfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The parent unregisters the screen receiver. On the Camera2 path, its own start and stop
        // scheduling is skipped.
        super.onSurfaceTextureDestroyed(surface);

        if (CameraBase.usesCamera2()) {
            if (camera2 != null) {
                // Only the preview is stopped here; the background thread and listener stay until
                // releaseCamera2 runs.
                camera2.stopPreview();
            }
        }

        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        previewing = false;

        surfaceDestroyed = true;

        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (!camera2Active || surfaceDestroyed) {
            return;
        }

        // GONE matches neither branch, so only INVISIBLE releases Camera2 and only VISIBLE
        // restarts it.
        if (View.INVISIBLE == visibility) {
            if (previewing) {
                releaseCamera2();
            }
        } else if (visibility == View.VISIBLE) {
            if (!previewing) {
                startCamera2();
            }
        }
    }
}
