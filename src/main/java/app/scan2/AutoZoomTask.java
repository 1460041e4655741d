/*
 * Timer task that starts the zoom cycle on the main scanner screen, marks auto zoom as on, and
 * then cancels and purges its own timer. It runs on the UI thread because it changes the button
 * image and camera state. The autoZoomOn check means a repeated run only stops the timer and never
 * restarts the cycle.
 */
package app.scan2;

import android.util.Log;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanCameraActivity;

import java.util.TimerTask;

public class AutoZoomTask extends TimerTask {

    public final ScanCameraActivity activity;

    public AutoZoomTask(ScanCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.autoZoomOn) {
                        activity.startZoomCycle(true);
                        activity.autoZoomButton.setImageResource(R.drawable.btn_auto_on);
                        activity.autoZoomOn = true;
                    }
                    activity.autoZoomTimer.cancel();
                    activity.autoZoomTimer.purge();
                } catch (Exception e) {
                    Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> startCameraAutoZoomTimer : " + e.getMessage());
                }
            }
        });
    }
}
