/*
 * Lazily created shared holder for the preview TextureView listener and surface view, which both
 * controller constructors read to start the view.
 */
package app.camera.camera2;

import android.view.TextureView;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

public class CameraHolder {
    public static CameraHolder instance;
    public TextureView.SurfaceTextureListener surfaceListener;
    public CameraSurfaceView surfaceView;

    public static CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }
}
