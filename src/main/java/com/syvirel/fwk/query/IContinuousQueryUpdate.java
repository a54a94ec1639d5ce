package com.syvirel.fwk.query;

/**
 * A change of the result of a continuous query.
 *
 * @param <ResultType> the type of the result
 */
public interface IContinuousQueryUpdate<ResultType> {

	/** @return the continuous query whose result changed */
	IContinuousQuery<ResultType, ?> getContinuousQuery();

	/** @return the event that caused the change */
	Object getEvent();

	/** @return what was added to the result */
	ResultType getAdded();

	/** @return what was removed from the result */
	ResultType getRemoved();

}
