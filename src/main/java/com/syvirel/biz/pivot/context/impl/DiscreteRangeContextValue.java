package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueDiscreteRange;

/**
 * Default implementation of {@link IContextValueDiscreteRange}: a value chosen in a range.
 */
public class DiscreteRangeContextValue extends AContextValue implements IContextValueDiscreteRange {
	private static final long serialVersionUID = 3052409125339108843L;

	/** The value. */
	protected final double value;

	/**
	 * Builds a value.
	 *
	 * @param value the value
	 */
	public DiscreteRangeContextValue(double value) {
		this.value = value;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IContextValueDiscreteRange.class;
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Unlike ==, Double.compare makes NaN equal to NaN and 0.0 differ from -0.0.
		// Double.hashCode agrees on both cases, so equal values always hash alike.
		return Double.compare(value, ((DiscreteRangeContextValue) obj).value) == 0;
	}

	@Override
	public String toString() {
		return "DiscreteRangeContextValue [value=" + value + "]";
	}
}
