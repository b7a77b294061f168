/*
 * Requests the location and notification permissions for JActivity. askPermissionWithCheck calls
 * the activity's askPermission hook directly when all three are held; otherwise it asks the system
 * under request code 0. When that result is passed to onRequestPermissionsResult, the hook runs
 * only if every permission was granted.
 */
package acti.com.framework;

import android.os.Build;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class JActivityPermissionsDispatcher {

    private static final int REQUEST_ASKPERMISSION = 0;

    private static final String[] PERMISSION_ASKPERMISSION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS"};

    private JActivityPermissionsDispatcher() {
    }

    static void askPermissionWithCheck(JActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKPERMISSION)) {
            target.askPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKPERMISSION, REQUEST_ASKPERMISSION);
        }
    }

    static void onRequestPermissionsResult(JActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASKPERMISSION:
                // Apps targeting below Android M return early while any permission is still
                // missing, without calling the hook.
                if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKPERMISSION)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askPermission();
                }
                break;
            default:
                break;
        }
    }

}
