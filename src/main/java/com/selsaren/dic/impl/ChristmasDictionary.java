package com.selsaren.dic.impl;

/**
 * {@link Dictionary} that several threads may map keys into at the same time: mappings are
 * serialized on the dictionary, while lookups of keys already mapped run without locking.
 *
 * @param <K> the type of the keys
 */
public class ChristmasDictionary<K> extends Dictionary<K> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param isTransient true for keys kept as plain references
	 */
	public ChristmasDictionary(boolean isTransient) {
		super(isTransient);
	}

	@Override
	public int map(K key) {
		// A key already present is found without taking the lock.
		final int position = super.getPosition(key);
		if (position >= 0) {
			return position;
		}
		// The lock is taken only on a miss. super.map probes again under the lock, so a key mapped
		// by another thread in the meantime keeps its single position.
		synchronized (this) {
			return super.map(key);
		}
	}

	@Override
	public synchronized int getPosition(K key) {
		return super.getPosition(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}
}
