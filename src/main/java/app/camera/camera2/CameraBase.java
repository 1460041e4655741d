/*
 * Holds the camera state the app shares: the static current instance, a status Handler, listeners
 * and the last preview format. It also declares camera operations whose base bodies throw
 * NullPointerException, so callers need a subclass such as CameraWrapper that overrides them.
 * Static helpers report whether the current instance is a Camera2Wrapper on a device that passes
 * Camera2Wrapper's check.
 */
package app.camera.camera2;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CameraBase {
    /**
     * A single shared slot. CameraWrapper.getInstance fills it lazily, and later lookups cast it
     * back.
     */
    public static CameraBase instance = null;
    public static Point defaultPreviewSize = null;

    public Handler handler = null;

    public SurfaceTexture surfaceTexture;

    public List<CameraCallback> listeners = new ArrayList<>();

    /**
     * Static, so every successful CameraWrapper open overwrites it with the format the camera
     * accepted.
     */
    public static int previewFormat;
    public CameraController listener;
    public FocusState focusState;

    public void setZoom(int value) {
        throw new NullPointerException();
    }

    public boolean startPreview() {
        throw new NullPointerException();
    }

    public void stopPreview() {
        throw new NullPointerException();
    }

    public void setTorch(boolean on) {
        throw new NullPointerException();
    }

    public void triggerAutoFocus() {
        throw new NullPointerException();
    }

    public boolean isTorchAvailable() {
        throw new NullPointerException();
    }

    /**
     * Fallback for subclasses that keep no size of their own; CameraWrapper overrides it.
     */
    public Point getPreviewSize() {
        return CameraBase.defaultPreviewSize;
    }

    public boolean isZoomSupported() {
        throw new NullPointerException();
    }

    public boolean isSmoothZoomSupported() {
        throw new NullPointerException();
    }

    public int getMaxZoom() {
        throw new NullPointerException();
    }

    public int getZoom() {
        throw new NullPointerException();
    }

    public List<Integer> getZoomRatios() {
        throw new NullPointerException();
    }

    public int getDisplayOrientation() {
        throw new NullPointerException();
    }

    /**
     * True only when both checks pass. A null instance or a CameraWrapper gives false without
     * asking the device.
     */
    public static boolean usesCamera2() {
        if (instance instanceof Camera2Wrapper)
            return isDeviceSupported();
        return false;
    }

    public static boolean isDeviceSupported () {
        return Camera2Wrapper.canUseCamera2("0");
    }

    public enum FocusState {
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }
}
