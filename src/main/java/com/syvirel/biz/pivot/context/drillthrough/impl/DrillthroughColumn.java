package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation for the interface {@link IDrillthroughColumn}<br>
 * Drillthrough column identified by the corresponding field name.
 */
public class DrillthroughColumn implements IDrillthroughColumn {
	private static final long serialVersionUID = 2502684198838345666L;

	/** Field name. */
	protected final String name;

	/** Field index within a tuple entry (used to optimise calculation without needing to get the columns by their names) */
	protected final int index;

	/**
	 * Constructor.
	 *
	 * @param name the name of the field identifying this column.
	 * @param index of the column
	 */
	public DrillthroughColumn(String name, int index) {
		this.name = name;
		this.index = index;
	}

	@Override
	public Object compute(Object[] tuple) {
		// index must lie within the tuple; no bounds check is done here.
		return tuple[index];
	}

	@Override
	public String getColumnName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public Collection<String> getUnderlyingFields() {
		// A single-element, unmodifiable collection holding the field name.
		return Collections.singleton(name);
	}

	@Override
	public INFO getInfo() {
		return IDrillthroughColumn.INFO.FIELD;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality rely on index alone, so two columns with the same index but different
		// names are equal.
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DrillthroughColumn other = (DrillthroughColumn) obj;
		if (index != other.index)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
				": [name=" + name +
				", index=" + index +
				"]";
	}
}
