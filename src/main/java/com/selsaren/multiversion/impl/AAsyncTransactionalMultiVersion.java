package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IAsyncTransaction;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.concurrent.CountedCompleter;

/**
 * {@link ATransactionalMultiVersion} whose commit and rollback may be asked with a completer.
 * They run in the calling thread and are done when the call returns, so the completer has no
 * pending work left from them.
 *
 * @param <B> the type of the base shared by the versions
 * @param <T> the type of the transactions
 * @param <V> the type of the versions
 */
public abstract class AAsyncTransactionalMultiVersion<B, T extends IAsyncTransaction, V extends IVersion>
		extends ATransactionalMultiVersion<B, T, V> implements IAsyncTransactionalMultiVersion {

	private static final long serialVersionUID = 1L;

	/**
	 * @param base the base shared by the versions
	 */
	protected AAsyncTransactionalMultiVersion(B base) {
		super(base);
	}

	/**
	 * @param base the base shared by the versions
	 * @param initialEpoch the epoch of the first version
	 */
	protected AAsyncTransactionalMultiVersion(B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * @param base the base shared by the versions
	 * @param version the most recent version
	 * @param transaction the open transaction, may be null
	 */
	protected AAsyncTransactionalMultiVersion(B base, V version, T transaction) {
		super(base, version, transaction);
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Runs in the calling thread and forks nothing under sync, so the completer gets no
		// pending count from it. Exceptions reach the caller directly, not the completer.
		commit(epoch);
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		// Same for rollback: sync is ignored and the work is done before returning.
		rollback();
	}
}
