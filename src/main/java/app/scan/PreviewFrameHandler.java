package app.scan;

import android.util.Log;

import app.camera.camera2.CameraController;
import app.camera.camera2.DefaultCameraController;
import com.google.zxing.Result;
import app.util.CommonUtils;

/**
 * Camera frame callback for a ScanBaseActivity. It runs the optional QR decode, then passes each
 * frame to the host's video reader and applies zoom.
 */
public class PreviewFrameHandler extends DefaultCameraController {

    public final ScanBaseActivity host;

    public PreviewFrameHandler(ScanBaseActivity host) {
        this.host = host;
    }

    @Override
    public void onFrame(byte[] bytes, int width, int height) {

        // This local QR decode runs unless the host reads dots only.
        if( host.dotOnly == false) {
            // QR 코드가 있다면,  잠시 후 스캔 결과가 됨.
            // QR 코드의 Payload 가 이전의 처리 결과(lastPayload)와 다를경우만 처리함.
            try {
                Result result = CommonUtils.decodeQrCode(bytes, width, height);
                if (result != null && !CommonUtils.trimSafe(result.getText()).equals("")) {
                    String payload = result.getText();
                    if (!CommonUtils.trimSafe(host.lastPayload).equals(CommonUtils.trimSafe(payload))) {
                        host.lastPayload = payload;

                        // Returning here keeps this frame from the watermark reader. A payload
                        // equal to the last one falls through and the frame is still read. The
                        // result is shown on the UI thread, where its toasts can be raised.
                        host.runOnUiThread(() -> ScanBaseActivity.publishResult(host));
                        return;
                    }

                }
            } catch (Exception e) {

            }
        }

        try {
            host.videoReader.processImageFrame(bytes, width, height);
        } catch (Exception e) {
            Log.e(ScanBaseActivity.LOG_TAG, e.toString());
        }

        // Zoom is applied once, on the first frame where getMaxZoomLevel() is above 0. Until then
        // the values are logged on every frame.
        if(host.cameraController != null && host.zoomLogPending == true) {
            Log.e(ScanBaseActivity.LOG_TAG, ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + host.cameraController.getMaxZoomLevel());
            Log.e(ScanBaseActivity.LOG_TAG, ">>>>>>>>>>>>>>>>>>>>onPreviewFrame zoom: " + host.cameraController.getZoomLevel());
            Log.e(ScanBaseActivity.LOG_TAG, ">>>>>>>>>>>>>>>>>>>>onPreviewFrame ratios: " + host.cameraController.getSupportedZoomLevels());

            if(host.cameraController.getMaxZoomLevel() > 0) {
                host.applyZoom();
                host.zoomLogPending = false;
            }
        }

    }

    @Override
    public void onError(CameraController.CameraError cameraError) {  }
}
