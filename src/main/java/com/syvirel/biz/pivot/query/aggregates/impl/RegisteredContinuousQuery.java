/*
 * Immutable pairing of a continuous query with the epoch id of the pivot version that was current
 * when it was registered.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;

public final class RegisteredContinuousQuery implements IRegisteredGetAggregatesContinuousQuery {
	
	protected final IGetAggregatesContinuousQuery continuousQuery;
	
	protected final long registrationVersionId;

	public RegisteredContinuousQuery(
			IGetAggregatesContinuousQuery continuousQuery,
			IActivePivotVersion pivotVersion) {
		super();

		this.continuousQuery = continuousQuery;
		// Only the epoch id is kept, not the version object, and pivotVersion must be non-null
		// here.
		this.registrationVersionId = pivotVersion.getEpochId();
	}

	@Override
	public IGetAggregatesContinuousQuery getContinuousQuery() {
		return continuousQuery;
	}

	@Override
	public long getRegistrationVersionId() {
		return registrationVersionId;
	}

}
