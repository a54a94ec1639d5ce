package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Represents a runtime exception thrown when an underlying measure is
 * not registered in an active pivot's provider.
 */
public class UnknownUnderlyingMeasureRuntimeException extends QuartetRuntimeException {

	/** The <code>serialVersionUID</code> */
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked counterpart of the initialization-time exception. This field stays null unless the
	 * two-argument constructor is used.
	 */
	protected String measureName;
	
	public UnknownUnderlyingMeasureRuntimeException(){
		super();
	}
	
	/**
	 * The name goes into a field, not the message, so callers can report which measure was
	 * unregistered.
	 */
	public UnknownUnderlyingMeasureRuntimeException(String missingMeasureName,String message){
		super(message);
		measureName = missingMeasureName;
	}
	
	/**
	 * Returns null when the exception was created with no arguments.
	 */
	public String getMissingMeasureName(){
		return measureName;
	}
}
