package com.ixravio.ion.security;

/**
 * Provides configuration values used to customize how the login and authentication interfaces are
 * presented to the user.
 */
public interface ConfigurationManager {
    /**
     * Retrieves the federal configuration value managed through the use of
     * Android EMM config values.
     *
     * @return true when enableFederalRestrictions is true,
     * false otherwise
     */
    boolean isFederalDevice();
}
