package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * A transaction whose steps can run as tasks forked under a completer, which completes once they
 * are done.
 */
public interface IAsyncTransaction extends ITransaction {

	/**
	 * @param sync the completer the work is attached to
	 * @param epoch the epoch of the new version
	 */
	void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * @param sync the completer the work is attached to
	 * @param epoch the epoch of the new version
	 */
	void asyncCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * @param sync the completer the work is attached to
	 */
	void asyncRollback(CountedCompleter<?> sync);

}
