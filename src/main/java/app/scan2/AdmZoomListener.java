/*
 * Sends the seek-bar position to the admin scanner's camera as the zoom value, unchanged. The
 * bar's maximum sets the largest zoom requested. Changes made before the camera controller exists
 * are dropped.
 */
package app.scan2;

import android.util.Log;
import android.widget.SeekBar;

import com.eldazo.scanner.controller.ScanCameraActivityAdm;

public class AdmZoomListener implements SeekBar.OnSeekBarChangeListener {

    public final ScanCameraActivityAdm activity;

    public AdmZoomListener(ScanCameraActivityAdm activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        Log.e("ZOOM_PROCESS", ">>>> : " + progress);
        if (activity.cameraController != null) {
            activity.cameraController.setZoom(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
