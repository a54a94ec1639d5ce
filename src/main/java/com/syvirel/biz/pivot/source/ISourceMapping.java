package com.syvirel.biz.pivot.source;

import java.util.List;

/**
 * Mapping between a sequence of {@link IField}s and {@link IStoreSchemaListener}s.
 * <p>
 * An {@link ISourceMapping} is a {@link ISourceContainer}<Object>
 * <p>
 * Each listener (e.g. partition) indicates the index number of the entity of the source it needs to listen. Thus, each listening source
 * can have several listeners and each listener is associated to a unique registration.
 * <p>
 * Access to value accessors is optimized and can be performed either by index or by name. Accessor names have to be unique within a
 * source. However a name can be reused in different sources, but the type of the value related to this name should be the same for each
 * occurrence.
 * 
 * 
 * @param <S> type of the entity source
 * @param <L> type of the entity listener
 * 
 */
public interface ISourceMapping<S, L> extends ISourceContainer<S> {
	/**
	 * Returns the listeners attached to the source referred to by the given index.
	 * 
	 * @param sourceIndex index of the source the listeners registered for
	 * @return the listeners for the source or null when no listeners are attached.
	 */
	public List<L> getListeners(int sourceIndex);

	/**
	 * Finds a source by one of its listeners while relying on the fact that we're mapping unique
	 * identities.
	 * 
	 * @param listener {@link L} with unique identity
	 * @return the source related to the listener or -1 if not found
	 * */
	public int getSourceIndex(L listener);
}
