// Stand-in for XXPermissions (com.github.getActivity:XXPermissions), not served by Maven Central.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Headless fragment: asks the runtime permissions, then the all-files settings page if needed, and reports through the interceptor. */
@SuppressWarnings("deprecation")
public final class PermissionFragment extends Fragment {
    private static final int RUNTIME_REQUEST = 1025;
    private static final int SPECIAL_REQUEST = 1026;
    private List<String> all;
    private IPermissionInterceptor interceptor;
    private OnPermissionCallback callback;
    private boolean requested;
    private final Set<String> grantedByResult = new HashSet<>();

    public static void launch(Activity activity, List<String> permissions, IPermissionInterceptor interceptor,
                              OnPermissionCallback callback) {
        // The library works with any Activity, but this stub throws for one that is not a
        // FragmentActivity.
        if (!(activity instanceof FragmentActivity)) throw new IllegalArgumentException("XXPermissions needs a FragmentActivity");
        PermissionFragment f = new PermissionFragment();
        f.all = new ArrayList<>(permissions);
        f.interceptor = interceptor;
        f.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(f, "XXPermissions").commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (all == null) { // recreated by the system without its request: nothing to report
            remove();
            return;
        }
        if (requested) return;
        requested = true;
        List<String> runtime = new ArrayList<>();
        for (String p : all) {
            if (XXPermissions.isGranted(requireContext(), p)) continue;
            for (String r : XXPermissions.runtimeOf(p)) if (!runtime.contains(r) && !held(r)) runtime.add(r);
        }
        if (runtime.isEmpty()) askSpecial();
        else requestPermissions(runtime.toArray(new String[0]), RUNTIME_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RUNTIME_REQUEST || all == null) return;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++)
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) grantedByResult.add(permissions[i]);
        askSpecial();
    }

    private void askSpecial() {
        for (String p : all) {
            if (XXPermissions.isSpecial(p) && !XXPermissions.isGranted(requireContext(), p)) {
                startActivityForResult(XXPermissions.settingsIntent(requireContext(), p), SPECIAL_REQUEST);
                return;
            }
        }
        report();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPECIAL_REQUEST && all != null) report();
    }

    private boolean held(String runtimePermission) {
        return grantedByResult.contains(runtimePermission)
                || ContextCompat.checkSelfPermission(requireContext(), runtimePermission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean granted(String p) {
        if (XXPermissions.isSpecial(p)) return XXPermissions.isGranted(requireContext(), p);
        for (String r : XXPermissions.runtimeOf(p)) if (!held(r)) return false;
        return true;
    }

    private void report() {
        Activity activity = requireActivity();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = false;
        for (String p : all) {
            if (granted(p)) {
                granted.add(p);
                continue;
            }
            denied.add(p);
            for (String r : XXPermissions.runtimeOf(p))
                if (!held(r) && !shouldShowRequestPermissionRationale(r)) doNotAskAgain = true;
        }
        List<String> permissions = all;
        all = null;
        remove();
        if (denied.isEmpty()) {
            interceptor.grantedPermissionRequest(activity, permissions, granted, true, callback);
        } else {
            interceptor.deniedPermissionRequest(activity, permissions, denied, doNotAskAgain, callback);
            if (!granted.isEmpty()) interceptor.grantedPermissionRequest(activity, permissions, granted, false, callback);
        }
        interceptor.finishPermissionRequest(activity, permissions, false, callback);
    }

    private void remove() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
