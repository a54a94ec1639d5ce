/*
 * Extends the base drillthrough continuous query engine so that registering a query also attaches
 * it as a listener to the datastore's continuous selection, and unregistering detaches it, with
 * the datastore reached through the pivot given to the constructor.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;

public class DrillthroughContinuousQueryEngine extends ADrillthroughContinuousQueryEngine {

	/**
	 * The associated pivot
	 * 
	 */
	protected MultiVersionActivePivot mvPivot;

	/**
	 * Constructor;
	 * 
	 * @param mvPivot the associated pivot
	 */
	public DrillthroughContinuousQueryEngine(MultiVersionActivePivot mvPivot) {
		this.mvPivot = mvPivot;
	}
	
	@Override
	public void register(IDrillthroughContinuousQuery query) {
		super.register(query);

		//Hook in the datastore
		IFilteredDatastoreSelectionSession session = mvPivot.getBase().getDatastore();
		String branch = query.getBranch();
		// The query object itself is the listener, filtered by its own condition and branch on the
		// fact source index taken from the session's selection mapping.
		session.getContinuousSelection().addListener(query, session.getSelectionMapping()
				.getFactSourceIndex(), query.getCondition(), branch);
	}

	@Override
	public void unregister(IDrillthroughContinuousQuery query) {

		super.unregister(query);

		//Hook out of the datastore
		IFilteredDatastoreSelectionSession session = mvPivot.getBase().getDatastore();
		session.getContinuousSelection().removeListener(query);
	}

}
