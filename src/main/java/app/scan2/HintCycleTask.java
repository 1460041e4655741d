/*
 * Timer task that shows the next scan guide message on the admin scanner, fades it out, and hides
 * it later. Each run shows scanGuideMessages at activity.guideIndex, then advances the index and
 * wraps it, so repeated scheduling cycles through the messages in order. Visibility and alpha are
 * reset before the fade, so a view hidden by the previous run appears again.
 */
package app.scan2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanCameraActivityAdm;

import java.util.Timer;
import java.util.TimerTask;

public class HintCycleTask extends TimerTask {

    public final ScanCameraActivityAdm activity;

    public HintCycleTask(ScanCameraActivityAdm activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                activity.infoMessageView.setText(
                        ScanCameraActivityAdm.scanGuideMessages[activity.guideIndex]);
                activity.infoMessageView.setVisibility(View.VISIBLE);
                activity.infoMessageView.setAlpha(1.0f);
                Animation fadeOut =
                        AnimationUtils.loadAnimation(activity.hostContext, R.anim.fade_out_4);
                // reset and clearAnimation make each run start the fade from the beginning instead
                // of joining one already running.
                fadeOut.reset();
                activity.infoMessageView.clearAnimation();
                activity.infoMessageView.startAnimation(fadeOut);
                TimerTask hideTask = new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.infoMessageView.setVisibility(View.GONE);
                            }
                        });
                    }
                };
                // Each run creates a new one-shot Timer that sets the view to GONE on the UI
                // thread 4000 ms later.
                Timer hideTimer = new Timer();
                hideTimer.schedule(hideTask, 4000);

                activity.guideIndex++;
                // With three messages the index goes 0, 1, 2, 0. This assumes guideIndex starts
                // inside the array bounds.
                if (activity.guideIndex == ScanCameraActivityAdm.scanGuideMessages.length) {
                    activity.guideIndex = 0;
                }
            }
        });
    }
}
