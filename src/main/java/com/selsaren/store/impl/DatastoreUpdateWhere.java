package com.selsaren.store.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.ITransactionManager.IUpdateWhereProcedure;

/**
 * An update-where to run in a transaction: which records (a selection and a condition) and how
 * to change them.
 *
 */
public class DatastoreUpdateWhere {

	/**
	 * Keeps the three references as given, with no copy and no null check; the getters return the
	 * same objects.
	 */
	protected final ISelection selection;
	protected final ICondition conditions;
	protected final IUpdateWhereProcedure updateWhereProcedure;

	public DatastoreUpdateWhere(ISelection selection, ICondition conditions, IUpdateWhereProcedure updateWhereProcedure) {
		this.selection = selection;
		this.conditions = conditions;
		this.updateWhereProcedure = updateWhereProcedure;
	}

	public ISelection getSelection() {
		return selection;
	}

	public ICondition getConditions() {
		return conditions;
	}

	public IUpdateWhereProcedure getUpdateWhereProcedure() {
		return updateWhereProcedure;
	}

}
