package com.ixravio.ion.security;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * The error delivered to a request's own listener after the user dismissed the shared error
 * dialog, so the common response handling does not show the dialog again.
 */
public class IgnoredServerError extends VolleyError {

    public IgnoredServerError(NetworkResponse response, Throwable cause) {
        super(response);
        // The cause is set through initCause because this VolleyError constructor takes only the
        // response.
        initCause(cause);
    }
}
