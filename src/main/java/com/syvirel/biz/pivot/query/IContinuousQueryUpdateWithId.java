package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * Extends an {@link IContinuousQueryUpdate} with a unique {@link #getEventId() id}.
 *
 * <p>
 * The notion of ids is useful with time-limited queries when the integrity of its result needs to be guaranteed.
 *
 * @param <R>  the type of data in the result.
 */
public interface IContinuousQueryUpdateWithId<R> extends IContinuousQueryUpdate<R> {

	/**
	 * Returns the unique id of this update. Positive values are expected. Return a negative value to ignore the id.
	 * @return the unique id of this update.
	 */
	public long getEventId();

}
