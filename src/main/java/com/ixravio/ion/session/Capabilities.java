/*
 * Holds the single flag that the authentication response grants, read through IonModel, with value
 * equality so two parsed responses compare equal when they grant the same.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

/**
 * Capabilities granted to the app in the authentication response.
 */
public final class Capabilities extends IonModel
{
    private boolean screenCaptureEnabled;

    public boolean screenCaptureEnabled()
    {
        return screenCaptureEnabled;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || (o != null && getClass() == o.getClass()
                && screenCaptureEnabled == ((Capabilities) o).screenCaptureEnabled);
    }

    @Override
    public int hashCode()
    {
        // The hash follows equals: both use only screenCaptureEnabled, so equal objects hash
        // alike.
        return Boolean.hashCode(screenCaptureEnabled);
    }

    @Override
    public String toString()
    {
        return "Capabilities{screenCaptureEnabled=" + screenCaptureEnabled + '}';
    }
}
