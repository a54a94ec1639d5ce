package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.List;

/**
 * Procedure used to specify the level being expanded by the {@link ICellSetExpander cell set expander} when
 * it expands locations to show parent/child relationships.<br>
 * <br>
 * Expansion happens in the location dimension;
 * the context values associated to the remaining coordinates are not affected.
 *
 */
public interface ILocationExpansionProcedure {

	/**
	 * In which levels the original location has to be expanded.
	 *
	 * @return The list of expanded {@link ILevelInfo levels}.
	 */
	List<ILevelInfo> getExpansionLevels();

	/**
	 * Creates a {@link IExpansionIterator expansion iterator}
	 * for the given location.
	 *
	 * @param location The location to create an expansion iterator for.
	 *
	 * @return An expansion iterator for the given location.
	 */
	IExpansionIterator createIterator(ILocation location);

	/**
	 * Iterator to expand a location along the levels defined in the {@link ILocationExpansionProcedure}.
	 *
	 */
	public interface IExpansionIterator {

		/**
		 * @param builder the builder reset with the original location to be expanded.
		 */
		void reset(IPointLocationBuilder builder);

		/**
		 * Sets the location builder with the next expanded location.
		 *
		 * @param builder the builder reset with the original location to be expanded.
		 */
		void setNext(IPointLocationBuilder builder);

		/**
		 * Returns true if this iterator has more elements.
		 *
		 * @return true if the iterator has more elements.
		 */
		boolean hasNext();
	}
}
