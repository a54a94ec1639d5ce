package com.selsaren.pivot.content;

import com.selsaren.content.service.IPrefixedContentService;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IMdxElementDescription;
import com.syvirel.biz.pivot.security.IPivotEntitlement;

import java.util.List;
import java.util.Map;

/**
 * The content service of the cubes: it stores, with an owner and a reader for each, the
 * descriptions, the context values of the roles (for a cube or for all) and the calculated
 * members and KPIs that users add to the cubes.
 */
public interface IActivePivotContentService {

	/**
	 * An element of the content service with its permissions.
	 *
	 * @param <D> the type of the element
	 */
	interface IDescriptionWithPermissions<D> {

		/** @return the element */
		D getDescription();

		/** @return the role that owns the element (and may change it) */
		String getOwner();

		/** @return the role that may read the element */
		String getReader();
	}

	/** Creates the directories of the service. */
	void init();

	/** @return the same service acting with the privileges of the root role */
	IActivePivotContentService withRootPrivileges();

	/**
	 * @param path the path of a description
	 * @return the description
	 */
	<D extends IDescription> D getDescription(String path);

	/**
	 * @param path the path of a description
	 * @return the description, as stored
	 */
	String getDescriptionAsString(String path);

	/**
	 * Stores a description.
	 *
	 * @param path the path of the description
	 * @param contentAsString the description
	 * @param owner the owner
	 * @param reader the reader
	 */
	void setDescription(String path, String contentAsString, String owner, String reader);

	/** Removes every description. */
	void removeAllDescriptions();

	/** @return the context values of each role for each cube, by role then cube */
	Map<String, Map<String, List<IContextValue>>> getPivotContextValues();

	/** @return the context values of each role for all the cubes, by role */
	Map<String, List<IContextValue>> getGlobalContextValues();

	/**
	 * @param role a role
	 * @param pivotId the id of a cube
	 * @return what the role is given on the cube (context values, calculated members and KPIs),
	 *         or null if nothing
	 */
	IPivotEntitlement getEntitlement(String role, String pivotId);

	/**
	 * Stores a context value of a role.
	 *
	 * @param owner the owner
	 * @param role the role
	 * @param pivotId the id of the cube (null: all the cubes)
	 * @param value the context value
	 */
	void setContextValue(String owner, String role, String pivotId, IContextValue value);

	/**
	 * @param role a role
	 * @param pivotId the id of a cube (null: all the cubes)
	 * @param type the interface of the context value
	 * @return the context value, or null
	 */
	<T extends IContextValue> T getContextValue(String role, String pivotId, Class<T> type);

	/**
	 * Changes the permissions of the directory of the context values.
	 *
	 * @param owner the owner
	 * @param reader the reader
	 */
	void changeContextValuesDirectoryPermissions(String owner, String reader);

	/**
	 * Removes a context value of a role.
	 *
	 * @param role the role
	 * @param pivotId the id of the cube (null: all the cubes)
	 * @param type the interface of the context value
	 */
	void removeContextValue(String role, String pivotId, Class<? extends IContextValue> type);

	/** Removes every context value. */
	void removeAllContextValues();

	/**
	 * Stores a new calculated member or KPI; fails if one of that name exists.
	 *
	 * @param pivotId the id of the cube
	 * @param description the element
	 * @param owner the owner
	 * @param reader the reader
	 */
	void createMdxElement(String pivotId, IMdxElementDescription description, String owner, String reader);

	/**
	 * Stores a calculated member or KPI, replacing one of that name.
	 *
	 * @param pivotId the id of the cube
	 * @param description the element
	 * @param owner the owner
	 * @param reader the reader
	 */
	void putMdxElement(String pivotId, IMdxElementDescription description, String owner, String reader);

	/**
	 * @param pivotId the id of a cube
	 * @param uniqueName the unique name of a calculated member
	 * @return the member with its permissions, or null
	 */
	IDescriptionWithPermissions<ICalculatedMemberDescription> getCalculatedMember(String pivotId, String uniqueName);

	/**
	 * @param pivotId the id of a cube
	 * @return the calculated members of the cube with their permissions
	 */
	List<IDescriptionWithPermissions<ICalculatedMemberDescription>> getCalculatedMembers(String pivotId);

	/**
	 * Changes the permissions of a calculated member.
	 *
	 * @param pivotId the id of the cube
	 * @param name the unique name of the member
	 * @param owner the owner
	 * @param reader the reader
	 */
	void changeCalculatedMemberPermissions(String pivotId, String name, String owner, String reader);

	/**
	 * Removes a calculated member.
	 *
	 * @param pivotId the id of the cube
	 * @param name the unique name of the member
	 */
	void removeCalculatedMember(String pivotId, String name);

	/**
	 * Changes the permissions of the directory of the calculated members.
	 *
	 * @param owner the owner
	 * @param reader the reader
	 */
	void changeCalculatedMembersDirectoryPermissions(String owner, String reader);

	/**
	 * @param pivotId the id of a cube
	 * @param name the unique name of a KPI
	 * @return the KPI with its permissions, or null
	 */
	IDescriptionWithPermissions<IKpiDescription> getKpi(String pivotId, String name);

	/**
	 * @param pivotId the id of a cube
	 * @return the KPIs of the cube with their permissions
	 */
	List<IDescriptionWithPermissions<IKpiDescription>> getKpis(String pivotId);

	/**
	 * Changes the permissions of a KPI.
	 *
	 * @param pivotId the id of the cube
	 * @param name the unique name of the KPI
	 * @param owner the owner
	 * @param reader the reader
	 */
	void changeKpiPermissions(String pivotId, String name, String owner, String reader);

	/**
	 * Changes the permissions of the directory of the KPIs.
	 *
	 * @param owner the owner
	 * @param reader the reader
	 */
	void changeKpiDirectoryPermissions(String owner, String reader);

	/**
	 * Removes a KPI.
	 *
	 * @param pivotId the id of the cube
	 * @param uniqueName the unique name of the KPI
	 */
	void removeKpi(String pivotId, String uniqueName);

	/** @return the content service underneath */
	IPrefixedContentService getContentService();

	/** Releases the service. */
	void close();
}
