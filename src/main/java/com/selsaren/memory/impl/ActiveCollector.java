package com.selsaren.memory.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fences protecting the readers of memory that may be released concurrently.
 * <p>
 * A reader surrounds its reads with {@link #acquireFastFence()} and
 * {@link #releaseFastFence(Object)}. Before releasing memory that readers may still be using,
 * the releasing thread calls {@link #awaitFences()}, which returns once every fence acquired
 * before the call has been released; fences acquired later cannot see the memory anymore.
 */
public class ActiveCollector {

	/** The generation fences are currently acquired on */
	protected static volatile Generation current = new Generation();

	/**
	 * Only static fences, so there are no instances.
	 */
	private ActiveCollector() {}

	/**
	 * Acquires a fence, cheaply: it only counts the reader in.
	 *
	 * @return the fence, to give to {@link #releaseFastFence(Object)}
	 */
	public static Object acquireFastFence() {
		while (true) {
			final Generation generation = current;
			// The reader is counted before the check. If awaitFences swapped the generation in
			// between, its waiter may already have seen zero, so the reader moves to the new
			// generation.
			generation.readers.incrementAndGet();
			if (generation == current) {
				return generation;
			}
			// A new generation started meanwhile: count the reader in the new one instead
			generation.readers.decrementAndGet();
		}
	}

	/**
	 * Releases a fence.
	 *
	 * @param fence what {@link #acquireFastFence()} returned, or null (ignored)
	 */
	public static void releaseFastFence(Object fence) {
		if (fence != null) {
			((Generation) fence).readers.decrementAndGet();
		}
	}

	/**
	 * Waits until every fence acquired before this call has been released.
	 */
	public static void awaitFences() {
		final Generation previous;
		// Each concurrent waiter retires a distinct generation and waits only on that one.
		synchronized (ActiveCollector.class) {
			previous = current;
			current = new Generation();
		}
		// There is no timeout: a fence never released keeps the caller spinning here.
		while (previous.readers.get() > 0) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Fences acquired between two calls to {@link ActiveCollector#awaitFences()}.
	 */
	protected static class Generation {

		/** The number of fences acquired and not released yet */
		protected final AtomicLong readers = new AtomicLong();
	}

}
