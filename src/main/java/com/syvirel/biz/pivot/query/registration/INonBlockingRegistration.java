package com.syvirel.biz.pivot.query.registration;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.fwk.QuartetException;

/**
 * Extension of {@link IRegistration} that allows sending the registration
 * query in non-blocking mode to all the datastore nodes.
 * <p/>
 * The workflow of the registration have to be the following:
 * <ol>
 * <li>initialize the registration from a {@link IActivePivotVersion}</li>
 * <li>register the registration towards the {@link IMultiVersionActivePivot}, using a {@link IActivePivotContext} freshly received from the pivot.</li>
 * <li>Now, waits until dependencies are resolved : {@link #validateDependencies(IMultiVersionActivePivot)}</li>
 * <li>Then sub-queries have to be registered in synchronous mode, coordinated from the parent query, on all nodes</li>
 * <li>Finally, call {@link #completeRegistration(IActivePivotVersion)} to complete the registration and announce it : {@link IMultiVersionActivePivot#promoteQueryProcessor(long, boolean)}</li>
 * </ol>
 * 
 * 
 */
public interface INonBlockingRegistration {

	/**
	 * Initialize the registration.
	 * <p/>
	 * This should allocate all needed local objects before the registration.
	 * 
	 * @param activeViewer the active viewer to use
	 * @throws QuartetException exception on initialization
	 */
	public void init(IActivePivotVersion activeViewer) throws QuartetException;
	
	/**
	 * Called on received stop of the registration momentum.
	 */
	public void onStop();
	
	/**
	 * Register the query in the {@link IActivePivotContext}.
	 * <p/>
	 * For datastore the query should be expanded before, localized using the
	 * parent context, and promoted to aggregate provider only.
	 * 
	 * @param pivot the pivot where the registration happen
	 * @param context a context that was created atomically with the pivot
	 * @throws QuartetException if the query is not valid in this context
	 */
	public void register(IMultiVersionActivePivot pivot, IActivePivotContext context) throws QuartetException;
	
	/**
	 * Waits until the dependencies of the registration are resolved.
	 * 
	 * @param multiVersionPivot the concerned multiversion pivot
	 * @return the active pivot version once the dependencies are resolved
	 */
	public IActivePivotVersion validateDependencies(IMultiVersionActivePivot multiVersionPivot) throws QuartetException;
	
	/**
	 * Complete the registration.<br>
	 * Call {@link IActivePivot#promoteQueryProcessor(long)} if necessary.
	 * 
	 * @param activeViewer the active viewer to use
	 * @return <code>true</code> if the registration can be completed or <code>false</code> in case of error.
	 * @throws QuartetException if the query is not valid in this context
	 */
	public boolean completeRegistration(IActivePivotVersion activeViewer) throws QuartetException;
	
	/**
	 * Cancel the registration.
	 */
	public void cancel();
	
	/**
	 * Called on async exception while doing the registration in order to fail the registration.
	 * 
	 * @param epoch
	 * @param exception
	 */
	public void onAsyncException(IEpoch epoch, Exception exception);
}
