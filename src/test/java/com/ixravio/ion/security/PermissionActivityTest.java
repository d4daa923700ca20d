/*
 * Tests the screen that asks for runtime permissions and lists the ones the user denied. Each test
 * first registers a permission and its group with Robolectric's package manager, then builds the
 * screen. It feeds a denial into onRequestPermissionsResult and checks the list, the explanation
 * and the settings button. The first test reaches the screen through the intent the main activity
 * starts. The second builds the screen on its own and passes the request code itself.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravio.android.ion.R;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.staff.manager.activities.StaffManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void aDeniedPermissionIsListedWithTheSettingsButton() {
        // The platform has to define the permission and its group before the screen is built,
        // because the group's label is what the list shows.
        platformDefinesNotifications();

        StaffManagerActivity start = Robolectric.buildActivity(StaffManagerActivity.class).setup().get();
        Intent permissionIntent = null;
        // Drains every activity the main activity started and keeps the last one aimed at
        // PermissionActivity, so that the screen is built with the real intent.
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            if (PermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
                permissionIntent = next;
            }
        }
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
        // The screen asks for the permission as soon as it is set up; Robolectric records the
        // request, and its request code is used again in the result below.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The user denies it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        LinearLayout list = screen.findViewById(R.id.permissionList);
        // Exactly one row: the one denied permission gives one group.
        assertEquals(1, list.getChildCount());
        // The row text is the nonLocalizedLabel set on the group in platformDefines, not the
        // permission's own name.
        assertEquals("Notifications", ((TextView) list.getChildAt(0)).getText().toString());
        // The explanation begins with the app's name and then counts the groups listed, here "(1
        // group)".
        assertTrue(((TextView) screen.findViewById(R.id.permissionExplanation)).getText().toString()
                .startsWith("CareAware Staff Manager needs the permission above (1 group)"));
        View settings = screen.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());

        // The button opens the system's application details screen for this app, with a package:
        // data URI naming the app.
        settings.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.ixravio.staff.manager", opened.getDataString());
    }

    @Test
    public void aDeniedAccountsPermissionIsListedUnderContacts() {
        // Two permissions in two different groups are defined, but only the accounts permission is
        // denied below, so only its group may appear.
        platformDefines(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS, "Contacts");
        platformDefines(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE, "Storage");
        // Built with no intent, so the result is fed in with the request code from PermissionUtils
        // rather than one read from a recorded request.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        // The user denies an app's request for the accounts on the device.
        screen.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_PERMISSIONS,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});

        LinearLayout list = screen.findViewById(R.id.permissionList);
        // A single row shows that the Storage group, though defined, is not listed, since nothing
        // asked for it was denied.
        assertEquals(1, list.getChildCount());
        assertEquals("Contacts", ((TextView) list.getChildAt(0)).getText().toString());
    }

    /** The device's part: the platform's definition of the notification permission and its group. */
    private static void platformDefinesNotifications() {
        platformDefines(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission_group.NOTIFICATIONS, "Notifications");
    }

    /** The device's part: the platform's definition of a permission and its group. */
    private static void platformDefines(String name, String groupName, String label) {
        // The shadow of the application's package manager holds these definitions for the rest of
        // the test.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.group = groupName;
        // The dangerous protection level marks a runtime permission, the kind this screen asks
        // for.
        permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(pm).addPermissionInfo(permission);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = groupName;
        // The label is what the screen shows for the group, and the icon gives the group a
        // drawable to display.
        group.nonLocalizedLabel = label;
        group.icon = android.R.drawable.ic_dialog_info;
        shadowOf(pm).addPermissionGroupInfo(group);
    }
}
