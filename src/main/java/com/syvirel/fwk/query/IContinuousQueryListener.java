package com.syvirel.fwk.query;

/**
 * Listens to a continuous query.
 *
 * @param <ResultType> the type of the result
 * @param <UpdateType> the type of the updates
 */
public interface IContinuousQueryListener<ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>> {

	/**
	 * Called when the listener is registered on a continuous query.
	 *
	 * @param continuousQuery the continuous query
	 */
	void registration(IContinuousQuery<? extends ResultType, ? extends UpdateType> continuousQuery);

	/**
	 * Called when the result of the continuous query changed.
	 *
	 * @param update the update
	 */
	void viewUpdated(UpdateType update);

	/**
	 * Called when what the continuous query runs on was reset (for example rebuilt). Nothing by
	 * default.
	 *
	 * @param queryable what the continuous query runs on
	 * @param schemaChanged true if its structure changed
	 * @param continuousQuery the continuous query
	 */
	default void reset(IContinuouslyQueryable queryable, boolean schemaChanged,
			IContinuousQuery<? extends ResultType, ? extends UpdateType> continuousQuery) {
	}

	/**
	 * Called when the listener is removed from a continuous query.
	 *
	 * @param continuousQuery the continuous query
	 */
	void deregistration(IContinuousQuery<? extends ResultType, ? extends UpdateType> continuousQuery);

}
