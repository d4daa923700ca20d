/*
 * Logs each fragment that a FragmentManager attaches, naming it by its resource name or else its
 * tag. The log line goes under the owning IonActivity's instance tag.
 */
package com.ixravio.ion.security;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.ixravio.ion.log.Logger;

/**
 * Listener that logs each fragment attached to the activity through its FragmentManager.
 */
class FragmentAttachListener implements FragmentOnAttachListener {
    final private IonActivity activity;

    FragmentAttachListener(IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
        String fragmentID;
        // getResourceName throws NotFoundException when the fragment's ID is not a resource, such
        // as 0 for a fragment added without a container; the tag, which may be null, is logged
        // instead.
        try {
            fragmentID = fragment.getResources().getResourceName(fragment.getId());
        } catch (Resources.NotFoundException e) {
            fragmentID = fragment.getTag();
        }

        Logger.d(this.activity.instanceTag,
                "Fragment [ID:" + fragmentID + " Class:"
                        + fragment.getClass().getCanonicalName()
                        + "] attached using FragmentManager to activity");
    }
}
