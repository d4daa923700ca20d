package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

/**
 * Realm (identity provider) a tenant moves to, as named in the authentication response.
 */
public final class RealmMigration extends IonModel
{
    /**
     * Null when the authentication response leaves the member out.
     */
    private String id;

    private String description;

    public String getId()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }
}
