package com.syvirel.biz.pivot.definitions;

import java.util.Properties;

/**
 * Definition of a cluster for an ActivePivot.
 */
public interface IClusterDefinition extends IDescription {

  /**
	 * This property can be used in the properties of the distributed configuration of the applications
	 * to prevent executing post processors in the data cube and enable the execution on shared contexts without
	 * computing the post processors when we listen to new virtual cubes by using the shared context listener.
	 */
  String EXECUTE_POST_PROCESSORS_IN_DATA_CUBE_PROPERTY = "executePostProcessorsInDataCube";

  /** @return the cluster ID */
  String getId();

  /** @param id */
  void setId(String id);

  /**
   * @return a description of the messenger plugin to use in order to create a message service between the ActivePivot
   *         leaf and its siblings
   * @see IMessenger
   */
  IMessengerDefinition getMessengerDefinition();

  /**
   * @param messengerDefinition a description of the messenger plugin to use in order to create a message service
   *          between the ActivePivot leaf and its siblings
   * @see IMessenger
   */
  void setMessengerDefinition(IMessengerDefinition messengerDefinition);

  /** @return properties to use both in the ActivePivot leaf and the messenger configuration */
  Properties getProperties();

  /** @param properties properties to use both in the ActivePivot leaf and the messenger configuration */
  void setProperties(Properties properties);
}
