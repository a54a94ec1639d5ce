package com.selsaren.pivot.content.impl;

import com.selsaren.pivot.content.IActivePivotContentService.IDescriptionWithPermissions;

/**
 * An element of the content service with its owner and reader.
 *
 * @param <D> the type of the element
 */
public class DescriptionWithPermissions<D> implements IDescriptionWithPermissions<D> {

	/** The element */
	protected final D description;

	/** The role that owns the element */
	protected final String owner;

	/** The role that may read the element */
	protected final String reader;

	/**
	 * @param description the element
	 * @param owner the role that owns the element
	 * @param reader the role that may read the element
	 */
	public DescriptionWithPermissions(D description, String owner, String reader) {
		// Values are kept as given, and any of them may be null.
		this.description = description;
		this.owner = owner;
		this.reader = reader;
	}

	@Override
	public D getDescription() {
		return description;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getReader() {
		return reader;
	}

	@Override
	public String toString() {
		// Each part is printed through string concatenation, so a null description or role shows
		// as "null".
		return description + " (owner=" + owner + ", reader=" + reader + ")";
	}
}
