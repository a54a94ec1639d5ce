package com.selsaren.multiversion;

import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.multiversion.impl.TransactionalBase;

/**
 * A version that reads the data of a base shared by all the versions, and is linked to the
 * version committed after it. Once that next version exists, this one is obsolete: it still
 * reads the data of its own epoch.
 *
 * @param <V> the type of the versions
 * @param <B> the type of the base
 * @param <T> the type of the transactions
 */
public abstract class ABasedVersion<V extends ABasedVersion<V, B, T>, B, T extends ITransaction> extends AVersion {

	private static final long serialVersionUID = 1L;

	/** The base shared by all the versions */
	protected final B base;

	/** The version committed after this one, null while this one is the last */
	protected volatile V next;

	/**
	 * @param epoch the epoch of the version
	 * @param base the base shared by all the versions
	 */
	protected ABasedVersion(IEpoch epoch, B base) {
		super(epoch);
		this.base = base;
	}

	/**
	 * @return the base shared by all the versions
	 */
	public B getBase() {
		return base;
	}

	/**
	 * @return the version committed after this one, null while this one is the last
	 */
	public V getNext() {
		return next;
	}

	/**
	 * @param next the version committed after this one
	 */
	public void setNext(V next) {
		// next is volatile, so a reader walking the chain sees the newer version once it is set.
		this.next = next;
	}

	/**
	 * Called when a new version is committed after this one.
	 *
	 * @param newVersion the new version
	 * @param transaction the transaction committed into it, may be null
	 */
	public void markObsolete(V newVersion, T transaction) {
		// Only the link is recorded here. The transaction is left to subclasses and may be null.
		this.next = newVersion;
	}

	/**
	 * Marks this version as the oldest one kept: the base starts its chain of versions with it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void markAsOldestVersion() {
		// Only a TransactionalBase keeps a chain of versions, and any other base leaves this a
		// no-op. The cast is raw because the base's version type is unknown here.
		if (base instanceof TransactionalBase) {
			((TransactionalBase) base).setOldestVersion(this);
		}
	}
}
