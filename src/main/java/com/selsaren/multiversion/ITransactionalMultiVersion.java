package com.selsaren.multiversion;

/**
 * Multi-versioned data changed through a transaction: the changes made in the transaction are
 * seen by no version until {@link #commit(IEpoch)} makes a new version of them.
 */
public interface ITransactionalMultiVersion extends IMultiVersion, IMultiVersionOperations {

	/**
	 * @return the open transaction, null when none is open
	 */
	ITransaction getTransaction();

	/**
	 * @return the open transaction, opened when none is
	 */
	ITransaction getOrCreateTransaction();

}
