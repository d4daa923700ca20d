package com.ixravio.ion.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that posts each task to the main (UI) thread.
 */
public class UIExecutor implements Executor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(final Runnable command) {
        // Always posts, even when already on the main thread, so a task never runs inline.
        handler.post(command);
    }
}
