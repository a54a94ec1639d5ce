package com.syvirel.biz.pivot.query.impl;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithId;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.impl.ContinuousQueryUpdate;

/**
 * Implementation of {@link IVersionedContinuousQueryUpdate}.
 *
 * @param <R>
 *            Type of values or nodes provided by the continuous query
 */
public class VersionedContinuousQueryUpdate<R> extends ContinuousQueryUpdate<R>
implements IVersionedContinuousQueryUpdate<R> , IContinuousQueryUpdateWithId<R> {

	/** {@link IActivePivot} version when the continuous query was updated. */
	protected final IActivePivotVersion pivot;

	/** {@link IDatastoreVersion Datastore} version when the continuous query was updated. */
	protected final IDatastoreVersion datastore;

	/** {@link IEventProcessorUpdate Update} identifier. */
	protected final long eventId;

	/**
	 * Constructor
	 *
	 * @param pivot {@link IActivePivot ActivePivot} version when the continuous query was updated
	 * @param datastore {@link IDatastore} version corresponding to the datastore events processed to build the {@code pivot} version
	 * @param continuousQuery {@link IContinuousQuery} updated.
	 * @param event Event which triggered the update.
	 * @param eventId {@link IEventProcessorUpdate Update} identifier.
	 * @param added Added aggregation results
	 * @param removed Removed aggregation results
	 */
	public VersionedContinuousQueryUpdate(IActivePivotVersion pivot, IDatastoreVersion datastore, IContinuousQuery<R, ?> continuousQuery, Object event, long eventId,  R added, R removed) {
		// The added and removed results go to the superclass unchanged. The versions and event id
		// are kept only here.
		super(continuousQuery, event, added, removed);
		this.pivot = pivot;
		this.datastore = datastore;
		// The event id identifies the update that produced this change and is returned by
		// getEventId.
		this.eventId = eventId;
	}

	@Override
	public IActivePivotVersion getVersion() {
		return this.pivot;
	}

	public IDatastoreVersion getDatastoreVersion() {
		return this.datastore;
	}

	@Override
	public long getEventId() {
		return this.eventId;
	}

	@Override
	public String toString() {
		// The datastore version and the triggering event are left out of this text.
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(" [pivot=");
		b.append(this.pivot);
		b.append(", eventId=");
		b.append(this.eventId);
		b.append(", added=");
		b.append(this.added);
		b.append(", removed=");
		b.append(this.removed);
		b.append("]");
		return b.toString();
	}
}
