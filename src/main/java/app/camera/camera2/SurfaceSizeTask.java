/*
 * Applies the camera preview size to the view's transform. When CameraBase has no size yet, it
 * reposts MSG_APPLY_PREVIEW_SIZE, whose handler runs this task again through runOnUi, so it
 * retries until a size is known.
 */
package app.camera.camera2;

import android.graphics.Point;

public class SurfaceSizeTask implements Runnable {
    public final CameraSurfaceView2 view;

    public SurfaceSizeTask(final CameraSurfaceView2 view) {
        this.view = view;
    }

    @Override
    public void run() {
        Point size = CameraBase.instance.getPreviewSize();

        if (size != null) {
            view.configureTransform(size.x, size.y);
        } else {
            // Preview size not known yet, try again
            view.handler.removeMessages(CameraSurfaceView2.MSG_APPLY_PREVIEW_SIZE);
            view.handler.obtainMessage(CameraSurfaceView2.MSG_APPLY_PREVIEW_SIZE).sendToTarget();
        }
    }
}
