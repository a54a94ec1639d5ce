package com.syvirel.biz.pivot.distribution;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;
import java.util.Map;

/**
 * Maps locations between a global cube and a local one lacking some hierarchies. Translating from
 * global drops positions; translating back may yield several locations, at most one per slice.
 */
public interface ILocationTranslator {

	/**
	 * Translates the given global location into a local location by removing all
	 * missing hierarchies.
	 * 
	 * @param globalLocation The global location
	 * @return The local location
	 */
	ILocation translatefromGlobal(ILocation globalLocation);

	/**
	 * Translates the given local location into one or more global locations by restoring
	 * all missing hierarchies.
	 * 
	 * @param localLocation The local location
	 * @param missingHierarchies A location composed only of the missing hierarchies to restore, its
	 *                           positions must be {@link ILocationTranslator#getMissingHierarchiesMember()},
	 *                           any other position type will make this translation fails
	 * @return Collection containing up to one translated location per slice
	 */
	Collection<ILocation> translateFromLocal(ILocation localLocation, ILocation missingHierarchies);

	/**
	 * @return The member which represents a missing hierarchy (used to form the missing hierarchies query)
	 */
	Map<Integer, Object> getMissingHierarchiesMember();

}
