package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * A generic interface that allows to register unresolved elements from an
 * {@link IImportRegistry}.
 */
public interface IUnresolvedImport {

	/**
	 * 
	 * @return the id
	 */
	public String getId();

	/**
	 * Resolves this element with the provided imported value.
	 * 
	 * @param value
	 *            Value
	 * @throws QuartetRuntimeException
	 *             when the provided value is not acceptable by this unresolved
	 *             import.
	 */
	public void resolve(Object value) throws QuartetRuntimeException;
}
