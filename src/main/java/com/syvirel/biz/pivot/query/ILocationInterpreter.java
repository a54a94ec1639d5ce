package com.syvirel.biz.pivot.query;

import com.selsaren.condition.ICondition;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;

/**
 * Reproduces the behavior of
 * <code>com.syvirel.biz.pivot.query.ILocationInterpreter</code>. This source
 * may not be agnostic but must at least provide same behaviour from a given non
 * agnostic source.
 * <p>
 * Used when the locations come from unsafe sources. This interpreter must be
 * able to tell if the given location refines a carefully known one and can be
 * replaced by it.
 * 
 *
 */
public interface ILocationInterpreter {

	/**
	 * Builds the {@link ICondition} from the location.
	 *
	 * @param pivot
	 * @param location
	 * @param measures
	 * @return the condition equivalent to the location and the measures.
	 */
	public ICondition buildCondition( IActivePivot pivot, Collection<ILocation> location, Collection<String> measures);

}
