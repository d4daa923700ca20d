package com.ixravio.ion.security;

/**
 * The activity lifecycle callbacks of an {@link IonAuthnApplication}.
 */
public class IonAuthnActivityLifecycleCallbacks extends IonActivityLifecycleCallbacks {

    /**
     * Adds no behaviour of its own; it only narrows the application type passed to
     * IonActivityLifecycleCallbacks.
     */
    public IonAuthnActivityLifecycleCallbacks(IonAuthnApplication ionAuthnApplication) {
        super(ionAuthnApplication);
    }
}
