package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IUnresolvedImport;

/**
 * Base implementation of an unresolved resource.
 */
public abstract class AUnresolvedImport implements IUnresolvedImport {

	/**
	 * Fixed at construction and returned unchanged by getId.
	 */
	protected final String id;

	/** Builds a new unresolved import */
	public AUnresolvedImport(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
