/*
 * Timer task that sets the main activity's pressedBackButton flag back to false when it fires, on
 * the timer's own thread.
 */
package app.scan2;

import com.eldazo.scanner.controller.CustomMainActivity;

import java.util.TimerTask;

public class ResetFlagTask extends TimerTask {

    public final CustomMainActivity activity;

    public ResetFlagTask(CustomMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.pressedBackButton = false;
    }

}
