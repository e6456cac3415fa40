// Stand-in for XXPermissions (com.github.getActivity:XXPermissions), not served by Maven Central.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** with(..).permission(..).interceptor(..).request(callback): held grants are reported at once, the rest asked through PermissionFragment. */
public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Context context) {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) throw new IllegalArgumentException("XXPermissions needs an Activity context");
        return new XXPermissions((Activity) c);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.requireActivity());
    }

    public XXPermissions permission(String... names) {
        for (String p : names) if (!permissions.contains(p)) permissions.add(p);
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        // No manifest check is done here, unlike the library, which in debug builds throws when a
        // requested permission is not declared in the manifest.
        if (permissions.isEmpty()) throw new IllegalArgumentException("The requested permission cannot be empty");
        IPermissionInterceptor it = interceptor != null ? interceptor : new IPermissionInterceptor() { };
        List<String> all = new ArrayList<>(permissions);
        if (isGranted(activity, all)) {
            it.grantedPermissionRequest(activity, all, all, true, callback);
            it.finishPermissionRequest(activity, all, true, callback);
            return;
        }
        it.launchPermissionRequest(activity, all, callback);
    }

    public static boolean isGranted(Context context, String... names) {
        return isGranted(context, Arrays.asList(names));
    }

    public static boolean isGranted(Context context, List<String> names) {
        for (String p : names) if (!isGranted(context, p)) return false;
        return true;
    }

    /** Opens the system page where the user can grant the first denied permission by hand. */
    public static void startPermissionActivity(Activity activity, List<String> denied) {
        String first = denied == null || denied.isEmpty() ? "" : denied.get(0);
        activity.startActivity(settingsIntent(activity, first));
    }

    /** All-files access is a settings switch from Android 11 on, not a runtime permission. */
    static boolean isSpecial(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The runtime permissions that stand for a permission; before Android 11 all-files access means read + write storage,
     *  before Android 13 reading images means reading storage. */
    static List<String> runtimeOf(String permission) {
        if (isSpecial(permission)) return Collections.emptyList();
        if (Permission.READ_MEDIA_IMAGES.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return Collections.singletonList(Permission.READ_EXTERNAL_STORAGE);
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission))
            return Arrays.asList(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        return Collections.singletonList(permission);
    }

    static boolean isGranted(Context context, String permission) {
        if (isSpecial(permission)) return Environment.isExternalStorageManager();
        for (String r : runtimeOf(permission))
            if (ContextCompat.checkSelfPermission(context, r) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    static Intent settingsIntent(Context context, String permission) {
        Uri pkg = Uri.fromParts("package", context.getPackageName(), null);
        return isSpecial(permission) ? new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
    }
}
