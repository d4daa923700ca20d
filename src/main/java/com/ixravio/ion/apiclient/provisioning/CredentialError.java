/*
 * Gson model for the error body of provisioning calls. The server sends errorCode as a string;
 * deprovisioning turns it into an int and translateErrorCode matches that int against these
 * constants to choose a localized message. The codes are grouped by hundreds: 0 to 3, 101 to 105,
 * 201 to 202, and 301.
 */
package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

public class CredentialError extends IonModel {

    public static final int ACCESS_CODE_TRANSACTION_INVALID = 0;
    public static final int ACCESS_CODE_INVALID_REQUIRED_FIELDS = 1;
    public static final int ACCESS_CODE_AUTHENTICATION_ERROR = 2;
    public static final int ACCESS_CODE_AUTHORIZATION_ERROR = 3;
    public static final int ACCESS_CODE_DOES_NOT_EXIST = 101;
    public static final int ACCESS_CODE_CLAIM_LIMIT = 102;
    public static final int ACCESS_CODE_EXPIRED = 103;
    public static final int ACCESS_CODE_REVOKED = 104;
    public static final int ACCESS_CODE_ANOTHER_USER = 105;
    public static final int ACCESS_CODE_NONEXISTENT_CLAIM_DEVICE = 201;
    public static final int ACCESS_CODE_DEPROVISION_UNAUTHORIZED = 202;
    public static final int ACCESS_CODE_NONEXISTENT_DEPROVISION_DEVICE = 301;

    /**
     * A missing or non-numeric value becomes -1 in handleDeprovisioningErrorCode and falls to the
     * generic server message.
     */
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
