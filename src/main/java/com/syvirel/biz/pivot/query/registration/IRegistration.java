package com.syvirel.biz.pivot.query.registration;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.query.IContinuouslyQueryable;

/**
 * Interface of the registration object for continuous queries.
 * <p>
 * This object has to handle its own allocations/de-allocations.
 * 
 * 
 */
public interface IRegistration {

	/**
	 * Initialize the registration.
	 * <p>
	 * This should allocate all needed local objects before the registration.
	 * 
	 * @param activeViewer the active viewer to use
	 * @throws QuartetException exception on initialization
	 */
	public void init(IActivePivotVersion activeViewer)
			throws QuartetException;
	
	/**
	 * @return the epoch of the registration (once init has been called)
	 */
	public IEpoch getEpoch();
	
	/**
	 * Called if init too slow and cancelled.
	 * @return <code>true</code> or <code>false</code> if registration forbidden
	 */
	public boolean onTooSlowInit();
	
	/**
	 * Called on received stop of the registration momentum.
	 */
	public void onStop();
	
	/**
	 * Register the query in the {@link IActivePivotContext}.
	 * <p>
	 * For datastore the query should be expanded before, localized using the
	 * parent context, and promoted to aggregate provider only.
	 * 
	 * @param query the query to register
	 * @param context a context that was created atomically with the pivot
	 * @throws QuartetException if the query is not valid in this context
	 */
	public void register(IContinuouslyQueryable query, IActivePivotContext context) throws QuartetException;
	
	/**
	 * Complete the registration.
	 * <br>Call {@link IActivePivot#promoteQueryProcessor(long)} if necessary.
	 * 
	 * @param activeViewer the active viewer to use
	 * @return <code>false</code> if registration needs rollback
	 */
	public boolean validate(IActivePivotVersion activeViewer);
	
	/**
	 * Unwind the registration.
	 * 
	 * @return <code>false</code> if unwind can happen
	 * @throws QuartetException exception on de-allocation
	 */
	public boolean unwind() throws QuartetException;
}
