package com.ixravio.ion.security;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.List;

/**
 * Reads configuration values from managed app restrictions. When a key is not set there, it falls
 * back to the default declared in the app's manifest restrictions.
 */
public class ConfigurationManagerImpl implements ConfigurationManager {
    final Context context;
    private RestrictionsManager restrictionsManager;
    public static final String ENABLE_FEDERAL_POLICY = "enableFederalRestrictions";

    public ConfigurationManagerImpl(Context context) {
        this.context = context;
        // With a null context, restrictionsManager stays null. Every lookup then returns null, so
        // isFederalDevice returns false.
        if (context != null) {
            restrictionsManager =
                    (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        }
    }

    @SuppressWarnings("JdkObsolete")
    @Override
    public boolean isFederalDevice() {
        // The cast requires a Boolean. A value of any other type for this key throws
        // ClassCastException.
        Boolean isFederalDevice = (Boolean) retrieveConfigurationValue(ENABLE_FEDERAL_POLICY);
        return isFederalDevice == null ? false : isFederalDevice;
    }

    private Object retrieveConfigurationValue(String key) {
        if (restrictionsManager != null) {
            List<RestrictionEntry> manifestRestrictions =
                    restrictionsManager.getManifestRestrictions(context.getPackageName());
            // Check to see if the EMM has made an assertion regarding this configuration item.
            Bundle bundle = restrictionsManager.getApplicationRestrictions();
            // A value set through managed configuration always wins over the manifest default.
            if (null != bundle && bundle.containsKey(key)) {
                return bundle.get(key);
            } else {
                // EMM either has not made an assertive opinion regarding this configuration item
                // or the EMM services are not available on this device.  Check to see if the app
                // vendor has defined a default for this item.

                for (RestrictionEntry restriction : manifestRestrictions) {
                    // The first manifest entry whose key matches is used.
                    if (restriction.getKey().equals(key)) {
                        return retrieveDefaultRestriction(restrictionsManager, restriction);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the default value of a manifest restriction.
     *
     * @param restrictionsManager the restrictions manager
     * @param restriction the manifest restriction entry
     *
     * @return
     *  Boolean value for a boolean restriction; <code>null</code> for any other type.
     */
    private Object retrieveDefaultRestriction(RestrictionsManager restrictionsManager,
                                              RestrictionEntry restriction) {
        // Any type other than boolean gives null, which isFederalDevice treats as false.
        if (restriction.getType() == RestrictionEntry.TYPE_BOOLEAN) {
            return restriction.getSelectedState();
        }
        else {
            return null;
        }
    }

}
