package app.camera.camera2;

/**
 * Told once the camera is open (Camera1) or its capture session is configured (Camera2).
 */
public interface CameraCallback {
    void onOpened();
}
