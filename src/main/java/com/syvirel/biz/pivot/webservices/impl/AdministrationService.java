package com.syvirel.biz.pivot.webservices.impl;

import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.webservices.AdministrationServiceException;
import com.syvirel.biz.pivot.webservices.IAdministrationService;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IAgent.State;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

@WebService(name = "AdministrationService", targetNamespace = "http://www.syvirel.com", 
		endpointInterface = "com.syvirel.biz.pivot.webservices.IAdministrationService", 
		serviceName = "AdministrationService")
public class AdministrationService extends AManagerService implements IAdministrationService {
	
	
	/**
	 * Returns the ActivePivot version
	 * 
	 * @return The ActivePivot version
	 */
	@Override
	public String getActivePivotVersion() {
	    if (manager == null) {
	        // Unlike AManagerService, a missing manager is reported here as
	        // AdministrationServiceException.
	        throw new AdministrationServiceException("No manager defined.");
	    }
	    return manager.getActivePivotVersion();
	}
	
	/**
	 * Retrieves the description of the manager
	 * @return
	 * 		The manager description
	 * @throws AdministrationServiceException
	 */
	public IActivePivotManagerDescription retrieveManagerDescription() throws AdministrationServiceException {
	    if (manager == null) {
	        throw new AdministrationServiceException("No manager defined.");
	    }
		return manager.getDescription();
	}
	
	/**
	 * Retrieves the state of the manager.
	 * @return
	 * 		The manager's state
	 */
	public State retrieveManagerState() throws AdministrationServiceException {
	    if (manager == null) {
	        throw new AdministrationServiceException("No manager defined.");
	    }
		return manager.getStatus();
	}
	
	/**
	 * Return the manager's name
	 * 
	 * @return
	 * 		The manager's name
	 */
	public String retrieveManagerName() throws AdministrationServiceException {
	    if (manager == null) {
	        throw new AdministrationServiceException("No manager defined.");
	    }
		// The name comes from the description, so it requires getDescription to return a non-null
		// value.
		return manager.getDescription().getName();
	}
	
	
	/**
	 * Retrieves the list of schema ids of the manager.
	 * @return
	 * 		The list of schema ids.
	 */
	public List<String> retrieveSchemaIds() throws AdministrationServiceException {
	    if (manager == null) {
            throw new AdministrationServiceException("No manager defined.");
        }
	    // The schema IDs are returned as a copy that the caller can modify freely.
	    return new ArrayList<String>( manager.getSchemas().keySet());
	}
	
	/**
	 * Retrieves the description of the specified schema.
	 * @param schemaId
	 * 		Id of the schema to describe.
	 * @return
	 *      The Schema description.
	 */
	public IActivePivotSchemaDescription retrieveSchemaDescription(String schemaId) throws AdministrationServiceException {
		IActivePivotSchema schema = checkAndRetrieveSchema(schemaId);
		return schema.getDescription();
	}
	
	
	/**
	 * Retrieves the status of a schema.
	 * @param schemaId
	 * 		The id of the schema.
	 * @return
	 * 		The schema state.
	 */
	public State retrieveSchemaState(String schemaId) throws AdministrationServiceException {
		IActivePivotSchema schema = checkAndRetrieveSchema(schemaId);
		return schema.getStatus();
	}
	
	/**
	 * Retrieves the description of an ActivePivot. 
	 * @param pivotId
	 * 		The id of the ActivePivot to describe.
	 * @return
	 * 		The ActivePivot's description
	 */
	public IActivePivotDescription retrieveActivePivotDescription(String pivotId) throws AdministrationServiceException {
		IMultiVersionActivePivot activePivot = checkAndRetrievePivot(pivotId);
		return activePivot.getDescription();
	}
	
	/**
	 * Retrieves the status of an ActivePivot.
	 * @param pivotId
	 * 		The identifier of the ActivePivot.
	 * @return
	 * 		The ActivePivot's status.
	 */
	public State retrieveActivePivotState(String pivotId) throws AdministrationServiceException {
		IMultiVersionActivePivot activePivot = checkAndRetrievePivot(pivotId);
		return activePivot.getStatus();
	}
	
	
	/**
     * Changes the state of the specified agent. Throws an {@link AgentException} if the changes cannot be reached.
     * 
     * @param agent 
     * 			The specified agent.
     * @param state 
     * 			The target state.
     * 
     * @throws AgentException
     * 			If the target state cannot be reached
     */
    protected void changeState(IAgent agent, State state) throws AgentException {
    	
        // A PAUSED agent is resumed instead of restarted, so a pause can be undone without a full
        // start.
        if (state == State.STARTED) {
            if (agent.getStatus() == State.PAUSED) {
                agent.resume();
            } else {
                agent.start();
            }
        } else if (state == State.PAUSED) {
            agent.pause();
        } else if (state == State.INIT) {
            // Init is called with a null argument, so the agent must accept null here.
            agent.init(null);
        } else if (state == State.NONE) {
            // NONE cannot be requested as a target state. Any state not handled in this chain is
            // silently ignored.
            throw new AgentException("Illegate state NONE");
        } else if (state == State.STOPPED) {
            agent.stop();
        }
    }
}
