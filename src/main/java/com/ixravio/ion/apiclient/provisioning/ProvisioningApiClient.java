/*
 * Builds and queues the Volley requests of device provisioning: finding the region for an access
 * code, claiming it, validating it for the current tenant, and deprovisioning the device. Each
 * public builder forms a URL from IonSecurityRequestHelper, turns caching off and passes the
 * request to IonRequestContext.addRequest, returning what that returns. Two private request
 * subclasses wrap each parsed response in an AccessCodeResponse holding either the typed success
 * body or a CredentialError. Deprovisioning failures clear the session and cookies, then show a
 * dialog on the current IonActivity whose text for server codes comes from translateErrorCode.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.android.ux.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Helpers that makes Volley request for provisioning calls.
 */
public class ProvisioningApiClient {
    private static final String TAG = ProvisioningApiClient.class.getSimpleName();

    /**
     * Public key for the device id, sent as a JSON property when claiming and as a query parameter
     * when deprovisioning.
     */
    public static final String KADOS_DEVICE_ID = "kados_device_id";

    /**
     * JSON property names for the claim and validate payloads; VERSION_TYPE and ID together put
     * "type":"id" into the validate body.
     */
    private static final String ACCESS_CODE = "access_code";
    private static final String TENANT_ID = "tenantId";
    private static final String ID = "id";
    private static final String PROVISION_DEVICE_ID = "provisionDeviceIdentifier";
    private static final String IDSP = "idsp";
    private static final String PROD = "prod";
    private static final String REGION_ID = "regionId";
    private static final String DEVICE_NAME = "device_name";
    private static final String VERSION_TYPE = "type";
    private static final String IDSP_DESCRIPTION = "idspDescription";
    private static final String TENANT_COLOR = "tenantColor";
    private static final String TENANT_DISPLAY = "tenantDisplay";
    private static final String TENANT_DOMAIN = "tenantDomain";
    private static final String IS_SSO_POSSIBLE = "is_sso_possible";


    /**
     * Request used for the claim, region and validate calls. A 200 body is read with
     * responseObjectType, not with the class handed to the superclass, so one request class can
     * parse a list, an object or a credential, always wrapped in AccessCodeResponse.
     */
    private static class ProvisioningJsonRequest<T> extends IonJsonRequest<T> {
        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        /**
         * Gson target type for a 200 body, e.g. ArrayList<RegionCheckAccessCodeResponse> for
         * region discovery. It is a Type, not a Class, so a generic list keeps its element type.
         */
        private final Type responseObjectType;

        /**
         * tClass goes to the superclass; type is kept only for parsing 200 bodies.
         */
        ProvisioningJsonRequest(String title, int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> tClass, Type type, Context context){
            super(title, method, url, listener, body, tClass, context);
            responseObjectType = type;
        }

        /**
         * Handles two statuses before the superclass's error handling; other errors pass through
         * unchanged.
         */
        @Override
        public void deliverError(VolleyError error) {
            // A timeout or a lost connection has no networkResponse and goes straight to the
            // superclass.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    // A 410 goes directly to the error listener and skips the superclass. With no
                    // listener it breaks out and falls through to super.deliverError.
                    case HttpURLConnection.HTTP_GONE:  //410
                        Logger.i(TAG, "410 status encountered during provisioning request");
                        if(this.errorListener != null) {
                            this.errorListener.onErrorResponse(error);
                            return;
                        }
                        break;
                    case 422:
                        Logger.i(TAG, "422 status encountered during provisioning request");

                        // A 422 never reaches the listener; the access code (the URL's last path
                        // segment) is explained in the dedicated dialog and, with a tenant, a
                        // logout is forced. Nothing happens if there is no URL.
                        if ((this.getUrl() != null) && (Uri.parse(this.getUrl()).getLastPathSegment() != null) ) {
                            // The dialog is shown on whichever IonActivity is current. The last
                            // path segment is the access code because discoverRegionForAccessCode
                            // appends the code as the final segment.
                            handleUnprocessableEntity(IonActivity.getCurrentIONBaseActivity(), Uri.parse(this.getUrl()).getLastPathSegment());
                            // Force a logout against the current tenant's region
                            ProvisionedTenant prov = IonAuthnSessionUtils.getTenantInfo();
                            if(prov != null){
                                SSOLoginManager.startForceLogout(IonActivity.getCurrentIONBaseActivity(), IonSecurityRequestHelper.getRegionUrl(prov.prod, prov.regionId));
                            }
                        }
                        return;
                    default:
                        break;
                }
            }

            // Reached by every status other than 410 and 422, and by a 410 when there is no error
            // listener.
            super.deliverError(error);
        }

        /**
         * Method that parses response body and handles errors if any.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected T parseResponseBody(NetworkResponse response) throws VolleyError {

            try {
                // T is instantiated as AccessCodeResponse by every caller in this class, so the
                // unchecked cast on return yields the wrapper itself.
                AccessCodeResponse<T> accessCodeResponse = new AccessCodeResponse<>(response.statusCode);
                Gson gson = new Gson();

                // Charset from the response headers (UTF-8, JSON's own, when none is given) decodes
                // the body; an unknown charset becomes a ParseError.
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                // Only 200 counts as success. Any other status that reaches parsing, such as 201,
                // is read as a CredentialError body.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response.data), charset);
                    accessCodeResponse.setResponseObject(gson.fromJson(reader, responseObjectType));
                } else {
                    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response.data), charset);
                    accessCodeResponse.setCredentialErrorResponse(gson.fromJson(reader, CredentialError.class));
                }
                return (T)accessCodeResponse;

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                Logger.e(TAG, e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
                throw new ParseError(e);
            }
        }

        @Override
        public String getBodyContentType() {
            // Declares the body as UTF-8 JSON, matching the UTF-8 bytes the builders produce.
            return PROTOCOL_CONTENT_TYPE;
        }

        /**
         * Closes any open dialogs and shows an error built from the access code, then deletes the
         * authentication session. The session is deleted whether or not a dialog could be shown.
         */
        private static void handleUnprocessableEntity(final IonActivity activity, String accessCode){
            Logger.i(TAG, "UnprocessableEntity: begin method, access code " +accessCode);

            // Title and button labels are read before the message, which reuses the another-user
            // text with the access code inserted.
            final String accessCodeError = activity.getString(com.ixravio.ion.security.R.string.access_code_error);
            final String tryAgainOption = activity.getString(com.ixravio.android.ion.R.string.retry);
            final String cancelOption = activity.getString(android.R.string.cancel);

            String errorMessage = activity.getString(com.ixravio.ion.security.R.string.access_code_intended_for_another_user_message, accessCode);

            // The dialog helper may be null; then no dialog appears, but the session is still
            // deleted below.
            if (activity.getDialogs() != null) {
                activity.getDialogs().cleanup();
            }

            // Both buttons share this listener. Outside SSOLoginActivity it only dismisses the
            // dialog; in SSOLoginActivity it also returns result code 2 with the activity's own
            // intent and finishes it.
            DialogInterface.OnClickListener restartEverything = (dialog, whichButton) -> {
                dialog.dismiss();
                if (activity instanceof SSOLoginActivity){
                    activity.setResult(2,activity.getIntent());
                    activity.finish();
                }
            };

            if (activity.getDialogs() != null) {
                activity.getDialogs().showError(accessCodeError, errorMessage, null, null, cancelOption, restartEverything, tryAgainOption, restartEverything);
            }
            // No listener is passed, so nothing here waits for the deletion to finish.
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }

    }
    /**
     * DELETE request with no body, for deauthorize. It takes no success type because success is
     * expected as 204 with nothing to parse.
     */
    private static class DeprovisioningJsonRequest<T> extends IonJsonRequest<T> {

        DeprovisioningJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> clazz, Context context){
            super("Deprovision Tenant", Request.Method.DELETE, url, listener, null, clazz, context);
        }

        /**
         * Method that parses response body and handles errors if any.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected T parseResponseBody(NetworkResponse response) throws VolleyError {

            try {
                AccessCodeResponse<T> deprovResponse = new AccessCodeResponse<>(response.statusCode);
                Gson gson = new Gson();

                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                // 204 leaves the wrapper empty. Any other status is parsed as a CredentialError;
                // e.g. a 200 with {"errorCode":"202"} gives errorCode "202".
                if (response.statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response.data), charset);
                    deprovResponse.setCredentialErrorResponse(gson.fromJson(reader, CredentialError.class));

                }
                return (T)deprovResponse;

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                Logger.e(TAG, e.getMessage());
                OrionEventReporterFactory.getInstance().reportException(e, null);
                throw new ParseError(e);
            }
        }

        /**
         * Deletes the session first, then handles the deprovisioning error whatever the outcome.
         */
        @Override
        public void deliverError(final VolleyError error) {
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(
                    new CernResponseListenerImpl<CernResponse<String>>() {
                        @Override
                        public void onResponse(CernResponse<String> response) {
                            Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                            // Each of the three callbacks runs the same handler, so clean-up and
                            // the dialog happen on success, error and no-content alike.
                            handleDeprovisioningError(error);
                        }

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Logger.d(TAG, "deleteSession onErrorResponse");
                            handleDeprovisioningError(error);
                        }

                        @Override
                        public void onNoContent(CernResponse<String> response) {
                            Logger.d(TAG, "deleteSession onNoContent: statusCode = " + response.statusCode);
                            handleDeprovisioningError(error);
                        }
                    });
        }

        /**
         * Local session state and the session cookie are cleared whatever the status, so the
         * device ends up logged out even when the server refused. The cleared cookies are then
         * copied to the webview so it sees the same state.
         */
        private void handleDeprovisioningError(VolleyError error) {
            IonSessionUtils.clear(IonApplication.getInstance());
            CernVolley.clearSessionCookie(IonApplication.getInstance());
            CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

            // Only a 401 shows a dialog here; every other failure goes to the superclass's error
            // delivery after the clean-up above.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A non-empty 401 body selects the unauthorized message with a single OK button.
                // An empty body selects the general deprovision message with Retry and Cancel.
                boolean displayErrorResponse = error.networkResponse.data.length > 0;
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                //Device authorization failed on the server.
                String errorMessage = activity.getString(displayErrorResponse ? com.ixravio.ion.security.R.string.access_deprovision_error_unauthorized : com.ixravio.ion.security.R.string.access_deprovision_error_message);
                String positiveOption = activity.getString(displayErrorResponse ? android.R.string.ok : com.ixravio.android.ion.R.string.retry);
                String negativeOption = activity.getString(android.R.string.cancel);

                if (activity.getDialogs() != null) {
                    activity.getDialogs().cleanup();
                }

                // Every button only dismisses the dialog; Retry does not send the request again.
                DialogInterface.OnClickListener doNothing = (dialog, which) -> {
                    dialog.dismiss();
                };

                if (activity.getDialogs() != null) {
                    activity.getDialogs().showError(null, errorMessage, null, null, displayErrorResponse ? null : negativeOption, displayErrorResponse ? null : doNothing, positiveOption, doNothing);
                }
            } else {
                super.deliverError(error);
            }
        }
    }

    /**
     * Helper to check if we are able to get credentials for the provided access code.
     */
    public static IonJsonRequest<AccessCodeResponse> claimAccessCode(TenantCredential credential
            , CernResponseListener<CernResponse<AccessCodeResponse>> listener
            , IonRequestContext ionContext
            , boolean prodRegionUrl
            , String regionId) {
        // encodedPath replaces any path already on the region base URL, so the result is the
        // region host followed by api/v2/access/authorize.
        String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prodRegionUrl, regionId)).buildUpon().encodedPath("api/v2/access/authorize").build().toString();
        // The payload copies the credential fields and adds this device's id.
        // JsonObject.addProperty stores a null string as JSON null, and the tenant colour goes as
        // an ARGB int, e.g. "#FF0000" becomes -65536.
        JsonObject payload = new JsonObject();
        payload.addProperty(ACCESS_CODE, credential.accessCode);
        payload.addProperty(KADOS_DEVICE_ID, DeviceStorageUtil.getDeviceId());
        payload.addProperty(IDSP, credential.idsp);
        payload.addProperty(PROD, credential.prod);
        payload.addProperty(REGION_ID, credential.regionId);
        payload.addProperty(TENANT_ID, credential.tenantId);
        payload.addProperty(PROVISION_DEVICE_ID, credential.id);
        payload.addProperty(IDSP_DESCRIPTION, credential.idspDescription);
        // With no tenant color the domain colour is sent; parseColor throws on a malformed string.
        payload.addProperty(TENANT_COLOR,(credential.tenantColor == null ? ionContext.getIonContext().getColor(R.color.DomainBlue) : Color.parseColor(credential.tenantColor)));
        payload.addProperty(TENANT_DISPLAY, credential.tenantDisplay);
        payload.addProperty(TENANT_DOMAIN, credential.tenantDomain);
        payload.addProperty("os", "android");
        // A 200 body is parsed as ClaimAccessCodeResponse inside the AccessCodeResponse wrapper.
        ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<>("Claim access Code"
                , Request.Method.POST
                , url
                , listener
                , payload.toString().getBytes(Charsets.UTF_8)
                , AccessCodeResponse.class
                , ClaimAccessCodeResponse.class
                , ionContext.getIonContext());

        request.setShouldCache(false);
        // Adds an explicit Content-Type header alongside the type reported by getBodyContentType.
        request.addHeader("Content-Type", "application/json");
        return ionContext.addRequest(request);
    }

    @SuppressWarnings("unchecked")
    public static IonJsonRequest<AccessCodeResponse> discoverRegionForAccessCode(String accessCode, boolean prodRegionUrl,
                                                                                 CernResponseListener<CernResponse<AccessCodeResponse>> listener,
                                                                                 IonRequestContext ionContext){
        // Uses the default base URL rather than a region URL because this call looks up the
        // region. appendPath percent-encodes the code as the last segment, e.g. AB12 gives
        // /api/v2/access/region/AB12, and the 422 handler reads it back from there.
        String url = Uri.parse(IonSecurityRequestHelper.getDefaultBaseUrl(prodRegionUrl)).buildUpon().encodedPath("/api/v2/access/region").appendPath(accessCode).build().toString();

        // A 200 body is a JSON array. The anonymous TypeToken subclass keeps the element type for
        // ArrayList<RegionCheckAccessCodeResponse>.
        ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<>("Check Region for access Code"
                , Request.Method.GET
                , url
                , listener
                , null
                , AccessCodeResponse.class
                , new TypeToken<ArrayList<RegionCheckAccessCodeResponse>>(){}.getType()
                , ionContext.getIonContext());

        request.setShouldCache(false);

        return ionContext.addRequest(request);
    }

    /**
     * Posts the access code and device name to the current tenant's region. When there is no
     * tenant or encoding fails, it calls listener.onErrorResponse with a ParseError and returns
     * null, so callers must handle a null return.
     */
    public static CernJsonRequest<AccessCodeResponse> getTenantCredentials(String accessCode, final CernResponseListener<CernResponse<AccessCodeResponse>> listener, final IonRequestContext ionContext){
        try {
            ProvisionedTenant prov = IonAuthnSessionUtils.getTenantInfo();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ACCESS_CODE, accessCode);
            // Manufacturer and model are URL-encoded inside the JSON string, e.g. a space becomes
            // '+'. Java always supports "utf-8", so the catch below only matters if that changes.
            jsonObject.addProperty(DEVICE_NAME, URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"));
            jsonObject.addProperty(VERSION_TYPE, ID);
            jsonObject.addProperty("os", "android");
            // The tenant is read from the session, so this call goes out only after a tenant has
            // been provisioned.
            if (prov != null) {
                String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prov.prod, prov.regionId)).buildUpon().encodedPath("api/v2/access/validate").build().toString();
                Logger.d(TAG, url);
                ProvisioningJsonRequest<AccessCodeResponse> request = new ProvisioningJsonRequest<>("Validate device and access code"
                        , Request.Method.POST
                        , url
                        , listener
                        , jsonObject.toString().getBytes(Charsets.UTF_8)
                        , AccessCodeResponse.class
                        , new TypeToken<TenantCredential>() {
                }.getType()
                        , ionContext.getIonContext());

                request.setShouldCache(false);
                return ionContext.addRequest(request);
            } else {
                Logger.e(TAG, "Tenant is unexpectedly null");
                Throwable t = new Throwable("Tenant is unexpectedly null");
                OrionEventReporterFactory.getInstance().reportException(t, null);
                // The listener is called on the caller's thread before this method returns null.
                listener.onErrorResponse(new ParseError(t));
                return null;
            }
        } catch(UnsupportedEncodingException e){
            Logger.e(TAG, "Unsupported encoding exception", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
            listener.onErrorResponse(new ParseError(e));
            return null;
        }
    }

    public static CernJsonRequest<AccessCodeResponse> deprovisionTenant(final CernResponseListener<CernResponse<AccessCodeResponse>> listener
            , final IonRequestContext ionContext
            , boolean prodRegionUrl
            , String regionId){
        // The device id goes in the query string because this DELETE request carries no body.
        String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prodRegionUrl, regionId)).buildUpon().encodedPath("api/v2/access/deauthorize")
                .appendQueryParameter(KADOS_DEVICE_ID, DeviceStorageUtil.getDeviceId()).build().toString();

        // Wraps the caller's listener. A 204 is success and is passed through; any other parsed
        // response is handled as a server-side refusal and never reaches the caller's onResponse.
        DeprovisioningJsonRequest<AccessCodeResponse> request = new DeprovisioningJsonRequest<AccessCodeResponse>(url, new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>(){

            @Override
            public void onResponse(CernResponse<AccessCodeResponse> response) {
                // A parsed status other than 204 arrives here, carrying a CredentialError when the
                // body was parsed.
                Logger.d(TAG, "Deprovision expecting onNoContent status code: statusCode = " + response.statusCode);
                // Delete the session, then report the error code once that request finishes
                IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(new CernResponseListenerImpl<CernResponse<String>>(){
                    @Override
                    public void onRequestFinished(){
                        // response is captured from the enclosing callback and read only once the
                        // session deletion has finished.
                        handleDeprovisioningErrorCode(response.data.getCredentialErrorResponse(), listener);
                    }
                });
            }

            @Override
            public void onNoContent(CernResponse<AccessCodeResponse> response) {
                Logger.d(TAG, "Successful deprovision");
                // The caller's listener may be null; each forwarding callback checks it.
                if(listener != null){
                    listener.onNoContent(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if(listener != null) {
                    listener.onErrorResponse(error);
                }
            }

            @Override
            public void onRequestFinished() {
                if(listener != null) {
                    listener.onRequestFinished();
                }
            }
        }, AccessCodeResponse.class, ionContext.getIonContext());
        request.setShouldCache(false);
        return ionContext.addRequest(request);
    }


    /**
     * Maps a numeric CredentialError code to a localized message. Codes 101 to 105 insert the
     * access code and the others ignore it. Any unknown code, including -1, gives the generic
     * server error naming the app.
     */
    public static String translateErrorCode(IonActivity activity, int errorCode, String accessCode){
        switch (errorCode) {
            case CredentialError.ACCESS_CODE_DOES_NOT_EXIST:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_not_valid_message, accessCode);
            case CredentialError.ACCESS_CODE_EXPIRED:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_expired_message, accessCode);
            case CredentialError.ACCESS_CODE_CLAIM_LIMIT:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_already_claimed_message, accessCode);
            case CredentialError.ACCESS_CODE_REVOKED:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_revoked_message, accessCode);
            case CredentialError.ACCESS_CODE_ANOTHER_USER:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_intended_for_another_user_message, accessCode);
            case CredentialError.ACCESS_CODE_TRANSACTION_INVALID:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_0_transaction_invalid);
            case CredentialError.ACCESS_CODE_INVALID_REQUIRED_FIELDS:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_1_transaction_missing_fields);
            case CredentialError.ACCESS_CODE_AUTHENTICATION_ERROR:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_2_authentication);
            case CredentialError.ACCESS_CODE_AUTHORIZATION_ERROR:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_3_authorization);
            case CredentialError.ACCESS_CODE_NONEXISTENT_CLAIM_DEVICE:
            // Codes 201 and 301 share one message.
            case CredentialError.ACCESS_CODE_NONEXISTENT_DEPROVISION_DEVICE:
                return activity.getString(com.ixravio.ion.security.R.string.access_code_nonexistent_device);
            case CredentialError.ACCESS_CODE_DEPROVISION_UNAUTHORIZED:
                return activity.getString(com.ixravio.ion.security.R.string.access_deprovision_error_unauthorized);
            default:
                return activity.getString(com.ixravio.android.ion.R.string.server_error_message, AppUtils.getAppName(activity));
        }
    }

    // Clears the session and shows the translated deprovisioning error
    private static void  handleDeprovisioningErrorCode(CredentialError error, final CernResponseListener<CernResponse<AccessCodeResponse>> listener){
        // -1 means no error body, or no numeric errorCode in it, and maps to the generic message.
        int errorCode = error != null ? NumberUtils.toInt(error.getErrorCode(), -1) : -1;
        // The same local clean-up as handleDeprovisioningError, so the device is logged out
        // whichever path reports the failure.
        IonSessionUtils.clear(IonApplication.getInstance());
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
        IonActivity activity = IonActivity.getCurrentIONBaseActivity();
        // accessCode is passed as null because deprovisioning has no access code.
        String errorMessage = translateErrorCode(activity, errorCode, null);
        final String positiveOption = activity.getString(android.R.string.ok);
        final String negativeOption = activity.getString(android.R.string.cancel);

        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }

        // Both buttons report to the caller with a null error, so listeners must accept
        // onErrorResponse(null). The listener is called only from this dialog, so with no dialog
        // helper it gets no call at all.
        DialogInterface.OnClickListener doListenerStuff = (dialog, which) -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onErrorResponse(null);
            }
        };

        if (activity.getDialogs() != null) {
            activity.getDialogs().showError(null, errorMessage, null, null, negativeOption, doListenerStuff, positiveOption, doListenerStuff);
        }

    }
}
