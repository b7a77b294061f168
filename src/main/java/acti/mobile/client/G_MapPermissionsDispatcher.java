/*
 * Makes sure G_Map holds both fine and coarse location permission before it runs
 * locationPermissionCheck. If both are already held, the check runs at once. Otherwise the system
 * is asked under request code 1, and onRequestPermissionsResult runs the check only when every
 * requested permission was granted.
 */
package acti.mobile.client;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class G_MapPermissionsDispatcher {
    private static final int REQUEST_LOCATIONPERMISSIONCHECK = 1;

    private static final String[] PERMISSION_LOCATIONPERMISSIONCHECK = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private G_MapPermissionsDispatcher() {
    }

    static void locationPermissionCheckWithCheck(G_Map target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK)) {
            target.locationPermissionCheck();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK, REQUEST_LOCATIONPERMISSIONCHECK);
        }
    }

    static void onRequestPermissionsResult(G_Map target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATIONPERMISSIONCHECK:
                // When the app targets an SDK below Android M and the permissions are still not
                // held, the result is ignored and the check is not run.
                if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.locationPermissionCheck();
                }
                break;
            default:
                break;
        }
    }
}
