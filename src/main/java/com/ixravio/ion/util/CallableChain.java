package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a list of callables that should be executed in order once a trigger is pulled
 *
 */
public class CallableChain {

    private static final String TAG = "CallableChain";
    /**
     * Insertion order sets the run order. Adding the same callable instance twice keeps only its
     * first place.
     */
    private final Set<Callable<Boolean>> callables = new LinkedHashSet<>();
    private final int timeout;

    /**
     * One worker thread, so callables run strictly one at a time in chain order. It is shared by
     * every run of this chain, and ends after a minute without work, so an idle chain holds no
     * thread.
     */
    private final ListeningExecutorService executorService = MoreExecutors.listeningDecorator(new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>()));

    public CallableChain(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Add a callable to the chain. The order in which it is added will be the order in which it executes
     *
     * @param callable
     */
    public void add(Callable<Boolean> callable) {
        synchronized (callables) {
            this.callables.add(callable);
        }
    }

    /**
     * Remove a callable from the chain
     *
     * @param callable
     */
    public void remove(Callable<Boolean> callable) {
        synchronized(callables){
            this.callables.remove(callable);
        }
    }


    /**
     * Start executing the callable chain. Any listener of the returned future will only be notified upon successful
     * completion of the callable chain. The order of execution is the order in which the chain was built, i.e.
     * the first call-back added via {@link #add(java.util.concurrent.Callable)} will be executed first and the last
     * call-back added will be executed last
     *
     * @return future
     */
    public ListenableFuture<Boolean> executeChain() {
        final SettableFuture<Boolean> trigger = SettableFuture.create();

        // The chain is seeded with a link that always yields true, so the first real callable gets
        // a non-null input and starts as soon as the trigger is set.
        ListenableFuture<Boolean> lastFuture = registerCallable(trigger, Callables.returning(true));
        // The lock is held while the links are built, so each run uses the callables present at
        // this moment. Callables added or removed afterwards only affect later runs.
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                lastFuture = registerCallable(lastFuture, callable);
            }
        }

        // Pull trigger, callables will now execute
        trigger(trigger, lastFuture);

        // Cancelling the returned future does not cancel the chain itself. Only the timeout below
        // cancels the underlying links.
        return Futures.<Boolean>nonCancellationPropagating(lastFuture);
    }

    /**
     * Start executing the callable chain. Any listener of the returned future will only be notified upon successful
     * completion of the callable chain. The order of execution is the order in which the chain was built, i.e.
     * the first call-back added via {@link #add(java.util.concurrent.Callable)} will be executed first and the last
     * call-back added will be executed last
     * @param executor
     *
     * @return future
     */
    public ListenableFuture<Boolean> executeChain(ExecutorService executor) {
        final SettableFuture<Boolean> trigger = SettableFuture.create();

        // The transform runs on the given executor, while the callables themselves are submitted
        // to this chain's own executor.
        ListenableFuture<Boolean> lastFuture = registerCallable(trigger, Callables.returning(true), executor);
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                lastFuture = registerCallable(lastFuture, callable, executor);
            }
        }

        // Pull trigger, callables will now execute
        trigger(trigger, lastFuture);

        return Futures.<Boolean>nonCancellationPropagating(lastFuture);
    }

    /**
     * Register all callables to the list, but pass the previous result down into each call back
     *
     * @return future
     */
    public ListenableFuture<Boolean> executePropagatingChain() {
        // Unlike executeChain, each callable's result is combined with the results before it, and
        // the final value is false if any link returned false or null.
        final SettableFuture<Boolean> trigger = SettableFuture.create();

        ListenableFuture<Boolean> lastFuture = registerCallable(trigger, Callables.returning(true));
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                lastFuture = registerPropagatingCallable(lastFuture, callable);
            }
        }

        trigger(trigger, lastFuture);
        return Futures.<Boolean>nonCancellationPropagating(lastFuture);
    }

    private void trigger(SettableFuture<Boolean> trigger, final ListenableFuture<Boolean> future){
        // Pull trigger, callables will now execute
        if (trigger.set(true)) {
            // Start the chain off in a separate thread, and timeout if non-responsive
            new Thread(() -> {
                try {
                    // The timeout is in milliseconds and covers the whole chain, not each
                    // callable. For example, 5000 with three callables of 2 seconds each cancels
                    // the chain during the third.
                    future.get(timeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // Cancelling with interrupt set to true may interrupt a callable that is
                    // running, and the returned future then completes as cancelled.
                    future.cancel(true);
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    // A callable that throws arrives here as an ExecutionException, and a chain
                    // cancelled by a null result as a CancellationException. It is only logged,
                    // and the returned future fails with the same cause or ends as cancelled.
                    Logger.i(TAG, "Exception raised", e);
                }
            }).start();
        }
    }

    /**
     * Helper method that registers a call-back with the ExecutionService
     *
     * @param lastFuture The last future that was executed
     * @param callable   The callable that should be executed
     * @return a future for the next callable
     */
    private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> lastFuture, final Callable<Boolean> callable) {
        return Futures.transformAsync(lastFuture, input -> {
            // If the input is null, then the previous callable failed to complete successfully. Cancel the chain
            if (input == null) {
                // A null result from the previous link stops the chain. The cancelled future
                // passes cancellation down every later link, so none of them run and the returned
                // future ends as cancelled.
                return Futures.immediateCancelledFuture();
            }
            // Else, submit the next callable
            return executorService.submit(callable);
        }, executorService);
    }

    /**
     * Same as {@link #registerCallable(ListenableFuture, Callable)}, but the transform runs on the given executor
     */
    private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> lastFuture, final Callable<Boolean> callable, final ExecutorService executor) {
        return Futures.transformAsync(lastFuture, input -> {
            // If the input is null, then the previous callable failed to complete successfully. Cancel the chain
            if (input == null) {
                return Futures.immediateCancelledFuture();
            }
            // Else, submit the next callable
            return executorService.submit(callable);
        }, executor);
    }

    /**
     * Helper method that registers a call-back with the ExecutionService that will pass its result down to the next
     * callable
     *
     * @param lastFuture The last future that was executed
     * @param callable   The callable that should be executed
     * @return a future for the next callable
     */
    private ListenableFuture<Boolean> registerPropagatingCallable(ListenableFuture<Boolean> lastFuture, final Callable<Boolean> callable) {
        return Futures.transformAsync(lastFuture, input -> {
            // If the input is null, then the previous callable failed to complete successfully. Cancel the chain
            if (input == null) {
                return Futures.immediateCancelledFuture();
            }
            // Else, submit the next callable
            PropagatingCallable pCallable = new PropagatingCallable(callable);
            // The previous link's result becomes the starting value for this callable.
            pCallable.setPropagatedResult(input);
            return executorService.submit(pCallable);
        }, executorService);
    }

    private static class PropagatingCallable implements Callable<Boolean> {

        private final Callable<Boolean> call;
        /**
         * Defaults to true so a wrapper used without a previous result returns its own callable's
         * result unchanged.
         */
        private Boolean propagatedResult = true;

        public PropagatingCallable(Callable<Boolean> call) {
            this.call = call;
        }

        @Override
        public Boolean call() throws Exception {
            Boolean result = call.call();

            // A false earlier in the chain wins over later results. For example, callables
            // returning true, false, true end the chain with false. Because false is not null, the
            // later callables still run.
            if (result != null && propagatedResult) {
                return result;
            }
            // A null from the wrapped callable is turned into false, so a propagating chain
            // continues instead of being cancelled.
            return false;
        }

        public Boolean getPropagatedResult() {
            return propagatedResult;
        }

        public void setPropagatedResult(Boolean previousResult) {
            this.propagatedResult = previousResult;
        }
    }
}
