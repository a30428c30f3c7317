package com.raltalio.photowipe.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for runtime permissions and reports the answer to a listener. The activity forwards its
 * onRequestPermissionsResult to the static method of the same name.
 */
public class PermissionHelper {

    private static final int REQUEST_PERMISSIONS = 401;
    private static PermissionHelper m_pending;

    private final Activity m_activity;
    private final String[] m_permissions;
    private final PermissionListener m_listener;

    public interface PermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public static class Builder {
        public static PermissionHelper goWithPermission(Activity activity, String[] permissions,
                                                        PermissionListener listener) {
            return new PermissionHelper(activity, permissions, listener);
        }
    }

    private PermissionHelper(Activity activity, String[] permissions, PermissionListener listener) {
        m_activity = activity;
        m_permissions = permissions;
        m_listener = listener;
    }

    /**
     * Calls granted at once when every permission is held (always before Android M), else asks
     * the activity for them.
     */
    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AllGranted()) {
            m_listener.onPermissionGranted();
            return;
        }
        m_pending = this;
        m_activity.requestPermissions(m_permissions, REQUEST_PERMISSIONS);
    }

    private boolean AllGranted() {
        for (String permission : m_permissions) {
            if (m_activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * An empty answer means the request was cancelled and counts as denied.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        PermissionHelper helper = m_pending;
        if (helper == null || helper.m_activity != activity || requestCode != REQUEST_PERMISSIONS)
            return;
        m_pending = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted)
            helper.m_listener.onPermissionGranted();
        else
            helper.m_listener.onPermissionDenied();
    }
}
