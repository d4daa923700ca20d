/*
 * Base fragment that marks every request it sends with a tag unique to this instance, cancels
 * those requests when it pauses and drops its failed requests when it detaches. It must be hosted
 * by an IonActivity, which onAttach enforces, and it passes that host's dialogs on until detach.
 */
package com.ixravio.ion.security;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

import java.util.UUID;

public abstract class IonFragment extends Fragment implements IonRequestContext, TraceFieldInterface {

    /**
     * The canonical class name plus a random UUID keeps tags distinct between two instances of the
     * same class, so cancelAll affects only this instance.
     */
    private final String queueTag;
    private IonActivity ionActivity;

    /**
     * Receives the trace the New Relic agent passes in through TraceFieldInterface.
     */
    public Trace _nr_trace;
    @Override
    public void _nr_setTrace(Trace trace) {

        try {
            this._nr_trace = trace;
        } catch (Exception e) {
        }

    }

    public IonFragment() {
        Class<?> clazz = getClass();
        this.queueTag = clazz.getCanonicalName() + UUID.randomUUID();
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        // The tag is set before the request is queued; with no queue the request is returned
        // unsent.
        request.setTag(queueTag);
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public Context getIonContext() {
        // Returns null while the fragment is not attached.
        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IonActivity)) {
            throw new IllegalStateException("Host Activity of IonFragment must be an IonActivity");
        }
        ionActivity = (IonActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        ionActivity = null;
        // The host reference is dropped and this fragment's pending failed requests are canceled,
        // so no retry targets a detached fragment.
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDetach();
    }

    @Override
    public void onPause() {
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            // Pausing cancels this fragment's in-flight requests, so responses never reach a
            // paused fragment and the requests must be added again after resume.
            queue.cancelAll(queueTag);
        }
        super.onPause();
    }

    public DialogController getDialogs() {
        // Returns null before onAttach and after onDetach.
        return ionActivity != null ? ionActivity.getDialogs() : null;
    }

    public IonActivity getIonActivity() {
        return ionActivity;
    }
}
