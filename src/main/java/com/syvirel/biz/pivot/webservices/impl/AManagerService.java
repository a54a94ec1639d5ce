package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.fwk.services.ServiceException;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Common part of services dealing with the manager
 * </p>
 * 
 *
 */
public abstract class AManagerService {

	/**
	 * The manager : the service registry.
	 */
	protected IActivePivotManager manager;
	
	/**
	 * Changes the manager.
	 * 
	 * @param manager
	 */
	public void setManager(IActivePivotManager manager) {
		// Every lookup in this class and its subclasses reads this field, and each one throws if
		// it is still null.
		this.manager = manager;
	}
	
	/**
	 * Retrieves the list of IDs of the ActivePivot instances of this manager.
	 * 
	 * @return The list of IDs.
	 */
	public List<String> retrievePivotIds() throws ServiceException{
	    if (manager == null) {
	        throw new InternalServiceException("No manager defined.");
	    }
	    // The IDs are copied into a new list, so the caller may modify the result without touching
	    // the manager's map.
	    return new ArrayList<String>( manager.getActivePivots().keySet());
	}
	
	/**
	 * Checks the input ID without making any other synchronisation work.
	 * 
	 * @param pivotId
	 * The pivot ID
	 * 
	 * @return The {@link IMultiVersionActivePivot}.
	 * 
	 * @throws ServiceException
	 * Exception thrown when no manager is set or the ID does not match any ActivePivot instance
	 */
	 @SuppressWarnings("unchecked")
	protected IMultiVersionActivePivot checkAndRetrievePivot(String pivotId)
			throws ServiceException {
		// With no manager set, the caller gets an InternalServiceException rather than a
		// NullPointerException.
		if (manager == null) {
			throw new InternalServiceException(
					"The ActivePivot's manager instance is not settled.");
		}
		// An unknown ID yields null from the map and is reported below as NotFoundException. The
		// cast assumes every registered pivot is multi-version.
		IMultiVersionActivePivot pivot = (IMultiVersionActivePivot) manager.getActivePivots().get(pivotId);
		if (pivot == null) {
			throw new NotFoundException("The ActivePivot instance " + pivotId
					+ " cannot be found.");
		}
		return pivot;
	}
	 
	 /**
	  * Retrieves the schema of the active pivots.
	  * 
	  * @param schemaId
	  * 		The schema ID.
	  * @return
	  * 		The schema instance of the active pivots.
	  */
	 protected IActivePivotSchema checkAndRetrieveSchema(String schemaId) throws ServiceException{
		 if (manager == null) {
				throw new InternalServiceException(
						"The ActivePivot's manager instance is not settled.");
			}
			// This follows the same contract as checkAndRetrievePivot: an unknown schema ID
			// becomes a NotFoundException.
			IActivePivotSchema schema = (IActivePivotSchema) manager.getSchemas().get(schemaId);
			if (schema == null) {
				throw new NotFoundException("The Schema instance " + schemaId
						+ " cannot be found.");
			}
			return schema;
	 }
}
