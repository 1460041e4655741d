/*
 * Chooses the camera backend before registering itself as the listener: when CameraBase reports
 * the device as supported and no instance exists, a Camera2Wrapper is created, and otherwise the
 * legacy wrapper singleton is used. After that the holder's surface view is started as in the base
 * constructor, which skips this subclass.
 */
package app.camera.camera2;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

public abstract class DefaultCameraController extends CameraController {
	public DefaultCameraController() {
		if (CameraBase.isDeviceSupported()) {
			if (CameraBase.instance == null) {
				CameraBase.instance = new Camera2Wrapper();
			}
			Camera2Wrapper camera2Wrapper = (Camera2Wrapper) CameraBase.instance;
		} else {
			CameraWrapper.getInstance();
		}
		CameraBase.instance.listener = this;
		CameraHolder cameraHolder = CameraHolder.getInstance();
		if (cameraHolder != null) {
			CameraSurfaceView cameraSurfaceView = cameraHolder.surfaceView;
			if (cameraSurfaceView != null && !cameraSurfaceView.isInitialized()) {
				cameraSurfaceView.ensureStarted();
			}
		}
	}

	public String getDefaultCameraId() {
		return null;
	}
}
