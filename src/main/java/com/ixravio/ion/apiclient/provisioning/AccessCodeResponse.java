/*
 * Holds the outcome of one provisioning request: the HTTP status fixed at construction, plus
 * either a parsed success object or a CredentialError body, set after parsing; the unused one
 * stays null.
 */
package com.ixravio.ion.apiclient.provisioning;

public class AccessCodeResponse<T> {

    private final int status;

    private CredentialError credentialError;

    private T responseObject;

    public AccessCodeResponse(int status) {
        this.status = status;
    }

    public CredentialError getCredentialErrorResponse() {
        return credentialError;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public int getStatus() {
        return status;
    }

    public void setCredentialErrorResponse(CredentialError credentialError) {
        this.credentialError = credentialError;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }
}
