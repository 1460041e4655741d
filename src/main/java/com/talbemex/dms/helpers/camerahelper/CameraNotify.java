/*
 * The single callback that camera wrappers invoke once an opened camera is ready.
 */
package com.talbemex.dms.helpers.camerahelper;

/**
 * Camera listener of the helper: told once the camera is open and available (CameraWrapper and
 * Camera2Wrapper call it after each open).
 */
public interface CameraNotify {
    void onCameraAvailable();
}
