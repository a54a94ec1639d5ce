package com.selsaren.fwk.cache.impl;

import java.util.function.Supplier;

/**
 * Cache of a single value, loaded on demand and kept for a time to live.
 * <p>
 * The value is loaded by the supplier on the first {@link #get()}, then reloaded by the first
 * {@link #get()} that comes once the time to live has elapsed since the load, or after an
 * {@link #invalidate()}. A negative time to live means the value never expires: it is only
 * reloaded after an invalidation.
 *
 * @param <T> the type of the value
 */
public class SingleValueTTLCache<T> {

	/** Loads the value */
	protected final Supplier<T> loader;

	/** Time to live of a loaded value, in milliseconds, negative for no expiry */
	protected final long ttlMs;

	/** The cached value */
	protected T value;

	/** Whether {@link #value} holds a loaded value */
	protected boolean loaded = false;

	/** When the value was loaded, from {@link System#nanoTime()} */
	protected long loadTime;

	/**
	 * @param loader loads the value
	 * @param ttlMs time to live of a loaded value, in milliseconds, negative for no expiry
	 */
	public SingleValueTTLCache(Supplier<T> loader, long ttlMs) {
		this.loader = loader;
		this.ttlMs = ttlMs;
	}

	/**
	 * @return the cached value, loaded first if there is none or if it has expired
	 */
	public synchronized T get() {
		if (!loaded || isExpired()) {
			// The loader runs under the lock, so concurrent callers wait for one load. A loader
			// that throws leaves the previous state, and the next get loads again.
			value = loader.get();
			// Taken after the load, so the time to live counts from its end.
			loadTime = System.nanoTime();
			loaded = true;
		}
		return value;
	}

	/**
	 * Drops the cached value, so that the next {@link #get()} loads it again.
	 */
	public synchronized void invalidate() {
		loaded = false;
		// Drops the reference so the old value can be collected.
		value = null;
	}

	protected boolean isExpired() {
		// Compares a difference of nanoTime values, which stays right if nanoTime wraps. A time to
		// live of 1500 ms is 1_500_000_000 ns; zero reloads on every get.
		return ttlMs >= 0 && System.nanoTime() - loadTime >= ttlMs * 1_000_000L;
	}

}
