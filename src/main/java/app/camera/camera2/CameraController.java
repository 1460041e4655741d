/*
 * Abstract base that a client subclasses to receive camera frames and errors; its other methods
 * forward zoom, torch, preview and focus calls to the shared CameraBase.instance. Construction
 * registers the new object as that instance's listener and starts the holder's surface view if it
 * is not yet initialized. Some forwards skip the call when no instance exists, while the zoom
 * getters, isZoomSupported and setZoom call the instance directly.
 */
package app.camera.camera2;

import android.hardware.Camera;

import com.talbemex.dms.readers.Manager;
import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

import java.util.List;

public abstract class CameraController {
	public enum CameraError {
		None,
		Error_IO_Exception,
		Error_Camera_Not_Available,
		Error_Camera_Access_Exception,
		Error_No_Cameras_Available,
		Error_Camera_Already_Open,
		Error_Camera_Disconnected,
		Error_Camera_Capture_Session_Configuration_Failed,
		Error_Camera_Not_Have_Full_Support
	}


	public CameraController() {
		// DefaultCameraController picks the backend and does the same registration itself, so this
		// branch runs only for other subclasses.
		if (!(this instanceof DefaultCameraController)) {
			// Called for its effect; the next line dereferences CameraBase.instance, so it must be
			// set by then.
			CameraWrapper.getInstance();
			CameraBase.instance.listener = this;

			CameraHolder cameraHolder = CameraHolder.getInstance();
			if (cameraHolder != null) {
				CameraSurfaceView cameraSurfaceView = cameraHolder.surfaceView;
				if (cameraSurfaceView != null && !cameraSurfaceView.isInitialized()) {
					cameraSurfaceView.ensureStarted();
				}
			}
		}
	}

	public boolean usesCamera2() {
		return CameraBase.usesCamera2();
	}

	public abstract void onError(CameraError cameraError);

	public Camera.Parameters recommendParameters(int ruleNumber, Camera.Parameters parameters) {
		return Manager.getInstance().getRecommendedCameraParameters(ruleNumber, parameters);
	}

	public int getMaxZoomLevel() {
		return CameraBase.instance.getMaxZoom();
	}

	public int getZoomLevel() {
		return CameraBase.instance.getZoom();
	}

	public List<Integer> getSupportedZoomLevels() {
		return CameraBase.instance.getZoomRatios();
	}

	public boolean isTorchAvailable() {
		CameraBase cameraBase = CameraBase.instance;
		// This check is null-safe, unlike getMaxZoomLevel, getZoomLevel and isZoomSupported.
		return cameraBase != null && cameraBase.isTorchAvailable();
	}

	public boolean isZoomSupported() {
		return CameraBase.instance.isZoomSupported();
	}

	public void startPreview() {
		CameraBase cameraBase = CameraBase.instance;
		if (cameraBase != null) {
			cameraBase.startPreview();
		}
	}

	public void stopPreview() {
		CameraBase cameraBase = CameraBase.instance;
		if (cameraBase != null) {
			cameraBase.stopPreview();
		}
	}

	public void triggerAutoFocus() {
		CameraBase cameraBase = CameraBase.instance;
		if (cameraBase != null) {
			cameraBase.triggerAutoFocus();
		}
	}

	public int getDisplayOrientation() {
		CameraBase cameraBase = CameraBase.instance;
		if (cameraBase != null) {
			return cameraBase.getDisplayOrientation();
		}
		// With no camera instance, 90 is returned as the default orientation.
		return 90;
	}

	public void setTorch(boolean on) {
		CameraBase cameraBase = CameraBase.instance;
		if (cameraBase != null) {
			cameraBase.setTorch(on);
		}
	}

	public void setZoom(int zoomLevel) {
		CameraBase.instance.setZoom(zoomLevel);
	}

	public abstract void onFrame(byte[] data, int width, int height);
}
