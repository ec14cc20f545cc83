/*
 * Requests runtime permissions one at a time and keeps asking until all are granted or the user
 * gives up. requestPermissions asks for the first missing entry. The hosting Activity must forward
 * onRequestPermissionsResult and onActivityResult here. These either call the callback once all
 * are granted, show a dialog after a denial, or send the user to the app settings screen under
 * request code 12345. Refusing from a dialog, or returning from settings with a permission still
 * missing, finishes the Activity.
 */
package com.pelvelin.cfaexam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

/**
 * Helper class to request Android permissions with an explanation when they are denied
 */
public class PermissionHelper {

    private Activity activity;
    private PermissionCallback callback;

    /**
     * Describes one permission: the dialog text shown after a denial, the label inserted into the
     * settings prompt, and the request code used when asking for it.
     */
    private static class PermissionEntry {
        public String permission;
        public String rationale;
        public String label;

        public int requestCode;
    }

    /**
     * Requests run in array order. While the array is empty, every loop over it does nothing, so
     * requestPermissions and hasAllPermissions both treat all permissions as granted.
     */
    private PermissionEntry[] entries = new PermissionEntry[] {};

    public interface PermissionCallback {
        void onGranted();
    }

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the rationale of the first entry whose permission matches, or null when none does;
     * getLabel works the same way for the label.
     */
    private String getRationale(String permission) {
        if (entries != null) {
            for (PermissionEntry entry: entries) {
                if (entry != null && entry.permission != null && entry.permission.equals(permission)) {
                    return entry.rationale;
                }
            }
        }
        return null;
    }

    private String getLabel(String permission) {
        if (entries != null) {
            for (PermissionEntry entry: entries) {
                if (entry != null && entry.permission != null && entry.permission.equals(permission)) {
                    return entry.label;
                }
            }
        }
        return null;
    }

    /**
     * Opens this app's system details page and waits for a result under requestCode. Returns false
     * if starting it throws, for example when no activity handles the intent.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(i, requestCode);
            return true;
        } catch (Throwable e) {
            Log.e("PermissionHelper", "", e);
        }
        return false;
    }

    /**
     * Only the first missing permission is requested before the method returns; the result handler
     * calls back in here to move on to the next one. When none is missing, the callback runs at
     * once.
     */
    public void requestPermissions() {
        try {
            for (PermissionEntry entry: entries) {
                if (ContextCompat.checkSelfPermission(activity, entry.permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{entry.permission},
                            entry.requestCode);

                    return;
                }
            }

            if (callback != null) {
                callback.onGranted();
            }
        } catch (Throwable e) {
            Log.e("PermissionHelper", "", e);
        }
    }

    public boolean hasAllPermissions() {
        for (PermissionEntry entry: entries) {
            if (ContextCompat.checkSelfPermission(activity, entry.permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12345 is the request code used when opening the app settings screen
        if (requestCode == 12345) {
            if (hasAllPermissions()) {
                if (callback != null) {
                    callback.onGranted();
                }
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Only codes 101 and 102 are handled, and only the first permission and first result are read,
     * matching the single-permission requests made above.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101 || requestCode == 102) {
            // An interrupted request delivers empty arrays and nothing to act on.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = null;
                // Android reports that a rationale should be shown when the user denied before
                // without choosing not to be asked again, so this dialog explains and re-requests.
                // Otherwise the system no longer shows its prompt, and the only way forward is the
                // settings screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(PermissionStrings.privilegeTitle)
                            .setMessage(getRationale(permissions[0]))
                            .setPositiveButton(PermissionStrings.okButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions();
                                }
                            });
                } else {
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(PermissionStrings.privilegeTitle)
                            .setMessage(PermissionStrings.enablePrefix + getLabel(permissions[0]) + PermissionStrings.enableSuffix)
                            .setPositiveButton(PermissionStrings.goToSettings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings(12345);
                                }
                            })
                            .setNegativeButton(PermissionStrings.cancelButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                }
                // Not cancelable, so the user has to press a button and the flow cannot stall with
                // the dialog dismissed.
                builder.setCancelable(false);
                builder.show();
            } else {
                // This permission was granted, but others may still be missing; requestPermissions
                // picks up the next one.
                if (hasAllPermissions()) {
                    if (callback != null) {
                        callback.onGranted();
                    }
                } else {
                    requestPermissions();
                }
            }
        }
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }
}
