/*
 * Runs a fixed list of runtime permissions one at a time after the user taps the accept button,
 * then either asks a first-run push-notification question that leads to the survey screen or goes
 * straight to the main screen. checkPermissions stops at the first entry not yet granted and
 * starts a rationale dialog or a system request for it. onRequestPermissionsResult calls
 * checkPermissions again, so permissionIndex carries progress across each request round trip
 * whether or not the user granted. The back key uses a two-press exit, with a flag that a timer
 * clears.
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

import java.util.Timer;
import java.util.TimerTask;

public class PermissionInfoActivity extends Activity {
    /**
     * Set by the first back press and cleared by a Timer thread two seconds later.
     */
    public boolean backPressed = false;
    public Context context = this;
    /**
     * Position of the next entry to examine; it only increases, so a denied permission is not
     * asked again while this activity instance lives.
     */
    public int permissionIndex = 0;

    /**
     * The order of this array is the order in which permissions are requested.
     */
    public final PermissionEntry[] permissions = {
        new PermissionEntry("android.permission.CAMERA", R.string.prompt_camera),
        new PermissionEntry("android.permission.ACCESS_FINE_LOCATION", R.string.prompt_location)
    };

    public class PermissionEntry {
        public String permission;
        public int promptResId;

        public PermissionEntry(String perm, int promptId) {
            this.permission = perm;
            this.promptResId = promptId;
        }
    }

    // Requests the next missing permission; once all are handled, continues to the push prompt or the main screen.
    public final void checkPermissions() {
        // Set once a dialog or request has been started, which ends the loop so only one
        // permission prompt is open at a time.
        boolean requestInProgress = false;
        while (permissionIndex < permissions.length && !requestInProgress) {
            PermissionEntry entry = this.permissions[this.permissionIndex];
            String permission = entry.permission;
            final String[] permArray = new String[]{permission};
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the real request waits until the dialog's OK button is
                // pressed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.permission)) {
                    new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.prompt_title)
                        .setMessage(entry.promptResId)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                retryPermissionRequest(PermissionInfoActivity.this, permArray);
                            }
                        })
                        .create()
                        .show();
                } else {
                    // The request code is not checked in onRequestPermissionsResult, nor are the
                    // grant results.
                    ActivityCompat.requestPermissions(this, permArray, 999);
                }
                requestInProgress = true;
            }
            // Runs even for the entry just requested, so the result callback resumes with the next
            // entry. For example, with camera missing the index goes from 0 to 1 before the prompt
            // returns, and the callback then checks location.
            this.permissionIndex++;
        }

        // Reached only when no request was started, meaning every remaining entry was already
        // granted.
        if (!requestInProgress) {
            // A missing preference defaults to true and counts as a first run; this code never
            // writes "FirstAppUser".
            if (CommonUtil.getBooleanPref(this, "FirstAppUser", true)) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.set_push_msg));
                    builder.setCancelable(false);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {}
                    });

                    builder.setPositiveButton(getResources().getString(R.string.set_push_agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons store the choice under "PushAlarm" and then move on to
                            // the survey screen.
                            CommonUtil.putBooleanPref(context, "PushAlarm", true);
                            openSurvey();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.set_push_disagree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.putBooleanPref(context, "PushAlarm", false);
                            openSurvey();
                        }
                    });

                    builder.create();
                    builder.show();
                } catch (Exception e) {
                    Log.e("PermissionInfoActivity", e.toString());
                }
            } else {
                Intent mainIntent = new Intent(context, CustomMainActivity.class);
                // finish() below removes this screen, so back from the main screen does not return
                // here.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mainIntent);
                finish();
            }
        }
    }

    public static void startPermissionCheck(PermissionInfoActivity activity) {
        activity.checkPermissions();
    }

    public static void retryPermissionRequest(PermissionInfoActivity activity, String[] permissions) {
        activity.requestMissingPermissions(permissions);
    }

    public final void requestMissingPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 999);
    }

    // First press shows a hint; a second press within two seconds ends the app.
    public boolean handleBackPress() {
        if (!backPressed) {
            Toast.makeText(this, R.string.finishApp, Toast.LENGTH_SHORT).show();
            backPressed = true;
            // The Timer callback runs on a background thread and only resets the flag after 2000
            // ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000L);
            return false;
        } else {
            overridePendingTransition(0, android.R.anim.fade_out);
            // The second press sends the task to the background and then kills the process instead
            // of finishing activities.
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
    }

    public final void openSurvey() {
        startActivity(new Intent(this, SurveyActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.recp_access_right);

        // The permission flow starts only from this button, not when the screen opens.
        findViewById(R.id.accessOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPermissionCheck(PermissionInfoActivity.this);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops the default back handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each completed request re-enters the loop at the entry after the one just asked.
        checkPermissions();
    }
}
