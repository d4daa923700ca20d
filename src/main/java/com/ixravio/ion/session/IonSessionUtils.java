package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Clears the session, keeps the encrypted session info in the app's files across process
 * restarts, and holds the token of a logout in progress.
 */
public final class IonSessionUtils
{
    private static final String TAG = IonSessionUtils.class.getSimpleName();

    /**
     * Name of the file in the app's files directory that holds the stored session info.
     */
    private static final String SESSION_INFO_FILE = "ion_session_info";

    /**
     * Token of the logout in progress, null when none is. Kept outside the SessionStore so
     * clearing the session does not end the logout.
     */
    private static volatile String loggingOutToken;

    private IonSessionUtils()
    {
    }

    /**
     * Clears the in-memory session and the stored session info.
     */
    public static void clear(Context context)
    {
        // Both the memory session and the file are cleared, so a restarted process finds no
        // session info to restore.
        SessionStore.getInstance().clearSession();
        updateStoredSessionInfo(context, null);
    }

    /**
     * Stores the session info, replacing any stored before; null removes it.
     */
    public static void updateStoredSessionInfo(Context context, byte[] sessionInfo)
    {
        AtomicFile file = getSessionInfoFile(context);
        if (sessionInfo == null)
        {
            // Null from clear also ends here; deleting when nothing is stored is harmless.
            file.delete();
            return;
        }
        FileOutputStream out = null;
        try
        {
            // AtomicFile writes beside the old file and replaces it only in finishWrite, so a
            // failed write keeps the previously stored info.
            out = file.startWrite();
            out.write(sessionInfo);
            file.finishWrite(out);
        }
        catch (IOException e)
        {
            file.failWrite(out);
            // The failure is logged, not thrown, so a caller cannot tell that the info was not
            // stored.
            Logger.e(TAG, "Could not store the session info.", e);
        }
    }

    /**
     * @return the stored session info, or null if none is stored or it cannot be read
     */
    public static byte[] getStoredSessionInfo(Context context)
    {
        AtomicFile file = getSessionInfoFile(context);
        if (!file.getBaseFile().exists())
        {
            return null;
        }
        try
        {
            // An unreadable file gives null, the same as no stored session.
            return file.readFully();
        }
        catch (IOException e)
        {
            Logger.e(TAG, "Could not read the session info.", e);
            return null;
        }
    }

    public static String getLoggingOutToken()
    {
        return loggingOutToken;
    }

    public static void setLoggingOutToken(String token)
    {
        loggingOutToken = token;
    }

    /**
     * @return true while a logout is in progress
     */
    public static boolean isLoggingOut()
    {
        // Any non-null token counts as a logout in progress, including an empty one.
        return loggingOutToken != null;
    }

    private static AtomicFile getSessionInfoFile(Context context)
    {
        return new AtomicFile(new File(context.getFilesDir(), SESSION_INFO_FILE));
    }
}
