package com.ixravio.ion.security;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * The logout reminder: asks before a user-initiated logout, with a switch that keeps or stops the
 * reminder for this user and tenant.
 */
public class SSOLogoutActionDialog {

    /**
     * Holds at most one reminder; a new one replaces it.
     */
    private static AlertDialog logoutDialog;

    /**
     * @param okListener     the continue button; it dismisses the dialog itself
     * @param cancelListener called after the cancel button dismissed the dialog; may be null
     */
    public static void showLogoutAlertDialog(Context context, View.OnClickListener okListener,
                                             View.OnClickListener cancelListener) {
        // Closes any reminder still showing first, so two never stack and the static field never
        // loses track of one.
        dismissLogoutAlertDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_logout_action_inter, null);

        TextView domainView = view.findViewById(R.id.logout_domain);
        domainView.setText(ProvisionedTenant.getDisplayName(IonAuthnSessionUtils.getTenant()));

        PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(context);
        SwitchCompat remindSwitch = view.findViewById(R.id.logout_remind_switch);
        remindSwitch.setChecked(preferenceHelper.remindForLogout());
        // The preference is written on each toggle, so the choice holds even when the user then
        // cancels.
        remindSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> preferenceHelper.setRemindForLogout(isChecked));

        // Unlike cancel, continue is not wrapped, so the dialog stays up until okListener
        // dismisses it.
        view.findViewById(R.id.logout_continue_button).setOnClickListener(okListener);
        view.findViewById(R.id.logout_cancel_button).setOnClickListener(v -> {
            dismissLogoutAlertDialog();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        });

        // Not cancelable: back and outside taps are ignored. The dialog ends only through its
        // buttons or dismissLogoutAlertDialog.
        logoutDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .show();
    }

    /**
     * Does nothing when no reminder is showing.
     */
    public static void dismissLogoutAlertDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }
}
