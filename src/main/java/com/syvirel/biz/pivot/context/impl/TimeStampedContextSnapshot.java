package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Map;

/**
 * {@link ContextSnapshot} holding a time stamp.<br>
 *
 */
public class TimeStampedContextSnapshot extends ContextSnapshot {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** The time stamp associated with the context snapshot*/
	protected long timeStamp;
	
	/** 
	 * All args constructor
	 * 
	 *  @param valuesMap Map containing the context configurations
	 *  @param timeStamp The time stamp associated with this snapshot
	 */
	public TimeStampedContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> valuesMap, long timeStamp) {
		super(valuesMap);
		// The value is stored as given. Nothing here fixes its unit or clock.
		this.timeStamp = timeStamp;
	}
	
	/** No args constructor*/
	public TimeStampedContextSnapshot() {
		// timeStamp stays 0 until setTimeStamp is called.
		super();
	}

	/**
	 * @return The time stamp associated with this snapshot
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the time stamp to set
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}


}
