package com.syvirel.biz.pivot.source;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Mapping between a sequence of {@link IField}s and
 * {@link IStoreSchemaListener}s.
 * <p>
 * An {@link IActivePivotSchemaSourceMapping} is a {@link ISourceContainer}
 * <Object> with an index of fact entities: the
 * {@link #getFactSource() fact source}.
 * <p>
 * Each listener (e.g. partition) indicates the index number of the entity of
 * the source it needs to listen. Thus, each listening source can have several
 * listeners and each listener is associated to a unique registration.
 * <p>
 * Access to value accessors is optimized and can be performed either by index
 * or by name. Accessor names have to be unique within a source. However a name
 * can be reused in different sources, but the type of the value related to this
 * name should be the same for each occurrence.
 * 
 * 
 */
public interface IActivePivotSchemaSourceMapping<S>
		extends
			ISourceContainer<S> {
	/**
	 * @return the index of the source listened for partitions, -1 when no
	 *         partition.
	 */
	public int getFactSourceIndex();

	/**
	 * Returns the entity (fact) listened as partitions (measures). Can be
	 * <code>null</code>.
	 * 
	 * @return the entity (fact) listened. Can be <code>null</code>.
	 */
	public S getFactSource();
	
	/**
	 * Returns the source index of the source related to the given hierarchy.
	 * 
	 * @param hierarchy Name of the hierarchy.
	 * @param level level of the dimension in the hierarchy.
	 * @return the index of the source in the mapping of this item.
	 */
	public int getHierarchySourceIndex(String hierarchy,int level);
	
	/**
	 * @see com.syvirel.biz.pivot.source.ISourceContainer#getCondition(int)
	 */
	@Override
	public ICondition getCondition(int sourceIndex);
	
	/**
	 * Same as {@link ISourceContainer#getCondition(int)}, but the index given in parameter is the column name.
	 * 
	 * @param column the column name of the schema.
	 * @return The condition
	 */
	public ICondition getCondition(String column);
}
