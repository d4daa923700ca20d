package com.ixravio.ion.apiclient.pin;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.IonApplication;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * Ion client to create, validate, and delete pins.
 *
 */

public final class PinApiClient
{
   private static final String PIN = "pin";
   private static final String PIN_CREATION_URL = "api/v2/authn/pin/create";
   private static final String PIN_VALIDATION_URL = "api/v2/authn/pin/validate";
   private static final String PIN_DELETE_URL = "api/v2/authn/pin";
   private static final String PIN_UNLOCK_URL = "api/v2/authn/session/pin/unlock";


   /**
    * Initiates a network request to unlock the operator's session  using the pin code.
    *
    * @param pin              the pin to be sent
    * @param responseListener the response listener whose callback methods will be invoked when the request has completed.
    * @return the request that was sent to the network.
    */
   public static IonJsonRequest<String> unlockWithPin(String pin,
                                                      CernResponseListener<CernResponse<String>> responseListener,
                                                      IonRequestContext ionRequestContext)
   {
      // Without a base URL no endpoint can be built, so no request is sent and null is returned;
      // callers must handle null.
      if (IonApplication.getInstance().getBaseUrl() != null)
      {
         return sendRequest(pin, "Pin Unlock", Request.Method.POST, responseListener, ionRequestContext, PIN_UNLOCK_URL);
      }
      else
      {
         return null;
      }
   }


   /**
    * Initiates a network request to validate the operator's pin.
    *
    * @param pin              the pin to be sent
    * @param responseListener the response listener whose callback methods will be invoked when the request has completed.
    * @return the request that was sent to the network.
    */
   public static IonJsonRequest<String> validatePin(String pin,
                                                    CernResponseListener<CernResponse<String>> responseListener,
                                                    IonRequestContext ionRequestContext)
   {
      if (IonApplication.getInstance().getBaseUrl() != null)
      {
         return sendRequest(pin, "Pin Validate", Request.Method.POST, responseListener, ionRequestContext, PIN_VALIDATION_URL);
      }
      else
      {
         return null;
      }
   }

   /**
    * Initiates a network request to create the operator's pin.
    */
   public static IonJsonRequest<String> createPin(String pin, CernResponseListener<CernResponse<String>> responseListener,
                                                  IonRequestContext ionRequestContext)
   {
      if (IonApplication.getInstance().getBaseUrl() == null)
      {
         return null;
      }
      return sendRequest(pin, "Pin Create", Request.Method.POST, responseListener, ionRequestContext, PIN_CREATION_URL);
   }

   /**
    * Initiates a network request to delete the operator's pin.
    */
   public static IonJsonRequest<String> deletePin(CernResponseListener<CernResponse<String>> responseListener,
                                                  IonRequestContext ionRequestContext)
   {
      if (IonApplication.getInstance().getBaseUrl() == null)
      {
         return null;
      }
      return sendRequest(null, "Pin Delete", Request.Method.DELETE, responseListener, ionRequestContext, PIN_DELETE_URL);
   }

   /**
    * Builds the full endpoint, wraps the pin in a JSON body and queues the request through the
    * given context, returning what the context returns.
    */
   private static IonJsonRequest<String> sendRequest(String pin,
                                                     String tag,
                                                     int method,
                                                     CernResponseListener<CernResponse<String>> responseListener,
                                                     IonRequestContext context,
                                                     String urlPath)
   {
      String pinEndpoint = Uri.parse(IonApplication.getInstance().getBaseUrl())
            .buildUpon().encodedPath(urlPath).build().toString();

      // A null pin sends no body at all rather than an empty JSON object; deletePin relies on
      // this.
      JsonObject body = null;
      if (pin != null)
      {
         body = new JsonObject();
         // The body is a single field, e.g. pin "1234" becomes {"pin":"1234"}, sent as UTF-8
         // bytes.
         body.addProperty(PIN, pin);
      }
      IonJsonRequest<String> request =
            new PinJsonRequest(tag, method, pinEndpoint, responseListener, body == null ? null : body.toString().getBytes(Charsets.UTF_8), context.getIonContext());
      // Pin requests must not be served from the response cache, since each call has to reach the
      // server.
      request.setShouldCache(false);
      return context.addRequest(request);
   }

   private static class PinJsonRequest extends IonJsonRequest<String>
   {
      private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

      PinJsonRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> responseListener,
                     byte[] value, Context context)
      {
         super(tag, method, url, responseListener, value, String.class, context);
      }

      @Override
      public void deliverError(VolleyError error)
      {
         // The listener's onRequestFinished is also called after an error, so callers can end
         // their waiting state on failure as well as success.
         super.deliverError(error);
         cernResponseListener.onRequestFinished();
      }

      @Override
      public String getBodyContentType()
      {
         // Declares the body as JSON in UTF-8, matching the bytes built in sendRequest.
         return PROTOCOL_CONTENT_TYPE;
      }
   }
}
