package app.camera.camera2;

/**
 * Has no members. Entries in driver.cameraCallbacks are cast to PreviewFrameHandler when a session
 * is configured.
 */
public interface CameraCallback {
}
