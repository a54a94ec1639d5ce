package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;

/**
 * Default implementation of {@link IDrillthroughHeader}: the header of a column of a drillthrough
 * result, its caption, its visibility, the name of the type of its values and, on the server side,
 * the column that computes it.
 */
public class DrillthroughHeader implements IDrillthroughHeader {
	private static final long serialVersionUID = -6683546271000758390L;

	/** The name of the header. */
	protected final String name;

	/** The caption of the header. */
	protected final String caption;

	/** Whether the column is visible. */
	protected final boolean visible;

	/** The name of the type of the values. */
	protected final String type;

	/** The column, null for a header received from a client. */
	protected final IDrillthroughColumn column;

	/**
	 * Builds a header without column.
	 *
	 * @param name the name of the header
	 * @param caption its caption
	 * @param visible whether the column is visible
	 * @param type the name of the type of the values
	 */
	public DrillthroughHeader(String name, String caption, boolean visible, String type) {
		this(name, caption, visible, type, null);
	}

	/**
	 * Builds a header.
	 *
	 * @param name the name of the header
	 * @param caption its caption
	 * @param visible whether the column is visible
	 * @param type the name of the type of the values
	 * @param column the column that computes the values
	 */
	public DrillthroughHeader(String name, String caption, boolean visible, String type, IDrillthroughColumn column) {
		this.name = name;
		this.caption = caption;
		this.visible = visible;
		this.type = type;
		// column may be null, and it is the only field that equals and hashCode ignore.
		this.column = column;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDrillthroughColumn getColumn() {
		return column;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// column is left out of the hash, matching equals. A header received from a client, whose
		// column is null, therefore equals the server header with the same name, caption,
		// visibility and type.
		return java.util.Objects.hash(name, caption, visible, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes must match exactly, so a subclass instance never equals a
		// DrillthroughHeader, even with the same fields.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DrillthroughHeader other = (DrillthroughHeader) obj;
		return visible == other.visible && java.util.Objects.equals(name, other.name)
				&& java.util.Objects.equals(caption, other.caption) && java.util.Objects.equals(type, other.type);
	}

	@Override
	public String toString() {
		return "DrillthroughHeader [name=" + name + ", caption=" + caption + ", visible=" + visible + ", type=" + type + "]";
	}
}
