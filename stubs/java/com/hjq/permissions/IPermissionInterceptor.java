// Stand-in for XXPermissions (com.github.getActivity:XXPermissions), not served by Maven Central.
package com.hjq.permissions;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Hooks around a request; each default does what the library does when no interceptor is set. */
public interface IPermissionInterceptor {
    /** Starts the system request; an override may first explain why, then call super or PermissionFragment.launch. */
    default void launchPermissionRequest(Activity activity, List<String> allPermissions, OnPermissionCallback callback) {
        PermissionFragment.launch(activity, new ArrayList<>(allPermissions), this, callback);
    }

    default void grantedPermissionRequest(Activity activity, List<String> allPermissions, List<String> grantedPermissions,
                                          boolean allGranted, OnPermissionCallback callback) {
        if (callback != null) callback.onGranted(grantedPermissions, allGranted);
    }

    default void deniedPermissionRequest(Activity activity, List<String> allPermissions, List<String> deniedPermissions,
                                         boolean doNotAskAgain, OnPermissionCallback callback) {
        if (callback != null) callback.onDenied(deniedPermissions, doNotAskAgain);
    }

    /** Called last, whether or not the system was asked (skipRequest: everything was already granted). */
    default void finishPermissionRequest(Activity activity, List<String> allPermissions, boolean skipRequest,
                                         OnPermissionCallback callback) {
    }
}
