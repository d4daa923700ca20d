package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Common request handling utilities.
 */
public final class RequestHelper {
    /**
     * Tag for this class in log.
     */
    private static final String TAG = "RequestHelper";

    /**
     * Both sets are static and live for the whole process. Each is locked on itself, and
     * duplicates are kept out only as far as CernRequest's equals and hashCode allow.
     */
    private static final Set<CernRequest<?>> notConnectedRequests = new HashSet<>();
    private static final Set<CernRequest<?>> failedRequests = new HashSet<>();

    private RequestHelper() {
        // NOP
    }

    /**
     * Get application name.
     *
     * @param context The {@link Context} used to access the framework.
     * @return the application name.
     */
    public static String getApplicationName(Context context) {
        // Get application info object
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        // try loading application info
        try {
            // If the lookup fails, applicationInfo stays null and the placeholder label is
            // returned.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }
        // return application name or place holder when not found.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * Indicates to use if a valid internet connection is established or not.
     *
     * @param context The {@link Context} used to access the framework.
     * @return True if device is connected, false otherwise.
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The active network counts as connected even if it has no working internet access.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * A simple helper method for client to easily determine if
     * request is a communication error.
     *
     * @param volleyError error response
     * @return true if {@link CernRequest} resukted in communication error
     */
    public static boolean isCommunicationError(VolleyError volleyError) {
        // A null error, or one with no HTTP response, counts as a communication error: the request
        // never got a status back from the server.
        return volleyError == null || volleyError.networkResponse == null;
    }

    /**
     * A simple helper method for client to easily determine if
     * request is a server response.
     *
     * @param volleyError error response
     * @return true if {@link CernRequest} resulted in a server error.
     */
    public static boolean isServerError(VolleyError volleyError) {
        // Only 5xx status codes count as server errors. A null volleyError here throws
        // NullPointerException, unlike isCommunicationError.
        return volleyError.networkResponse != null && volleyError.networkResponse.statusCode > 499;
    }

    /**
     * Add a not connected request.
     *
     * @param request the request
     */
    public static void addNotConnectedRequest(CernRequest<?> request) {
        synchronized (notConnectedRequests) {
            notConnectedRequests.add(request);
        }
    }

    /**
     * Get and clear all requests that are not connected.
     *
     * @return list of not connected requests.
     */
    public static Collection<CernRequest<?>> clearNotConnectedRequests() {
        final List<CernRequest<?>> result = new ArrayList<>();

        synchronized (notConnectedRequests) {
            // The set is copied and emptied under the same lock, so a request added at the same
            // moment lands either in this result or in the next one, never in both or neither.
            if (!notConnectedRequests.isEmpty()) {
                result.addAll(notConnectedRequests);
                notConnectedRequests.clear();
            }
        }

        return result;
    }

    /**
     * Add a failed request.
     *
     * @param request the request
     */
    public static void addFailedRequest(CernRequest<?> request) {
        synchronized (failedRequests) {
            failedRequests.add(request);
        }
    }

    /**
     * Get and clear all failed requests.
     *
     * @return list of failed requests.
     */
    public static Collection<CernRequest<?>> clearFailedRequests() {
        final List<CernRequest<?>> result = new ArrayList<>();

        synchronized (failedRequests) {
            if (!failedRequests.isEmpty()) {
                result.addAll(failedRequests);
                failedRequests.clear();
            }
        }

        return result;
    }

    /**
     * Remove a request with {@code tag} from pending / failed list.
     *
     * @param tag the client defined tag to cancel
     */
    public static void cancelPendingFailedRequests(String tag) {
        // remove from not connected list
        synchronized (notConnectedRequests) {
            // Requests with no tag never match, because tag.equals(null) is false. A null tag
            // argument throws NullPointerException.
            Iterator<CernRequest<?>> iterator = notConnectedRequests.iterator();
            while (iterator.hasNext()) {
                CernRequest<?> request = iterator.next();
                if (tag.equals(request.getTag())) {
                    request.cancel();
                    // An entry is removed only if cancel() actually marked it canceled; otherwise
                    // it stays in the set.
                    if (request.isCanceled()) {
                        iterator.remove();
                    }
                }
            }
            // remove from failed list
            synchronized (failedRequests) {
                // Here the not-connected lock is held while failedRequests is locked. Any other
                // code that holds both locks must take them in this same order, or the two can
                // deadlock.
                iterator = failedRequests.iterator();
                while (iterator.hasNext()) {
                    CernRequest<?> request = iterator.next();
                    if (tag.equals(request.getTag())) {
                        request.cancel();
                        if (request.isCanceled()) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
