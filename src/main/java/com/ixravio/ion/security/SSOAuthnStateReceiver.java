package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cross-app SSO state broadcasts of other apps (SSOAuthnStateX) and applies their
 * login or logout to this app. This app's own broadcasts come back here too and are ignored.
 */
public class SSOAuthnStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast whose application id extra equals this package name is this app's own and
        // changes nothing.
        if (context.getPackageName().equals(intent.getStringExtra(AuthnState.APPLICATION_ID_EXTRA))) {
            return;
        }
        // An intent that is neither a login nor a logout is ignored.
        if (AuthnState.isLogIn(intent)) {
            SSOAuthnStateTracker.onStateChangeReceived(true);
        } else if (AuthnState.isLogout(intent)) {
            SSOAuthnStateTracker.onStateChangeReceived(false);
        }
    }
}
