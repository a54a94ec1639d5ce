/*
 * Declares a messenger definition that is both a description and a plugin definition, so it
 * inherits the plugin key and extended Properties accessors and adds a protocol path and a set of
 * string key constants.
 */
package com.syvirel.biz.pivot.definitions;

public interface IMessengerDefinition extends IDescription, IPluginDefinition {


	/**
	 * Comma delimiter constant; the key names that follow are all distinct strings.
	 */
	public static final String SEPARATOR = ",";
	public static final String PROTOCOL_PATH = "protocolPath";
	public static final String AUTO_START = "autoStart";
	public static final String MESSENGER_TIMEOUT = "messengerTimeout";
	public static final String HELLO_MESSAGE_TIMEOUT = "helloMessageTimeout";
	public static final String HELLO_MESSAGE_NUMBER_TRIALS = "helloMessageNumberTrials";
	public static final String RETRY_UNAVAILABLE_INSTANCES_PERIOD = "retryUnvailableInstancesPeriod";
	public static final String LOGICAL_ADDRESS = "logicalAddress";
	public static final String DISCOVERY_TIMEOUT = "discoveryTimeout";
	public static final String TRANSACTION_TIMEOUT = "transactionTimeout";
	public static final String SERIALIZATION_DISCOVERY_TIMEOUT = "serializationDiscoveryTimeout";
	public static final String SERIALIZATION_QUERY_TIMEOUT = "serializationQueryTimeout";
	public static final String INTERRUPTION_CHECK_INTERVAL = "interruptionCheckInterval";
	public static final String PORT_RANGE = "portRange";
	public static final String AGENTS = "agents";


	/**
	 * The protocol path is a typed member, separate from the extended properties.
	 */
	String getProtocolPath();

	void setProtocolPath(String protocolPath);

}
