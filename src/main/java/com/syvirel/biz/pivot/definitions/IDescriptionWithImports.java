package com.syvirel.biz.pivot.definitions;

import java.util.Collection;
import java.util.List;

/**
 * Definition that can be set, partly or totally, in a JSON or XML file that will be imported and parsed by a builder to
 * append the current description before returning it. This interface enables the user to know which importation(s) were
 * made, if any and if the importation succeeds.
 * 
 * 
 * @param <T> the main element type of this definition
 */
public interface IDescriptionWithImports<T> extends IDescription {
	/**
	 * @return null if the definition is not used or list of {@link T} elements that can be used in an import
	 */
	List<T> getValues();

	/**
	 * @param values to add
	 */
	void addValues(Collection<? extends T> values);

	/**
	 * @param unresolvedImport to add
	 */
	void addUnresolvedImport(IUnresolvedImport unresolvedImport);
}
