package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.QuartetType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Default implementation of {@link IDrillthroughRow}: the values of a row of a drillthrough result
 * and its position in the result.
 */
@QuartetType(intf = IDrillthroughRow.class, description = "Default drillthrough row implementation")
public class DrillthroughRow implements IDrillthroughRow, Serializable {
	private static final long serialVersionUID = -3577050931112658049L;

	/** The position of a row that has none. */
	public static final int NO_ORDINAL = -1;

	/** The values. */
	protected final Object[] content;

	/** The position of the row in the result. */
	protected final int ordinal;

	/**
	 * Builds a row without position.
	 *
	 * @param content the values
	 */
	public DrillthroughRow(Object[] content) {
		this(content, NO_ORDINAL);
	}

	/**
	 * Builds a row.
	 *
	 * @param content the values
	 * @param ordinal the position of the row in the result
	 */
	public DrillthroughRow(Object[] content, int ordinal) {
		// The array is kept and returned by reference, so changing its elements later changes
		// equals and hashCode.
		this.content = content;
		this.ordinal = ordinal;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public Object[] getContent() {
		return content;
	}

	@Override
	public int hashCode() {
		// For example, an empty content array at NO_ORDINAL hashes to 31 * 1 + (-1) = 30, since
		// Arrays.hashCode of an empty array is 1.
		return 31 * Arrays.hashCode(content) + ordinal;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final DrillthroughRow other = (DrillthroughRow) obj;
		// Rows with the same values at different ordinals are not equal.
		return ordinal == other.ordinal && Arrays.equals(content, other.content);
	}

	@Override
	public String toString() {
		return "DrillthroughRow [ordinal=" + ordinal + ", content=" + Arrays.toString(content) + "]";
	}
}
