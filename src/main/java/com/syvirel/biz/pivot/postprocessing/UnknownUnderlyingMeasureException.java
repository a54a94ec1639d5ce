package com.syvirel.biz.pivot.postprocessing;

/**
 * Represents the exception thrown when an underlying measure does
 * not exist.
 */
public class UnknownUnderlyingMeasureException extends PostProcessorInitializationException {

	/** The <code>serialVersionUID</code> */
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the two-argument constructor; stays null after the no-argument one.
	 */
	protected String measureName;
	
	public UnknownUnderlyingMeasureException(){
		super();
	}
	
	/**
	 * The missing name is stored apart from the message so callers can read it without parsing
	 * text.
	 */
	public UnknownUnderlyingMeasureException(String missingMeasureName,String message){
		super(message);
		measureName = missingMeasureName;
	}
	
	/**
	 * Returns null when built with the no-argument constructor.
	 */
	public String getMissingMeasureName(){
		return measureName;
	}
}
