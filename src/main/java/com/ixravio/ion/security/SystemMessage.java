package com.ixravio.ion.security;

/**
 * Holds one message configured before a screen change, for example a logout, and shows it once on
 * the next screen that asks for it.
 */
public final class SystemMessage {

    /**
     * Shared by every screen; read and written only inside the synchronized methods.
     */
    private static String title;
    private static String message;
    private static String okButtonText;

    private SystemMessage() {
    }

    public static synchronized void configureSystemMessage(String title, String message, String okButtonText) {
        SystemMessage.title = title;
        SystemMessage.message = message;
        SystemMessage.okButtonText = okButtonText;
    }

    /**
     * Shows the pending message, if any, and clears it. OK recreates the activity so it runs its
     * normal flow.
     *
     * @return true if a message was shown.
     */
    public static synchronized boolean displaySystemMessage(final IonActivity activity) {
        // A null message means nothing is pending; a title or button text alone is never shown.
        if (message == null) {
            return false;
        }
        activity.getDialogs().showError(title, message, okButtonText, (dialog, which) -> activity.recreate());
        // Cleared once shown, so each configured message appears once.
        configureSystemMessage(null, null, null);
        return true;
    }
}
