package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Tells the app's main process from its other (remote) processes.
 */
public final class ProcessUtil {

    /**
     * Prevent public instantiation
     */
    private ProcessUtil() {
    }

    /**
     * @param context any context of the app.
     * @return true when the current process is not the main process, whose name is the package name.
     */
    public static boolean isRemote(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int pid = Process.myPid();
        // Only this app's own processes are listed. If the current pid is not found, the process
        // counts as the main one.
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                // Secondary processes carry a different name, such as one with a ':' suffix, so
                // they count as remote.
                return !context.getPackageName().equals(processInfo.processName);
            }
        }
        return false;
    }
}
