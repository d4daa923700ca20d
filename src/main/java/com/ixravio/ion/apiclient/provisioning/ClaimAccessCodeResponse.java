package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Body of a successful access code claim. A badge shared by several users has no user name.
 */
public class ClaimAccessCodeResponse extends IonModel {

    /**
     * Null when the badge is shared, so callers must handle a null user name.
     */
    private String username;

    public String getUsername() {
        return username;
    }
}
