package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stack that can wait a set number of milliseconds before each request to simulate a slow network;
 * the default is no delay.
 */
public class DelaySimulatingStack extends OkHttpStack
{
    private int debugNetworkDelay;

    public DelaySimulatingStack(final SSLSocketFactory sslSocketFactory)
    {
        super(sslSocketFactory);
        debugNetworkDelay = 0;
    }

    /**
     * Execute a request
     * @param request the request
     * @param additionalHeaders any additional headers provided
     * @return the HttpResponse of the request
     * @throws IOException if something bad happens
     * @throws AuthFailureError if we have auth issues
     */
    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError
    {
        if (debugNetworkDelay > 0)
        {
            try
            {
                // Runs on the calling network thread, so each request is held up by the full
                // delay.
                Thread.sleep(debugNetworkDelay);
            }
            catch (InterruptedException e)
            {
                // keep the interrupt for the network thread to act on
                Thread.currentThread().interrupt();
            }
        }
        return super.executeRequest(request, additionalHeaders);
    }

    /**
     * Zero or a negative value turns the delay off.
     */
    public void setNetworkDelay(int networkDelay)
    {
        debugNetworkDelay = networkDelay;
    }
}
