package com.syvirel.biz.pivot.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * Bridges the true {@link CancellableCountedCompleter#compute() computation} performed by the underlying
 * {@link CountedCompleter} and the {@link CompletableFuture} API.
 * <p>
 * Completion and exceptional completion is forwarded to a {@link CompletableFuture} wrapping both.
 * <p>
 * Rather than actively polling completion via {@link #join()}, one can resort to the typical {@link CompletableFuture}
 * API, namely {@link CompletionStage#thenApply(java.util.function.Function)}, {@link CompletionStage#thenCombine(CompletionStage, java.util.function.BiFunction)}
 * and cliques.
 * <p>
 * Typical usage is:
 * <pre>
 * 	CompletionStage<R> stage =
 * 			new CompletableExecutionStage<R> () {
 * 
 * 				{@literal @}Override
 * 				protected void computeSafely() {
 * 					execute(); 	// or compute ...
 * 				}
 * 			}
 * 			.toCompletableStage();
 * </pre>
 * 
 *
 * @param <R> the result type
 */
public class CompletableExecutionStage<R> extends CancellableCountedCompleter<R> {

	private static final long serialVersionUID = 1L;

	protected final CompletableFuture<R> future = new CompletableFuture<>();

	public CompletableExecutionStage() {
		// A null completer makes this a root task with no parent to propagate completion to.
		super((CountedCompleter<?>) null);
	}

	/**
	 * Returns a completable stage illustrating this one
	 */
	public CompletionStage<R> toCompletableStage() {
		// The same future is returned on every call; it is completed only by the two completion
		// hooks below.
		return future;
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The parent handling runs first, then the future fails with the same exception; the
        // parent's result is returned unchanged.
        boolean result = super.onExceptionalCompletion(ex, caller);

    	future.completeExceptionally(ex);

    	return result;
	}
	
	@Override
	@SuppressWarnings("unchecked")
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        super.onRegularCompletion(caller);

        // The result is read from the caller, the completer that triggered completion, not from
        // this task.
        R result = (R) caller.getRawResult();
		future.complete(result);
	}

	/**
	 * Unsupported unless overridden to implement the actual computation.
	 */
	@Override
	protected void computeSafely() throws Throwable {
		// Subclasses must override this to do the actual work.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not meant to be computed");
	}

	/**
	 * Unsupported. Use {@link #computeSafely()} to implement the actual computation.
	 */
	@Override
	protected void afterCompute(Throwable t) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not meant to be computed");
	}



}
