/*
 * Test helpers that walk the app from screen to screen under Robolectric, doing the system's part
 * of each transition. Each helper acts on an activity and then idles the main looper, so that
 * posted work has run before the caller checks anything. A typical sequence is: next to wait for
 * and check the intent a screen started, open to build the target activity from that intent, then
 * press or result to answer a dialog or a permission prompt the new screen raised.
 */
package com.eldazo.scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Moves between the app's screens as the system would: the started intent opens the next one. */
final class UiRig {
    private UiRig() { }

    /** The next activity the screen started, waiting up to 5 s for its timers; asserts its class. */
    static Intent next(Activity from, Class<?> expected) throws InterruptedException {
        Intent intent = null;
        // Checks up to 100 times with a 50 ms sleep between misses, which is about 5 s in all, and
        // stops as soon as an intent turns up.
        for (int i = 0; i < 100 && intent == null; i++) {
            // Runs the main-thread tasks that are due, so work the screen posted can start its
            // activity before the check.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) Thread.sleep(50);
        }
        assertNotNull("no activity started", intent);
        // Compares class names only, so a transition to the wrong screen fails here rather than
        // later when the activity is built.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Delivers the answer to the activity's open permission request, as the system does. */
    static void result(Activity a, String[] permissions, int[] results) {
        // Expects the activity to have a pending started-for-result request, which is where the
        // permission request is read from.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Idling lets the activity's result handling run before the caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static AlertDialog press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        // which must be one of the DialogInterface.BUTTON_* constants that the dialog actually
        // shows.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }
}
