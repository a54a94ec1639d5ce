package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.IVersion;

import java.io.Serializable;

/**
 * Multi-versioned data changed through one transaction at a time. A commit runs the two steps of
 * the open transaction (opening one when none is), makes the new version of the given epoch,
 * links the previous version to it and makes it the most recent one. Versions made before keep
 * reading their own epoch.
 *
 * @param <B> the type of the base shared by the versions
 * @param <T> the type of the transactions
 * @param <V> the type of the versions
 */
public abstract class ATransactionalMultiVersion<B, T extends ITransaction, V extends IVersion>
		implements ITransactionalMultiVersion, Serializable {

	private static final long serialVersionUID = 1L;

	/** The base shared by the versions */
	protected B base;

	/** The epoch of the first version, made when it is first asked for */
	protected final IEpoch initialEpoch;

	/** The most recent version */
	protected volatile V latest;

	/** The open transaction, null when none is open */
	protected volatile T transaction;

	/** The transaction being committed, while its version is published */
	protected transient T committedTransaction;

	/**
	 * @param base the base shared by the versions
	 */
	protected ATransactionalMultiVersion(B base) {
		// A store built this way makes its first version with the shared initial epoch.
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * @param base the base shared by the versions
	 * @param initialEpoch the epoch of the first version
	 */
	protected ATransactionalMultiVersion(B base, IEpoch initialEpoch) {
		this.base = base;
		this.initialEpoch = initialEpoch;
	}

	/**
	 * @param base the base shared by the versions
	 * @param version the most recent version
	 * @param transaction the open transaction, may be null
	 */
	protected ATransactionalMultiVersion(B base, V version, T transaction) {
		this.base = base;
		// Without a version, the initial epoch falls back to the shared initial epoch rather than
		// being null.
		this.initialEpoch = version == null ? Epoch.INITIAL_EPOCH : version.getEpoch();
		this.latest = version;
		this.transaction = transaction;
	}

	/**
	 * @return a new transaction on the most recent version
	 */
	protected abstract T createNewTransaction();

	/**
	 * @param epoch the epoch of the new version
	 * @param transaction the transaction committed, null for the first version
	 * @return the new version
	 */
	protected abstract V createVersion(IEpoch epoch, T transaction);

	@Override
	public V getMostRecentVersion() {
		// Double-checked creation. The volatile field is read once, then read again under the
		// lock, so only one first version is ever made when readers race.
		V v = latest;
		if (v == null) {
			synchronized (this) {
				v = latest;
				if (v == null) {
					// The first version has no transaction behind it, as createVersion allows.
					v = createVersion(initialEpoch, null);
					latest = v;
				}
			}
		}
		return v;
	}

	/**
	 * @param latest the new most recent version
	 */
	protected void setLatest(V latest) {
		this.latest = latest;
	}

	@Override
	public T getTransaction() {
		return transaction;
	}

	@Override
	public synchronized T getOrCreateTransaction() {
		T t = transaction;
		if (t == null) {
			// The first version exists before any transaction is made on it.
			getMostRecentVersion();
			t = createNewTransaction();
			transaction = t;
		}
		return t;
	}

	@Override
	public synchronized V commit(IEpoch epoch) {
		// This also makes the first version when none exists yet, so previous is never null.
		final V previous = getMostRecentVersion();
		// Epochs never go back. Commits of the same id are accepted, but a smaller id throws
		// before any transaction is opened or touched. For example, after epoch 5, committing 4
		// throws and committing 5 passes.
		if (epoch.getId() < previous.getEpochId()) {
			throw new IllegalArgumentException("Cannot commit epoch " + epoch.getId()
					+ " after the version of epoch " + previous.getEpochId());
		}
		// Getting the transaction reenters the same lock and opens a transaction when none is
		// open.
		final T t = getOrCreateTransaction();
		beforeTransactionPrepareCommit(t, epoch);
		t.prepareCommit(epoch);
		afterTransactionPrepareCommit(t, epoch);
		t.commit(epoch);
		final V version = createVersion(epoch, t);
		// The transaction is cleared only after both steps and the version creation succeed. If
		// one of them throws, the transaction stays open.
		transaction = null;
		// Kept only while the hook runs, so afterTransactionCommit can hand it to markObsolete.
		// The finally block clears it even when the hook throws.
		committedTransaction = t;
		try {
			afterTransactionCommit(version);
		} finally {
			committedTransaction = null;
		}
		return version;
	}

	/**
	 * Called before the first step of a commit.
	 *
	 * @param transaction the transaction committed
	 * @param epoch the epoch of the new version
	 */
	protected void beforeTransactionPrepareCommit(T transaction, IEpoch epoch) {
	}

	/**
	 * Called between the two steps of a commit.
	 *
	 * @param transaction the transaction committed
	 * @param epoch the epoch of the new version
	 */
	protected void afterTransactionPrepareCommit(T transaction, IEpoch epoch) {
	}

	/**
	 * Called once the new version is made: links the previous version to it and makes it the most
	 * recent version, seen by the readers from then on.
	 *
	 * @param newLatest the new version
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void afterTransactionCommit(V newLatest) {
		// On a first commit, this is the version getMostRecentVersion made at the start of commit.
		final V previous = latest;
		if (previous instanceof ABasedVersion && previous != newLatest) {
			((ABasedVersion) previous).markObsolete((ABasedVersion) newLatest, committedTransaction);
		}
		// Written last, so a reader that sees the new version finds the previous one already
		// linked to it.
		latest = newLatest;
	}

	@Override
	public synchronized void rollback() {
		final T t = transaction;
		// Cleared before the rollback, so the transaction is no longer open even if its rollback
		// throws.
		transaction = null;
		if (t != null) {
			t.rollback();
		}
	}

	/**
	 * Forgets the versions and the open transaction.
	 */
	public synchronized void drop() {
		// After this, the next read makes a new first version of initialEpoch.
		latest = null;
		transaction = null;
	}
}
