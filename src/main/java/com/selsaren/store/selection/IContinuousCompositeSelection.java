package com.selsaren.store.selection;

import com.selsaren.condition.ICondition;
import com.selsaren.store.record.IByteRecordFormat;

/**
 * A composite selection registered in a datastore: its listeners receive the changes of each
 * commit.
 *
 */
public interface IContinuousCompositeSelection extends ICompositeSelection {

	/** @return the number of selections */
	int getSelectionCount();

	/** @return a selection */
	ISelection getSelection(int selectionId);

	/** @return the format of the records of a selection */
	IByteRecordFormat getRecordFormat(int selectionId);

	/**
	 * Adds a listener of all the selections.
	 *
	 * @param listener the listener
	 * @param condition only the records matching it are sent, null for all
	 * @param branch only the transactions of this branch are sent, null for all branches
	 */
	void addListener(ICompositeSelectionListener listener, ICondition condition, String branch);

	/**
	 * Adds a listener of one selection.
	 *
	 * @param listener the listener
	 * @param selectionId the selection
	 * @param condition only the records matching it are sent, null for all
	 * @param branch only the transactions of this branch are sent, null for all branches
	 */
	void addListener(ISelectionListener listener, int selectionId, ICondition condition, String branch);

	/** Removes a listener of one selection */
	void removeListener(ISelectionListener listener);

	/** Removes a listener of all the selections */
	void removeListener(ICompositeSelectionListener listener);

	/** Unregisters the selection from its datastore: no listener receives anything more */
	void stop();

}
