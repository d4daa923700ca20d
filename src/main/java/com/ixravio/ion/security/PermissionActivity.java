/*
 * Finds which runtime permissions are still missing, requests them, and then shows the denied
 * permission groups, each with an icon, plus a button that opens the app's system settings page.
 * checkPermissions is the entry point. Called from another activity, it opens this screen when
 * anything is missing. Called from this screen, it requests the missing permissions, or closes the
 * screen when none are missing. checkForPermissionsNearBy filters the not-granted list so that
 * nearby-devices permissions are asked for only until a marker file shows that a permission result
 * has come back once. onRequestPermissionsResult writes that marker and maps each denied
 * permission to its system group through the static permissionGroups table. If no group is left to
 * display, it closes the screen.
 */
package com.ixravio.ion.security;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

import com.ixravio.android.ion.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends IonActivity {

    /**
     * Maps each permission to its system permission group. The table is used to group denied
     * permissions for display and to pick out nearby-devices permissions. A permission that is not
     * in the table has no group.
     */
    protected static final HashMap<String, String> permissionGroups = new HashMap<>(35);

    private static final String PERMISSIONS_REQUEST_FILENAME = "permissions_requested";
    private static final String SAVE_BUTTON_STATE_KEY = "buttonStateKey";
    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final String ANDROID_PACKAGE_PARAM_KEY = "package";

    static {
        permissionGroups.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
        permissionGroups.put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
        permissionGroups.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
        permissionGroups.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
        permissionGroups.put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
        permissionGroups.put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
        permissionGroups.put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
        permissionGroups.put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
        permissionGroups.put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
        // This permission name is given as a plain string rather than a Manifest constant.
        permissionGroups.put("android.permission.READ_CELL_BROADCASTS", Manifest.permission_group.SMS);
        permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        permissionGroups.put(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission_group.STORAGE);
        permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
        permissionGroups.put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);
        permissionGroups.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission_group.LOCATION);
        permissionGroups.put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.CALL_LOG);
        permissionGroups.put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.CALL_LOG);
        permissionGroups.put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.CALL_LOG);
        permissionGroups.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.ADD_VOICEMAIL, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.ACCEPT_HANDOVER, Manifest.permission_group.PHONE);
        permissionGroups.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
        permissionGroups.put(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission_group.ACTIVITY_RECOGNITION);
        permissionGroups.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
        permissionGroups.put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);
        permissionGroups.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
        permissionGroups.put(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission_group.NOTIFICATIONS);
        permissionGroups.put(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission_group.NEARBY_DEVICES);
        permissionGroups.put(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission_group.NEARBY_DEVICES);
        permissionGroups.put(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission_group.NEARBY_DEVICES);
    }

    private transient ViewHolder mViewHolder;
    /**
     * Set to true when the settings button is pressed, and kept across activity re-creation
     * through the saved instance state.
     */
    private boolean mSettingsClicked;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_screen);
        // ViewHolder throws IllegalArgumentException if the layout lacks any of its five views, so
        // onCreate fails early instead of failing later in the result callback.
        mViewHolder = new ViewHolder(findViewById(android.R.id.content));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.permissions_title);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSettingsClicked = savedInstanceState.getBoolean(SAVE_BUTTON_STATE_KEY);
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putBoolean(SAVE_BUTTON_STATE_KEY, mSettingsClicked);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IonActivity.isFirstActivityAccessSet = false;

        // The marker is written on every result, even when everything was granted. After that,
        // checkForPermissionsNearBy no longer asks for nearby-devices permissions.
        setPermissionsRequested();
        final PackageManager pm = getPackageManager();
        // Keys are group labels, so several denied permissions from one group become a single row.
        // For example, denying both READ_CONTACTS and WRITE_CONTACTS gives one Contacts entry.
        // Values are the group's icon resource ids.
        final HashMap<String, Integer> permissionGroupNames = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is read at the same index as permissions, so only denied permissions
            // are processed.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                try {
                    // The returned info is not used. The call only serves to throw
                    // NameNotFoundException for a permission the device does not know, which is
                    // then skipped by the catch below.
                    pm.getPermissionInfo(permissions[i], PackageManager.GET_META_DATA);

                    // A permission missing from the table is looked up with an empty group name.
                    // Any NameNotFoundException or IllegalArgumentException that results is caught
                    // below, and that permission is left out of the list.
                    final PermissionGroupInfo permGroup = getPermissionGroupInfo(pm, permissions[i]);
                    final String permissionsLabel = (String) permGroup.loadLabel(pm);
                    // Nearby devices permissions are not listed
                    if (!Manifest.permission_group.NEARBY_DEVICES.equals(permGroup.name)) {
                        permissionGroupNames.put(permissionsLabel, permGroup.icon);
                    }
                } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                    Logger.d(TAG, "Permission name was not found or an error occurred retrieving the permission or group");
                }
            }
        }

        // The list is empty when every permission was granted, or when only nearby-devices or
        // unmapped permissions were denied. In that case the screen closes.
        if (permissionGroupNames.isEmpty()) {
            mViewHolder.permissionContainer.setVisibility(View.GONE);
            mViewHolder.settingsButton.setVisibility(View.GONE);
            finish();
        } else {
            // Rows from an earlier result are removed first, so repeated results do not add
            // duplicate rows.
            mViewHolder.permissionList.removeAllViews();
            for (Map.Entry<String, Integer> groupEntry : permissionGroupNames.entrySet()) {
                final TextView permissionView = new TextView(this);
                //show resolved icon
                Drawable icon = ContextCompat.getDrawable(this, groupEntry.getValue());
                if (icon != null) {
                    DrawableCompat.setTint(icon, ContextCompat.getColor(this, com.ixravio.android.ux.R.color.ContentActive));
                }

                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(permissionView, icon, null, null, null);
                // setCompoundDrawablePadding takes a value in pixels, so this gap does not scale
                // with screen density.
                permissionView.setCompoundDrawablePadding(16);
                permissionView.setGravity(Gravity.CENTER_VERTICAL);
                permissionView.setText(groupEntry.getKey());

                mViewHolder.permissionList.addView(permissionView);
            }

            // The plural form is chosen by the number of groups, and the app label and that number
            // are passed as format arguments. For example, two groups selects the plural form with
            // the arguments (label, 2).
            final String permissionCategories = getResources().getQuantityString(R.plurals.permissions_explanation, permissionGroupNames.size(), pm.getApplicationLabel(getApplicationInfo()), permissionGroupNames.size());
            mViewHolder.permissionExplanation.setText(permissionCategories);
            mViewHolder.permissionContainer.setVisibility(View.VISIBLE);
            mViewHolder.settingsButton.setVisibility(View.VISIBLE);
            // Opens the system details page for this package, where the user can grant permissions
            // that the request dialog no longer offers.
            mViewHolder.settingsButton.setOnClickListener(view -> {
                mSettingsClicked = true;
                // send user to settings screen
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                final Uri packageUri = Uri.fromParts(ANDROID_PACKAGE_PARAM_KEY, getPackageName(), null);
                intent.setData(packageUri);
                startActivity(intent);
            });
        }
    }

    /**
     * Can be called from any activity. The missing permissions it acts on are already filtered by
     * checkForPermissionsNearBy.
     */
    public static void checkPermissions(final Activity activity) {
        final List<String> notGranted = checkForPermissionsNearBy(activity);

        if (notGranted.isEmpty()) {
            // With nothing missing, this screen closes itself; from any other activity the call
            // does nothing.
            if (activity instanceof PermissionActivity) {
                activity.finish();
            }
        } else {
            if (activity instanceof PermissionActivity) {
                // From this screen the system request is made directly, and its answer arrives in
                // onRequestPermissionsResult.
                PermissionUtils.requestPermissions(activity, notGranted.toArray(new String[0]));
            } else {
                Logger.i(TAG, "All permissions not granted, forwarding to the permission activity");
                startPermissionScreen(activity);
            }
        }
    }

    /**
     * Drops null names, keeps nearby-devices permissions only while the marker file is absent, and
     * keeps every other permission. For example, if CAMERA and BLUETOOTH_SCAN are both missing,
     * both are returned before the first result but only CAMERA afterwards.
     */
    public static List<String> checkForPermissionsNearBy(Context context) {
        final List<String> notGranted = PermissionUtils.checkForPermissions(context);
        final List<String> permissionsToRequest = new ArrayList<>();
        if (!notGranted.isEmpty()) {
            for (final String name : notGranted) {
                if (name == null) {
                    continue;
                }
                if (permissionGroups.get(name) != null && permissionGroups.get(name).equals(Manifest.permission_group.NEARBY_DEVICES)) {
                    if (!hasPermissionsBeenRequested()) {
                        permissionsToRequest.add(name);
                    }
                } else {
                    permissionsToRequest.add(name);
                }
            }
        }

        return permissionsToRequest;
    }

    private static PermissionGroupInfo getPermissionGroupInfo(final PackageManager pm, final String permissionName) throws PackageManager.NameNotFoundException {
        String groupName = permissionGroups.get(permissionName);
        // A permission that is not in the table is looked up with an empty group name instead of
        // null.
        groupName = groupName == null ? "" : groupName;
        return pm.getPermissionGroupInfo(groupName, PackageManager.GET_META_DATA);
    }

    private static void startPermissionScreen(final Context context) {
        Logger.d(TAG, "startPermissionScreen");
        final Intent intent = new Intent(context, PermissionActivity.class);
        // SINGLE_TOP reuses this screen if it is already on top of the task instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    static class ViewHolder {

        FrameLayout permissionContainer;
        TextView permissionHeader;
        LinearLayout permissionList;
        TextView permissionExplanation;
        Button settingsButton;

        /**
         * Looks up every view inside the given root, so the root must be the content view that the
         * permissions layout has already filled.
         */
        ViewHolder(final View view) {
            permissionContainer = view.findViewById(R.id.permission_container);
            permissionHeader = view.findViewById(R.id.permissionHeader);
            permissionList = view.findViewById(R.id.permissionList);
            permissionExplanation = view.findViewById(R.id.permissionExplanation);
            settingsButton = view.findViewById(R.id.settingsButton);
            if (permissionContainer == null ||
                    permissionHeader == null ||
                    permissionList == null ||
                    permissionExplanation == null ||
                    settingsButton == null) {
                throw new IllegalArgumentException("Not all views could be found");
            }
        }
    }

    /**
     *
     * @return whether the permissions have already been requested
     */
    static boolean hasPermissionsBeenRequested() {
        // The only stored state is whether this empty file exists in the app's internal files
        // folder. It survives restarts and goes away when app data is cleared.
        File file = new File(IonApplication.getInstance().getApplicationContext().getFilesDir(), PERMISSIONS_REQUEST_FILENAME);
        return file.exists();
    }

    static void setPermissionsRequested() {
        try {
            File file = new File(IonApplication.getInstance().getApplicationContext().getFilesDir(), PERMISSIONS_REQUEST_FILENAME);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            // If the file cannot be created, the failure is only logged.
            // hasPermissionsBeenRequested then stays false, so nearby-devices permissions keep
            // being requested.
            Logger.w(TAG, "Unable to create permission requested state file");
        }
    }
}
