package com.syvirel.biz.pivot.context;

/**
 * Interface representing a range of progressively incrementing values. When multiple
 * implementations are available, only the most restrictive range will be kept for context propagation.
 *
 *
 */
public interface IContextValueDiscreteRange extends IContextValue {
	
	/**
	 * @return the range value
	 */
	public double getValue();
	
}
