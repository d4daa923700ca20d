package com.ixravio.ion.provisioning;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;

/**
 * State of an access code provisioning in progress, kept in the session store.
 */
public class ProvisioningWorkflowStatus {
    /**
     * The tenant the code provisions to; until validated, only its region and environment.
     */
    public TenantCredential tenantCredential;

    /**
     * The access code the user entered.
     */
    public String accessCode;

    /**
     * True while the region of the code is still being looked for.
     */
    public boolean discovery;
}
