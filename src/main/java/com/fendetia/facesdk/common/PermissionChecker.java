/*
 * Handles runtime permissions for one Activity. checkPermission checks the requested permission
 * and then WRITE_EXTERNAL_STORAGE, and asks for whichever is missing. requestPermission either
 * shows a dialog that sends the user to settings or asks for both permissions together under
 * REQUEST_CODE. The activity must forward its results to onRequestPermissionsResult, which clears
 * the requesting flag that showDialog uses to avoid stacking dialogs.
 */
package com.fendetia.facesdk.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private final int REQUEST_CODE = 100;
    private Activity activity;
    boolean requesting;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermission(String permission) {
        // Below API 23, or when the app targets below 23, permissions count as granted at install
        // time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            return true;
        }
        boolean permissionState = false;
        try {
            // A false result means a request or the dialog has just been started; the outcome
            // arrives later.
            permissionState = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
            if (!permissionState) {
                requestPermission(permission);
            } else {
                permissionState = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (!permissionState) {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }

        } catch (java.lang.NoSuchMethodError e) {
            // A NoSuchMethodError is treated as granted.
            e.printStackTrace();
            permissionState = true;
        }
        return permissionState;
    }

    private void requestPermission(String permission) {

        // A rationale is shown only after the user has denied once, so the dialog points to app
        // settings instead of asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showDialog();
        } else {
            requesting = true;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both branches ask for the permission and storage in one request, with the given
                // permission first.
                ActivityCompat.requestPermissions(activity, new String[]{permission, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }
    }

    /**
     * Only the first grant result is checked, which is the permission that requestPermission put
     * first. Other request codes return false without clearing requesting.
     */
    public boolean onRequestPermissionsResult(int requestCode,
                                              String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                requesting = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return true;

                } else {
                    return false;
                }
            default:
        }

        return false;
    }


    /**
     * The dialog cannot be cancelled. Exit finishes the activity; Settings opens the app's detail
     * page and leaves the activity running.
     */
    public void showDialog() {
        if (!requesting) {
            requesting = true;
            new AlertDialog.Builder(activity).setMessage(MResource.getStringId(activity, "superid_tips_cameraerrortips"))
                    .setCancelable(false)
                    .setNegativeButton(MResource.getStringId(activity, "superid_action_exit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requesting = false;
                            activity.finish();
                        }
                    }).setPositiveButton(MResource.getStringId(activity, "superid_action_set"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requesting = false;
                    Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    activity.startActivity(intent);
                }
            }).show();
        }
    }

}
