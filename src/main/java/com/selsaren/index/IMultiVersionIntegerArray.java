package com.selsaren.index;

import com.selsaren.multiversion.ITransactionalMultiVersion;

import gnu.trove.procedure.TIntProcedure;

/**
 * An integer array kept in several versions.
 */
public interface IMultiVersionIntegerArray extends ITransactionalMultiVersion {

	/**
	 * @param procedure called on each value no version holds any more
	 */
	void setDiscardProcedure(IDiscardProcedure procedure);

	/**
	 * Called on each value that only discarded versions held.
	 */
	interface IDiscardProcedure extends TIntProcedure {

	}
}
