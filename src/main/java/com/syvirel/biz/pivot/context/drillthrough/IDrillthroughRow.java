package com.syvirel.biz.pivot.context.drillthrough;

/**
 * Interface for drillthrough data rows.
 * 
 */
public interface IDrillthroughRow {
	
  /** Warning returned when a column is not available. */
  String NON_AVAILABLE_VALUE = "N/A";

  /** Warning returned when a column has returned an error. */
  String ERROR = "ERROR";

	/**
	 * @return the ordinal of this result row
	 */
	int getOrdinal();
	
	/**
	 * @return the DrillthroughRow values
	 */
	Object[] getContent();
}
