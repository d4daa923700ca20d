/*
 * Shared string keys, message markers and defaults for the app; the private constructor prevents
 * instances.
 */
package com.ixravio.staff.manager.constants;

/**
 * Constants class for CareAware Staff Manager
 */
public class StaffManagerConstants {

    public static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";

    public static final String GET_DEVICE_INFO = "GET_DEVICE_INFO";

    //New Relic Attribute Key
    public static final String NEW_RELIC_SERIAL_NUMBER = "serialNumber";

    /**
     * Used as the on-time in milliseconds of the vibration pattern {0, 500}: no delay, then one
     * vibration.
     */
    public static final long DEFAULT_VIBRATION_TIME = 500;

    public static final String NOTIFICATIONS_ROUTE = "/notifications";

    public static final String LOGOUT_MESSAGE = "LOGOUT";

    public static final String MESSAGE_ID = "messageId";
    public static final String MESSAGE_BODY_TEXT = "messageText";

    public static final String PUSH_TOKEN = "pushToken";
    public static final String CSMPID_METADATA_KEY = "csmpId";

    private StaffManagerConstants() {

    }

}
