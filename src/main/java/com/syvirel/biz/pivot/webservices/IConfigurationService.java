package com.syvirel.biz.pivot.webservices;

import com.selsaren.pivot.content.IActivePivotContentService;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.dto.PermissionsMapDTO;
import com.syvirel.biz.pivot.impl.jaxb.CalculatedMemberDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.KpiDescriptionAdapter;
import com.syvirel.fwk.security.ISecurityFacade;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Web service changing what users add to the cubes: calculated members, KPIs (each with an owner
 * and a reader) and the locale of the user.
 */
@WebService(name = "ConfigurationService", targetNamespace = "http://www.syvirel.com")
public interface IConfigurationService {

	/**
	 * Sets the content service where the elements are stored. This is configuration, not an
	 * operation of the web service: the service is published without it.
	 *
	 * @param contentService the content service
	 */
	void setContentService(IActivePivotContentService contentService);

	/**
	 * Sets the security facade that tells who calls. This is configuration, not an operation of
	 * the web service: the service is published without it.
	 *
	 * @param securityFacade the security facade
	 */
	void setSecurityFacade(ISecurityFacade securityFacade);

	/**
	 * Executes an MDX CREATE MEMBER or DROP MEMBER statement.
	 *
	 * @param statement the statement
	 * @param owner the owner of a created member
	 * @param reader the reader of a created member
	 */
	@WebMethod
	void executeMdxDefinitionStatement(
			@WebParam(name = "statement") String statement,
			@WebParam(name = "owner") String owner,
			@WebParam(name = "reader") String reader);

	/**
	 * Adds a calculated member to a cube.
	 *
	 * @param pivotId the id of the cube
	 * @param description the member
	 * @param owner the owner
	 * @param reader the reader
	 */
	@WebMethod
	void createCalculatedMember(
			@WebParam(name = "pivotId") String pivotId,
			@WebParam(name = "description") @XmlJavaTypeAdapter(CalculatedMemberDescriptionAdapter.class) ICalculatedMemberDescription description,
			@WebParam(name = "owner") String owner,
			@WebParam(name = "reader") String reader);

	/**
	 * Removes a calculated member from a cube.
	 *
	 * @param pivotId the id of the cube
	 * @param uniqueName the unique name of the member
	 */
	@WebMethod
	void removeCalculatedMember(@WebParam(name = "pivotId") String pivotId, @WebParam(name = "uniqueName") String uniqueName);

	/**
	 * @param pivotId the id of a cube
	 * @return the owner and reader of each calculated member of the cube
	 */
	@WebMethod
	@WebResult(name = "permissions")
	PermissionsMapDTO getCalculatedMembers(@WebParam(name = "pivotId") String pivotId);

	/**
	 * Adds a KPI to a cube.
	 *
	 * @param pivotId the id of the cube
	 * @param description the KPI
	 * @param owner the owner
	 * @param reader the reader
	 */
	@WebMethod
	void createKpi(
			@WebParam(name = "pivotId") String pivotId,
			@WebParam(name = "description") @XmlJavaTypeAdapter(KpiDescriptionAdapter.class) IKpiDescription description,
			@WebParam(name = "owner") String owner,
			@WebParam(name = "reader") String reader);

	/**
	 * @param pivotId the id of a cube
	 * @return the owner and reader of each KPI of the cube
	 */
	@WebMethod
	@WebResult(name = "permissions")
	PermissionsMapDTO getKpis(@WebParam(name = "pivotId") String pivotId);

	/**
	 * Removes a KPI from a cube.
	 *
	 * @param pivotId the id of the cube
	 * @param name the name of the KPI
	 */
	@WebMethod
	void removeKpi(@WebParam(name = "pivotId") String pivotId, @WebParam(name = "name") String name);

	/**
	 * Changes the locale of the calling user.
	 *
	 * @param locale the locale
	 */
	@WebMethod
	void changeLocale(@WebParam(name = "locale") String locale);
}
