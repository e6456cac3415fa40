/*
 * Turns a list of Android permission strings into one readable line of localized names for
 * display. getPermissionString passes the list through permissionsToNames and then listToString.
 * permissionsToNames maps each recognized permission to a string resource, merges related
 * permissions under one label and drops repeats. listToString joins the labels with the 、
 * separator. Several labels depend on the running API level, and the location label also depends
 * on which other permissions are in the same request. Nothing is cached; each call reads the
 * resources through the given Context.
 */
package com.sellelix.aijian.util;

import android.content.Context;
import android.os.Build;

import com.sellelix.aijian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 将权限列表转换为权限名称的工具类
 */
public final class PermissionNameConvert {

    /**
     * Example: [CAMERA, RECORD_AUDIO, CAMERA] gives the camera label, then 、, then the microphone
     * label. A list with no recognized permission gives an empty name list, which listToString
     * turns into the unknown label.
     */
    public static String getPermissionString(Context context, List<String> permissions) {
        List<String> permissionNames = permissionsToNames(context, permissions);
        return listToString(context, permissionNames);
    }

    /**
     * Joins the entries in list order with 、 between them and none at either end, so [A, B, C]
     * gives "A、B、C" and [A] gives "A".
     */
    public static String listToString(Context context, List<String> list) {
        // Null or empty input yields the unknown-permission label instead of an empty string, so
        // callers always get text to show. The context must be non-null here because it is used to
        // read that label.
        if (list == null || list.isEmpty()) {
            return context.getString(R.string.common_permission_unknown);
        }
        StringBuilder builder = new StringBuilder();
        for (String name : list) {
            // An empty builder marks the first entry, which is written without a leading
            // separator.
            if (builder.length() == 0) {
                builder.append(name);
                continue;
            }
            builder.append("、").append(name);
        }
        return builder.toString();
    }

    /**
     * 转换为可读性更好的权限名
     */
    public static List<String> permissionsToNames(Context context, List<String> permissions) {
        // Labels are added in the order their first permission appears in the input. A fresh list
        // is returned on every call, including both early exits.
        List<String> permissionNames = new ArrayList<>();
        // A null context or a null list gives an empty list rather than an exception. The entries
        // themselves must be non-null, because switching on a null String throws
        // NullPointerException.
        if (context == null) {
            return permissionNames;
        }
        if (permissions == null) {
            return permissionNames;
        }
        for (String permission : permissions) {
            // Permissions not listed here reach default and add nothing, so unknown strings are
            // silently dropped. Every branch checks contains before adding, which keeps one entry
            // per label when several permissions of a group arrive; for example, READ_CONTACTS
            // plus WRITE_CONTACTS yield a single contacts label.
            switch (permission) {
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                case "android.permission.READ_MEDIA_IMAGES":
                    String storage = context.getString(R.string.common_permission_storage);
                    // Reading, writing and READ_MEDIA_IMAGES all share the storage label, so any
                    // mix of them is shown once. Duplicates are found by comparing the resolved
                    // text, not the resource id, so two resources that resolve to the same text
                    // also collapse into one entry.
                    if (!permissionNames.contains(storage)) {
                        permissionNames.add(storage);
                    }
                    break;
                case "android.permission.WRITE_SETTINGS":
                    String settings = context.getString(R.string.common_permission_modify_system_settings);
                    if (!permissionNames.contains(settings)) {
                        permissionNames.add(settings);
                    }
                    break;
                case "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE":
                    String notificationAccess = context.getString(R.string.common_permission_allow_notifications_access);
                    if (!permissionNames.contains(notificationAccess)) {
                        permissionNames.add(notificationAccess);
                    }
                    break;
                case "android.permission.BIND_VPN_SERVICE":
                    String vpn = context.getString(R.string.common_permission_vpn);
                    if (!permissionNames.contains(vpn)) {
                        permissionNames.add(vpn);
                    }
                    break;
                case "android.permission.PACKAGE_USAGE_STATS":
                    String appsWithUsageAccess = context.getString(R.string.common_permission_apps_with_usage_access);
                    if (!permissionNames.contains(appsWithUsageAccess)) {
                        permissionNames.add(appsWithUsageAccess);
                    }
                    break;
                case "android.permission.REQUEST_INSTALL_PACKAGES":
                    String installPackages = context.getString(R.string.common_permission_install_unknown_apps);
                    if (!permissionNames.contains(installPackages)) {
                        permissionNames.add(installPackages);
                    }
                    break;
                case "android.permission.READ_CALENDAR":
                case "android.permission.WRITE_CALENDAR":
                    String calendar = context.getString(R.string.common_permission_calendar);
                    if (!permissionNames.contains(calendar)) {
                        permissionNames.add(calendar);
                    }
                    break;
                case "android.permission.READ_CALL_LOG":
                case "android.permission.WRITE_CALL_LOG":
                case "android.permission.PROCESS_OUTGOING_CALLS":
                    // From Android 10 (Q) the call-log permissions get their own label. Below Q
                    // they reuse the phone label, so on API 28 the list [READ_CALL_LOG,
                    // CALL_PHONE] produces one phone label.
                    String callLog = context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            R.string.common_permission_call_logs : R.string.common_permission_phone);
                    if (!permissionNames.contains(callLog)) {
                        permissionNames.add(callLog);
                    }
                    break;
                case "android.permission.CAMERA":
                    String camera = context.getString(R.string.common_permission_camera);
                    if (!permissionNames.contains(camera)) {
                        permissionNames.add(camera);
                    }
                    break;
                case "android.permission.GET_ACCOUNTS":
                case "android.permission.READ_CONTACTS":
                case "android.permission.WRITE_CONTACTS":
                    String contacts = context.getString(R.string.common_permission_contacts);
                    if (!permissionNames.contains(contacts)) {
                        permissionNames.add(contacts);
                    }
                    break;
                case "android.permission.BODY_SENSORS":
                case "android.permission.BODY_SENSORS_BACKGROUND":
                    String bodySensors = context.getString(R.string.common_permission_body_sensors);
                    if (!permissionNames.contains(bodySensors)) {
                        permissionNames.add(bodySensors);
                    }
                    break;
                case "android.permission.ANSWER_PHONE_CALLS":
                case "android.permission.READ_PHONE_NUMBERS":
                case "android.permission.READ_PHONE_STATE":
                case "android.permission.CALL_PHONE":
                case "android.permission.USE_SIP":
                case "com.android.voicemail.permission.ADD_VOICEMAIL":
                    // This is the same resource as the pre-Q call-log label, which is why the
                    // contains check merges the two groups on older devices.
                    String phone = context.getString(R.string.common_permission_phone);
                    if (!permissionNames.contains(phone)) {
                        permissionNames.add(phone);
                    }
                    break;
                case "android.permission.ACTIVITY_RECOGNITION":
                    // Android 11 (R) and newer use the api30 wording; earlier versions use the
                    // api29 wording.
                    String activityRecognition = context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                            R.string.common_permission_activity_recognition_api30 : R.string.common_permission_activity_recognition_api29);
                    if (!permissionNames.contains(activityRecognition)) {
                        permissionNames.add(activityRecognition);
                    }
                    break;
                case "android.permission.RECORD_AUDIO":
                    String microphone = context.getString(R.string.common_permission_microphone);
                    if (!permissionNames.contains(microphone)) {
                        permissionNames.add(microphone);
                    }
                    break;
                case "android.permission.SYSTEM_ALERT_WINDOW":
                    String alertWindow = context.getString(R.string.common_permission_display_over_other_apps);
                    if (!permissionNames.contains(alertWindow)) {
                        permissionNames.add(alertWindow);
                    }
                    break;
                case "android.permission.ACCESS_COARSE_LOCATION":
                case "android.permission.ACCESS_BACKGROUND_LOCATION":
                case "android.permission.ACCESS_FINE_LOCATION":
                    String location;
                    // The background-only label is chosen only on Android 10 and newer, and only
                    // when the whole request contains neither fine nor coarse location. For
                    // example, [ACCESS_BACKGROUND_LOCATION] gives the background label, while
                    // [ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION] gives the plain location
                    // label once. The test looks at the full input, not the current entry, so
                    // every location entry in one call resolves to the same label.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            !permissions.contains("android.permission.ACCESS_FINE_LOCATION") &&
                            !permissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
                        location = context.getString(R.string.common_permission_location_background);
                    } else {
                        location = context.getString(R.string.common_permission_location);
                    }
                    if (!permissionNames.contains(location)) {
                        permissionNames.add(location);
                    }
                    break;
                case "android.permission.ACCESS_MEDIA_LOCATION":
                    // Below Android 10 this permission adds no label, so a list holding only this
                    // permission ends up empty and listToString shows the unknown label.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String accessMediaLocation = context.getString(R.string.common_permission_access_media_location);
                        if (!permissionNames.contains(accessMediaLocation)) {
                            permissionNames.add(accessMediaLocation);
                        }
                    }
                    break;
                case "android.permission.ACCESS_NOTIFICATION_POLICY":
                    String notificationPolicy = context.getString(R.string.common_permission_do_not_disturb_access);
                    if (!permissionNames.contains(notificationPolicy)) {
                        permissionNames.add(notificationPolicy);
                    }
                    break;
                case "android.permission.NOTIFICATION_SERVICE":
                    String notification = context.getString(R.string.common_permission_allow_notifications);
                    if (!permissionNames.contains(notification)) {
                        permissionNames.add(notification);
                    }
                    break;
                case "android.permission.BLUETOOTH_SCAN":
                case "android.permission.BLUETOOTH_CONNECT":
                case "android.permission.BLUETOOTH_ADVERTISE":
                    // The nearby-devices label is added only on Android 12 (S) and newer; on older
                    // versions these Bluetooth permissions add nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String btPermission = context.getString(R.string.common_permission_nearby_devices);
                        if (!permissionNames.contains(btPermission)) {
                            permissionNames.add(btPermission);
                        }
                    }
                    break;
                case "android.permission.PICTURE_IN_PICTURE":
                    String pip = context.getString(R.string.common_permission_picture_in_picture);
                    if (!permissionNames.contains(pip)) {
                        permissionNames.add(pip);
                    }
                    break;
                case "android.permission.SCHEDULE_EXACT_ALARM":
                    String scheduleAlarm = context.getString(R.string.common_permission_alarms_reminders);
                    if (!permissionNames.contains(scheduleAlarm)) {
                        permissionNames.add(scheduleAlarm);
                    }
                    break;
                case "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS":
                    String batteryOptimize = context.getString(R.string.common_permission_ignore_battery_optimize);
                    if (!permissionNames.contains(batteryOptimize)) {
                        permissionNames.add(batteryOptimize);
                    }
                    break;
                case "android.permission.MANAGE_EXTERNAL_STORAGE":
                    // All-file access is named only on Android 11 (R) and newer; earlier versions
                    // skip this permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String allFileAccess = context.getString(R.string.common_permission_all_file_access);
                        if (!permissionNames.contains(allFileAccess)) {
                            permissionNames.add(allFileAccess);
                        }
                    }
                    break;
                case "com.android.permission.GET_INSTALLED_APPS":
                    String installedApps = context.getString(R.string.common_permission_get_installed_apps);
                    if (!permissionNames.contains(installedApps)) {
                        permissionNames.add(installedApps);
                    }
                    break;
                default:
                    break;
            }
        }
        return permissionNames;
    }
}
