package com.ixravio.ion.session;

import android.content.Intent;
import android.os.SystemClock;

/**
 * Builds the user activity intents used for shared inactivity timeout support.
 */
public class SharedInactivityReceiver {
    private static final String TAG = SharedInactivityReceiver.class.getSimpleName();

    /**
     * The intent name for a user activity.
     */
    public static final String INTENT_NAME = "com.ixravio.ion.session.USER_ACTIVITY";
    /**
     * The intent key for the username.
     */
    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    /**
     * The intent key for the user principal.
     */
    public static final String USER_PRINCIPAL_EXTRA = "com.ixravio.ion.session.USER_PRINCIPAL";
    /**
     * The intent key for the activity time in millis since device boot (e.g.
     * {@link SystemClock#elapsedRealtime} equivalent).
     */
    public static final String ACTIVITY_TIME_EXTRA = "com.ixravio.ion.session.ACTIVITY_TIME";
    /**
     * The intent key for a login broadcast.
     */
    public static final String LOGIN_BROADCAST_EXTRA = "com.ixravio.ion.session.LOGIN_BROADCAST";
    /**
     * The intent key for a logout broadcast.
     */
    public static final String LOGOUT_BROADCAST_EXTRA = "com.ixravio.ion.session.LOGOUT_BROADCAST";
    /**
     * The intent key for the tenant id.
     */
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";

    /**
     * Creates an intent that can be broadcast to the shared inactivity receiver with the user name, current time
     * and tenant id.
     * @param userName the username.
     * @return the the user activity intent.
     */
    public static Intent createInactivityIntent(final String userName) {
        // Every activity intent carries the same action, user name, time since boot and current
        // tenant id.
        Intent intent = new Intent(INTENT_NAME);
        intent.putExtra(USER_NAME_EXTRA, userName);
        // elapsedRealtime counts from boot and is not affected by wall-clock changes, so receivers
        // on the same device can compare times. The value is not valid across a reboot.
        intent.putExtra(ACTIVITY_TIME_EXTRA, SystemClock.elapsedRealtime());
        intent.putExtra(TENANT_ID_EXTRA, IonAuthnSessionUtils.getTenantId());
        return intent;
    }

    /**
     * Creates an intent that can be broadcast to the shared inactivity receiver with the user name, user principal,
     * login or logout flag, tenant id and current time. This intent is built on top of the one that is created with
     * {@link #createInactivityIntent}.
     * @param userName the username.
     * @param userPrincipal the provider user principal.
     * @param tenantId the tenant id.
     * @param login true for a login broadcast, false for a logout broadcast.
     * @return the the user activity intent.
     */
    public static Intent createAuthIntent(final String userName, final String userPrincipal, final String tenantId,
                                          boolean login) {
        Intent intent = createInactivityIntent(userName);
        intent.putExtra(USER_PRINCIPAL_EXTRA, userPrincipal);
        // Only one of the two flags is put, always as true. Receivers tell login from logout by
        // which key is present, not by its value.
        intent.putExtra(login ? LOGIN_BROADCAST_EXTRA : LOGOUT_BROADCAST_EXTRA, true);
        // Overwrites the tenant id that createInactivityIntent put from IonAuthnSessionUtils with
        // the caller's value, which may be null.
        intent.putExtra(TENANT_ID_EXTRA, tenantId);
        return intent;
    }
}
