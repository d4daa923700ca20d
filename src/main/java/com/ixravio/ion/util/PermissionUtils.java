package com.ixravio.ion.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility responsible for handling permissions.
 */
public final class PermissionUtils {
    /**
     * Permission request code.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 134;

    /**
     * Permission request code.
     *
     * @deprecated use {@link #REQUEST_CODE_PERMISSIONS} instead.
     */
    @Deprecated
    public static final int REQUESTCODE_PERMISSIONS = REQUEST_CODE_PERMISSIONS;

    /**
     * The Tag for {@link Logger} logs.
     */
    public static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Target SDK of this app, cached on first use by ignoreDangerousPermissions. Zero means not
     * yet read, so a failed lookup leaves it zero and the lookup is retried on the next call.
     */
    private static int sdkVersion;

    /**
     * Check if any dangerous permissions have not yet been granted.
     *
     * @param context The context for which to see the permissions.
     * @return The list of permissions that have not yet been granted for this application.
     */
    public static List<String> checkForPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> result = new ArrayList<>();
        String[] permissionsArray;

        // Get the list of permissions requested by the application
        try {
            // Returns an empty list if the package cannot be found, so callers cannot tell that
            // case apart from every permission being granted.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissionsArray = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Couldn't get list of permissions");
            return result;
        }

        // Confirm that the applicaiton requested any permissions
        Set<String> dangerousPermissions = new HashSet<>();
        // requestedPermissions is null when the manifest declares none, and the result list then
        // stays empty.
        if (permissionsArray != null) {
            // Iterate over the permissions and insert all needed dangerous permissions into
            // a set.

            for (String permission : permissionsArray) {
                // Get the information about the permission
                PermissionInfo info;
                try {
                    // A requested permission that the platform does not define is skipped rather
                    // than ending the whole scan.
                    info = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d(TAG, "Permission " + permission + " name not found");
                    continue;
                }

                // If the permission is dangerous then we need to rewquest runtime permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 getProtection() returns the base protection level; older
                    // releases need the raw protectionLevel masked, because its high bits carry
                    // flags that would make a plain comparison fail.
                    if (info != null && info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                        if (!ignoreDangerousPermissions(context, permission)) {
                            dangerousPermissions.add(permission);
                        }
                    }
                } else {
                    if (info != null
                            && (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        if (!ignoreDangerousPermissions(context, permission)) {
                            dangerousPermissions.add(permission);
                        }
                    }
                }
            }
        }

        // Iterate over the result set and add all unapproved permissions to the result list.
        for (String permission : dangerousPermissions) {
            // The set removes duplicate names, so each missing permission is reported once; the
            // order of the returned list follows the HashSet and is not the manifest order.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
                Logger.d(TAG, "Missing permission: " + permission);
            }
        }

        return result;
    }

    /**
     * Reorders the caller's array in place before requesting: WRITE_EXTERNAL_STORAGE is moved
     * ahead of READ_EXTERNAL_STORAGE and READ_PHONE_STATE ahead of CALL_PHONE. A null or empty
     * array sends no request at all.
     */
    public static void requestPermissions(Activity context, String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            // Arrays.asList is a view backed by the array, so each swap already writes into
            // permissions. The copy loop further down only rewrites the same values.
            List<String> permissionList = Arrays.asList(permissions);
            boolean isPermissionListUpdated = false;
            boolean isReadStoragePermissionFound = permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean isWriteStoragePermissionFound = permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isReadStoragePermissionFound && isWriteStoragePermissionFound) {
                // isReadStoragePermissionGreater = boolean condition which checks whether read storage permission comes before write storage permission in the list.
                boolean isReadStoragePermissionGreater = (permissionList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE) < permissionList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                if (isReadStoragePermissionGreater) {
                    // Swap their positions so that write storage permission is asked before read storage permission.
                    isPermissionListUpdated = true;
                    // Only the two storage entries trade places, and every other entry keeps its
                    // index. For example, [READ, CAMERA, WRITE] becomes [WRITE, CAMERA, READ].
                    Collections.swap(permissionList, permissionList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
            }

            //READ_PHONE_STATE will always be asked before CALL_PHONE.
            //We must ensure these two permissions are always asked in this request order
            boolean isReadPhoneStatePermissionFound = permissionList.contains(Manifest.permission.READ_PHONE_STATE);
            boolean isCallPhonePermissionFound = permissionList.contains(Manifest.permission.CALL_PHONE);
            if (isReadPhoneStatePermissionFound && isCallPhonePermissionFound) {
                // isCallPhoneStatePermissionGreater = boolean condition which checks whether CALL_PHONE comes before READ_PHONE_STATE in the list.
                boolean isCallPhoneStatePermissionGreater = (permissionList.indexOf(Manifest.permission.CALL_PHONE) < permissionList.indexOf(Manifest.permission.READ_PHONE_STATE));
                //Collections.swap is used to ensure that CALL_PHONE will always come after READ_PHONE_STATE, so that the permission will always be asked in the correct order
                if (isCallPhoneStatePermissionGreater) {
                    // The indices are taken again here, so this stays correct even if the storage
                    // swap has already moved other entries.
                    Collections.swap(permissionList, permissionList.indexOf(Manifest.permission.CALL_PHONE), permissionList.indexOf(Manifest.permission.READ_PHONE_STATE));
                    isPermissionListUpdated = true;
                }
            }

            if (isPermissionListUpdated) {
                int i = 0;
                for (String permission : permissionList) {
                    permissions[i] = permission;
                    i++;
                }
            }
            // The results arrive in the activity's onRequestPermissionsResult under
            // REQUEST_CODE_PERMISSIONS.
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Gets whether or not the provided {@code permission} should be ignored due to the targetSdk being lower than what
     * the specific permission is supported with
     *
     * @param context    The context for which to see the permissions.
     * @param permission The permission to check
     * @return true if the permission should be ignored, false otherwise
     */
    static boolean ignoreDangerousPermissions(Context context, String permission) {
        // The cached value is static and is never refreshed once it is set, so it holds for the
        // life of the process.
        if (sdkVersion == 0) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo;

            try {
                appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

                if (appInfo != null) {
                    sdkVersion = appInfo.targetSdkVersion;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        boolean result = false;
        if (permission.equalsIgnoreCase(PERMISSION_POST_NOTIFICATIONS)) {
            // With a target SDK below 33, POST_NOTIFICATIONS is not asked for at runtime. If the
            // target SDK could not be read, it stays 0, so this permission is always ignored.
            if (sdkVersion < V_33) {
                result = true;
            }
        } else if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // This checks the device's API level, not the target SDK. On releases newer than Q,
            // both storage permissions are dropped whatever the app targets.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Constant for POST_NOTIFICATIONS permission
     */
    static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Constant for API Level 33
     */
    private static final int V_33 = 33;
}
