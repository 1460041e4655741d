/*
 * Reacts to screen-off and screen-on broadcasts for one CameraSurfaceView2. Screen off schedules a
 * stop while the view is previewing and its window is VISIBLE, and screen on schedules a start
 * while it is not previewing and its window is VISIBLE. The view registers and unregisters this
 * receiver as its surface texture appears and is destroyed.
 */
package app.camera.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

public class ScreenStateReceiver extends BroadcastReceiver {
    public final CameraSurfaceView2 view;
    
    public ScreenStateReceiver(final CameraSurfaceView2 view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.v("CameraSurfaceView", "Key lock received");
            
            if (view.previewing) {
                // visibility is the window visibility last recorded by onWindowVisibilityChanged,
                // so a hidden window is neither stopped nor started here.
                if (view.visibility == View.VISIBLE) {
                    view.scheduleStop();
                }                
            }
            
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.v("CameraSurfaceView", "Key unlock received");
            
            if (!view.previewing) {
                if (view.visibility == View.VISIBLE) {
                    view.scheduleStart();
                }
            }      
        }
    }
}
