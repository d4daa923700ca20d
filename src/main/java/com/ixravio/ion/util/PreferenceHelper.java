package com.ixravio.ion.util;

/**
 * Stored version-check time and the per-user reminder and biometric preferences.
 */
public interface PreferenceHelper {

    /**
     * @return true when the last version check happened less than 24 hours ago.
     */
    boolean isLastVersionCheckWithin24Hours();

    /**
     * Records now as the time of the last version check.
     */
    void setLastVersionCheck();

    /**
     * Each flag is read back by its getter exactly as its setter stored it.
     */
    boolean remindForPin();

    void setRemindForPin(boolean remind);

    boolean remindForBiometric();

    void setRemindForBiometric(boolean remind);

    boolean useBiometrics();

    void setUseBiometrics(boolean use);

    boolean remindForLogout();

    void setRemindForLogout(boolean remind);

    /**
     * Removes every stored preference.
     */
    void clear();
}
