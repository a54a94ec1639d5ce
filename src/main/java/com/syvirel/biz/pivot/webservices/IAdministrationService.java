package com.syvirel.biz.pivot.webservices;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.impl.jaxb.ActivePivotDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.ActivePivotSchemaDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.ManagerDescriptionAdapter;
import com.syvirel.fwk.IAgent.State;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Web service reading the manager, its schemas and its cubes: their descriptions, ids and
 * states.
 */
@WebService(name = "AdministrationService", targetNamespace = "http://www.syvirel.com")
public interface IAdministrationService {

	/** @return the version of the server */
	@WebMethod
	@WebResult(name = "version")
	String getActivePivotVersion();

	/** @return the description of the manager */
	@WebMethod
	@WebResult(name = "managerDescription")
	@XmlJavaTypeAdapter(ManagerDescriptionAdapter.class)
	IActivePivotManagerDescription retrieveManagerDescription() throws AdministrationServiceException;

	/** @return the state of the manager */
	@WebMethod
	@WebResult(name = "state")
	State retrieveManagerState() throws AdministrationServiceException;

	/** @return the name of the manager */
	@WebMethod
	@WebResult(name = "name")
	String retrieveManagerName() throws AdministrationServiceException;

	/** @return the ids of the schemas */
	@WebMethod
	@WebResult(name = "schemaId")
	List<String> retrieveSchemaIds() throws AdministrationServiceException;

	/**
	 * @param schemaId the id of a schema
	 * @return the description of the schema
	 */
	@WebMethod
	@WebResult(name = "schemaDescription")
	@XmlJavaTypeAdapter(ActivePivotSchemaDescriptionAdapter.class)
	IActivePivotSchemaDescription retrieveSchemaDescription(@WebParam(name = "schemaId") String schemaId) throws AdministrationServiceException;

	/**
	 * @param schemaId the id of a schema
	 * @return the state of the schema
	 */
	@WebMethod
	@WebResult(name = "state")
	State retrieveSchemaState(@WebParam(name = "schemaId") String schemaId) throws AdministrationServiceException;

	/**
	 * @param pivotId the id of a cube
	 * @return the description of the cube
	 */
	@WebMethod
	@WebResult(name = "pivotDescription")
	@XmlJavaTypeAdapter(ActivePivotDescriptionAdapter.class)
	IActivePivotDescription retrieveActivePivotDescription(@WebParam(name = "pivotId") String pivotId) throws AdministrationServiceException;

	/**
	 * @param pivotId the id of a cube
	 * @return the state of the cube
	 */
	@WebMethod
	@WebResult(name = "state")
	State retrieveActivePivotState(@WebParam(name = "pivotId") String pivotId) throws AdministrationServiceException;

	/** @return the ids of the cubes */
	@WebMethod
	@WebResult(name = "pivotId")
	List<String> retrievePivotIds();
}
