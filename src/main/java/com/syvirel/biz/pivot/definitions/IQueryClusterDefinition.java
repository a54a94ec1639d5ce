package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Describes the configuration of the query node(s) of a distributed application.
 */
public interface IQueryClusterDefinition extends IClone<IQueryClusterDefinition>, IClusterDefinition {
	
	/**
	 * Distributed application
	 */
	public interface IDistributedApplicationDefinition extends IDescription, IClone<IDistributedApplicationDefinition> {
		/**
		 * The separator used to create multiple distribution keys in one string.
		 */
		public static final String DISTRIBUTING_FIELD_SEPARATOR = ",";
		
		/**
		 * @return the distributed application id
		 */
		public String getApplicationId();
		
		/**
		 * @param applicationId the distributed application id
		 */
		public void setApplicationId(String applicationId);
		
		/**
		 * @return A comma separated list of field names.
		 */
		public String getDistributingFields();

		/**
		 * Sets the list of fields that should be used to deliver location 
		 * to the correct sub-application/instance.
		 * <p>
		 * If <code>null</code>, the underlying aggregate provider's native key field names are used.
		 * @param distributingFields A comma separated list of field names.
		 */
		public void setDistributingFields(String distributingFields);
	}
	
	/**
	 * @return the definition of the distributed applications involved.
	 */
	public List<IDistributedApplicationDefinition> getApplications();
	
	/**
	 * @param distributedApplications the definition of the distributed applications .
	 */
	public void setApplications(List<IDistributedApplicationDefinition> distributedApplications);
}
