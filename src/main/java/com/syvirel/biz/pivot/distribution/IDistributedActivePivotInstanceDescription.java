package com.syvirel.biz.pivot.distribution;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.fwk.IClone;

import java.util.Properties;

/**
 * Description of a {@link IDistributedActivePivotInstance}.
 */
public interface IDistributedActivePivotInstanceDescription extends IClone<IDistributedActivePivotInstanceDescription>, IDescription {

	/**
	 * Key of the localityIdentifierFactory plugin as declared in the
	 * configuration file
	 */
	final String LOCALITY_IDENTIFIER_FACTORY_PLUGIN_KEY = "localityIdentifierFactoryPluginKey";

	/**
	 * Data replication option in the cluster.
	 */
	final String DATA_REPLICATION = "dataReplication";
	
	/**
	 * Parameter specifying the prefix of the application measure groups (optional).
	 */
	final String APPLICATION_MEASURE_GROUPS = "applicationMeasureGroups";
	
	/**
	 * Parameter specifying to use measure names from other applications (defaults to false).
	 */
	final String APPLICATION_MEASURE_NAMES = "useApplicationMeasureNames";
	
	/**
	 * Parameter specifying to use measure group suffixes from other applications (defaults to false).
	 */
	final String APPLICATION_MEASURE_GROUPS_SUFFIX = "useApplicationMeasureGroupsSuffix";
	
	/**
	 * Parameter specifying the removal delay (in ms) for the secondary partitions (with backups).
	 */
	final String REMOVAL_DELAY = "removalDelay";
	
	/**
	 * Parameter specifying whether or not to pause the message feeding when merge or serialization tasks failed (defaults to true).
	 */
	final String PAUSE_ON_MERGE_FAILURE = "pauseOnMergeFailure";
	
	/**
	 * Only used for application watching where the distribution key needs to be created: specify whether the watched application should be available on the node before creating the distribution key.
	 * Defaults to false.
	 */
	final String WAIT_FOR_ALL_APPLICATIONS = "waitForAllApplications";
	
	/**
	 * @return The cluster definition
	 */
	public IQueryClusterDefinition getClusterDefinition();
	
	/**
	 * Set the cluster definition of this instance. Mandatory.
	 * 
	 * @param clusterDefinition the cluster definition
	 */
	public void setClusterDefinition(IQueryClusterDefinition clusterDefinition);
	
	/**
	 * @return the user defined properties in this description.
	 */
	public Properties getProperties();
	
	/**
	 * Sets the user defined properties.
	 * @param properties the user defined properties.
	 */
	public void setProperties(Properties properties);
	
	/**
	 * @return the desc of the {@link IDistributedActivePivotDescription}s hosted by this instance.
	 */
	public IDistributedActivePivotDescription getDistributedActivePivotDescription();	
	
	/**
	 * Sets the distributed pivot desc.
	 * @param distributedActivePivotDescription the distributed pivot desc.
	 */
	public void setDistributedActivePivotDescription(IDistributedActivePivotDescription distributedActivePivotDescription);
	
	
	/**
	 * @return The id (possibly as a qfs:// backup URI) of the instance
	 */
	public String getId();
	
	/**
	 * Sets the id (possibly as a qfs:// backup URI) of the instance
	 * 
	 * @param id the id
	 */
	public void setId(String id);
}
