package com.syvirel.biz.pivot.source;

import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.filtering.ICondition;

import java.util.Map;

/**
 * Container of ordered entity sources such as {@link List}, {@link Table},
 * {@link Topic}, etc.
 * <p>
 * Each entity source container holds its own set of condition and accessor.
 * <p>
 * Implementations should be accepted as JMX beans.
 * 
 * @param <S> the type of entity source
 */
public interface ISourceContainer<S> {
	/**
	 * Returns the number of {@link Table}/{@link IStore}.
	 * 
	 * @return the number of {@link Table}/{@link IStore}
	 */ 
	public int getSourceCount();

	/**
	 * Returns the entity source at the specified position in this mapping.
	 * 
	 * @param sourceIndex Number of the source.
	 * @return the entity source at the specified position in this mapping
	 */
	public S getSource(int sourceIndex);

	/**
	 * Returns the condition for one of the {@link Table}/{@link IStore} to
	 * filter a message.
	 * 
	 * @param sourceIndex Number of the source.
	 * 
	 * @return The condition
	 */
	public ICondition getCondition(int sourceIndex);

	/**
	 * Returns the accessors used to access data for one of the
	 * {@link Table}/{@link IStore}.
	 * <p>
	 * The return map is an immutable map, any attempt to modify the map directly or
	 * by means of one of the entry of the set or the collection-view of the map, will lead to
	 * an {@link UnsupportedOperationException}.
	 * 
	 * @param sourceIndex Number of the source.
	 * @return The accessors.
	 */
	public Map<String, IField> getAccessors(int sourceIndex);
}
