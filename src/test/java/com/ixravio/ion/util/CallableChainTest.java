/*
 * Checks that a CallableChain whose first callable returns null ends with a cancelled future, and
 * that nothing is thrown on any thread, including around the chain's timer.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallableChainTest {

    @Test
    public void aChainEndedByANullResultIsCancelledWithNothingUncaught() throws Exception {
        // The list is thread-safe because the handler may run on whatever thread fails.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread; the original handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            CallableChain chain = new CallableChain(5000);
            // The first callable returns null, so the future must be cancelled rather than end
            // with the second callable's true.
            chain.add(() -> null);
            chain.add(() -> true);

            ListenableFuture<Boolean> result = chain.executeChain();
            // The five-second bound makes a hanging chain fail the test instead of blocking it.
            assertThrows(CancellationException.class, () -> result.get(5, TimeUnit.SECONDS));
            // The chain's watchdog wakes at the same moment.
            Thread.sleep(200);
            // Nothing thrown, by the chain or by its watchdog, may reach the handler.
            assertTrue(uncaught.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
