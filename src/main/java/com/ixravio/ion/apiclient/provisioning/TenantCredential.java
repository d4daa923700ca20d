/*
 * Gson model of a tenant's provisioning credential: parsed from the validate response and sent
 * field by field as the claim payload.
 */
package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

public class TenantCredential extends IonModel {
    public String id;
    public String tenantId;
    public String accessCode;
    public String deviceId;
    public String idsp;
    public boolean prod;
    public String regionId;
    public String tenantDisplay;
    public String tenantLocation;
    public String idspDescription;
    public String tenantColor;
    public String tenantDomain;
    /**
     * The no-arg constructor sets this to true.
     */
    public final boolean ssoEnabled;

    public TenantCredential() {
        ssoEnabled = true;
    }

}
