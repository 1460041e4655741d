/*
 * Walks the user through the runtime permissions for camera and fine location, then moves on to a
 * first-run push consent dialog or to the main screen. On API 23 and later, onCreate asks for both
 * permissions at once, and every permission result, whatever its code or outcome, calls
 * checkPermissions again. checkPermissions scans permissionInfos from currentIndex, requests the
 * first one not granted (through a rationale dialog when Android asks for one) and stops. Once a
 * pass finds nothing to request, it routes on the "FirstAppUser" pref.
 */
package com.eldazo.scanner.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

public class PermissionActivity extends Activity {
    /**
     * Index into permissionInfos where the next checkPermissions pass starts; it only grows, so an
     * entry passed over, whether granted or requested, is not looked at again.
     */
    public int currentIndex = 0;
    /**
     * Pairs each permission with the message shown in its rationale dialog; array order is the
     * order of checking.
     */
    public final PermissionInfo[] permissionInfos = {
            new PermissionInfo(Manifest.permission.CAMERA, R.string.prompt_camera),
            new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION, R.string.prompt_location)
    };

    public class PermissionInfo {
        public String permission;
        public int messageResId;

        public PermissionInfo(String permission, int messageResId) {
            this.permission = permission;
            this.messageResId = messageResId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23+ this is Activity's own requestPermissions covering both permissions; below
        // that, checkPermissions runs directly, and since permissions are granted at install time
        // there, the scan moves straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(REQUIRED_PERMISSIONS, REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            checkPermissions();
        }
    }

    public final void checkPermissions() {
        boolean deniedPermission = false;
        // Example: camera granted, location denied. Index 0 passes, index 1 is requested and
        // currentIndex becomes 2, then the loop stops; the next result callback starts at 2, skips
        // the loop and continues as if all were granted.
        while (currentIndex < permissionInfos.length && !deniedPermission) {
            final PermissionInfo info = permissionInfos[currentIndex];
            final String[] permissionArray = new String[]{info.permission};
            if (ContextCompat.checkSelfPermission(this, info.permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission = true;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, info.permission)) {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.prompt_title)
                            .setMessage(info.messageResId)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestMissingPermissions(PermissionActivity.this, permissionArray);
                                }
                            })
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(PermissionActivity.this, permissionArray,
                            REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            }
            // Advances even past the entry just requested, which is what lets the next pass move
            // on.
            ++currentIndex;
        }

        if (!deniedPermission) {
            // "FirstAppUser" defaults to true and is not written in this class, so the consent
            // dialog appears on each pass that reaches here until the pref is changed elsewhere.
            boolean firstUser = CommonUtil.getBooleanPref(this, "FirstAppUser", true);

            if (firstUser) {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getResources().getString(R.string.app_name));
                    alert.setMessage(getResources().getString(R.string.set_push_msg));
                    alert.setCancelable(false);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });

                    final PermissionActivity activity = this;
                    // Either button stores the answer in "PushAlarm", then opens SurveyActivity
                    // and finishes this activity.
                    alert.setPositiveButton(getResources().getString(R.string.set_push_agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtil.putBooleanPref(activity, "PushAlarm", true);
                            proceedToSurvey(PermissionActivity.this);
                        }
                    });

                    alert.setNegativeButton(getResources().getString(R.string.set_push_disagree), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface alertDlg, int id) {
                            CommonUtil.putBooleanPref(activity, "PushAlarm", false);
                            proceedToSurvey(PermissionActivity.this);
                        }
                    });

                    alert.create();
                    alert.show();
                } catch (Exception e) {
                    Log.e("PermissionActivity", e.toString());
                }
            } else {
                Intent intent = new Intent(PermissionActivity.this, CustomMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Static forwarders used by the dialog listeners; each just calls the matching instance method
     * on the given activity.
     */
    public static void proceedToSurvey(PermissionActivity activity) {
        activity.openSurvey();
    }

    public static void requestMissingPermissions(PermissionActivity activity, String[] permissionArray) {
        activity.requestPermissionsFromUser(permissionArray);
    }

    public final void openSurvey() {
        Intent intent = new Intent(PermissionActivity.this, SurveyActivity.class);
        startActivity(intent);
        finish();
    }

    public final void requestPermissionsFromUser(String[] permissionArray) {
        ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    public final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Used for every request made here; onRequestPermissionsResult ignores it and the results, and
     * always rescans.
     */
    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 999;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        checkPermissions();
    }
}
