package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * Multi-versioned data whose commit and rollback can run as tasks.
 */
public interface IAsyncTransactionalMultiVersion extends ITransactionalMultiVersion {

	/**
	 * Narrowed so the async steps of the open transaction are called without casts. It is still
	 * null when none is open.
	 */
	@Override
	IAsyncTransaction getTransaction();

	@Override
	IAsyncTransaction getOrCreateTransaction();

	/**
	 * Commits the open transaction into a new version, with the work attached to the completer.
	 *
	 * @param sync the completer
	 * @param epoch the epoch of the new version
	 */
	void asyncCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * Rolls the open transaction back, with the work attached to the completer.
	 *
	 * @param sync the completer
	 */
	void asyncRollback(CountedCompleter<?> sync);

}
