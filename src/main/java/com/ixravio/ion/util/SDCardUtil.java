package com.ixravio.ion.util;

import android.os.Environment;

import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

/**
 * Access to the shared .ixravio directory on external storage, which apps on devices before
 * Android R used to share badges and certificates.
 */
public final class SDCardUtil {

    private static final String IXRAVIO_DIRECTORY = ".ixravio";

    /**
     * Prevent public instantiation
     */
    private SDCardUtil() {
    }

    /**
     * @param messageResId the string resource used as the exception message.
     * @throws IOException if external storage is not mounted for reading and writing.
     */
    public static void checkSDCardMounted(final int messageResId) throws IOException {
        // Only MEDIA_MOUNTED passes; a read-only mount throws as well.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The message comes from a string resource, so callers choose the text the user sees.
            throw new IOException(IonApplication.getInstance().getString(messageResId));
        }
    }

    /**
     * @return the shared .ixravio directory at the root of external storage; it may not exist.
     */
    public static File getIxravioDirectory() {
        // Only builds the path; nothing is created or checked on disk.
        return new File(Environment.getExternalStorageDirectory(), IXRAVIO_DIRECTORY);
    }
}
