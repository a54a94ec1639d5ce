package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Enumeration of messages used for internationalization of logs and exceptions.
 */
@I18NResourceBundle(baseName = MessagesDistribution.BUNDLE)
public class MessagesDistribution {

	/** Name of the resource bundle associated with this Class. */
	public static final String BUNDLE = "activepivot-distribution";

	/**
	 * The constant's value is the same as its field name. Code can pass either the constant or the
	 * literal key and reach the same bundle entry, so renaming the field without changing its
	 * value keeps existing bundle entries working. {0} is a MessageFormat placeholder for the
	 * first argument supplied with the key; here it receives the condition definition that was not
	 * expected.
	 */
	@I18NMessage("Unexpected condition definition: {0}.")
	public static final String EXC_UNEXPECTED_CONDITION = "EXC_UNEXPECTED_CONDITION";

	/** Invalid position for a remote address removal */
	@I18NMessage(
			"[Member {0} ]: Invalid remote address for removal. "
					+ "Position to remove is {1}, but the bitmap for contributors is {2}.")
	public static final String EXC_INVALID_POSITION = "EXC_INVALID_POSITION";

	/**
	 * Message displayed when an unexpected exception occurs while merging contributions from a remote address.
	 */
	@I18NMessage("[Dimension {0}, hierarchy {1} ]: Unexpected exception while merging contributions from {2}.")
	public static final String EXC_INVALID_REMOTE_ADDRESS = "EXC_INVALID_REMOTE_ADDRESS";

	/**
	 * Message displayed when an unexpected exception occurs while committing a distributed transaction.
	 */
	@I18NMessage("[Distributed transaction for dimension {0}, hierarchy {1} ]: Unexpected exception while performing commit {2}.")
	public static final String EXC_COMMIT_TRANSACTION = "EXC_COMMIT_TRANSACTION";

	/**
	 * Message displayed when the input stream contains a member that should not have existed.
	 */
	@I18NMessage("[Dimension {0} ]: invalid input stream, member {1} should not have existed")
	public static final String EXC_INVALID_INPUT_STREAM = "EXC_INVALID_INPUT_STREAM";

	/**
	 * Message displayed when the logger is trying to merge with incompatible dimensions.
	 */
	@I18NMessage("[Dimension {0}]: incompatible remote dimension type. Local is {1} but remote is {2}")
	public static final String WARN_INCOMPATIBLE_DIM_TYPES = "WARN_INCOMPATIBLE_DIM_TYPES";

	/**
	 * Message displayed when the logger is trying to merge with incompatible levels.
	 */
	@I18NMessage("[Dimension {0}, hierarchy {1}, level {2}]: incompatible level type during merge")
	public static final String WARN_INCOMPATIBLE_LEVEL_TYPE = "WARN_INCOMPATIBLE_LEVEL_TYPE";

	/**
	 * Message displayed when the logger is trying to merge with incompatible level comparators.
	 */
	@I18NMessage("[Dimension {0}, hierarchy {1}, level {2}]: incompatible level comparator during merge")
	public static final String WARN_INCOMPATIBLE_LEVEL_COMPARATOR = "WARN_INCOMPATIBLE_LEVEL_COMPARATOR";

	/**
	 * Message displayed when the logger is trying to create distributed pivot with measures
	 */
	@I18NMessage("[Distributed pivot {0}]: description of the distributed pivot cannot add measures.")
	public static final String INVALID_MEASURES = "INVALID_MEASURES";

	/**
	 * Message displayed when the logger is trying to create distributed pivot with kpi descriptors
	 */
	@I18NMessage("[Distributed pivot {0}]: description of the distributed pivot cannot add kpi descriptions.")
	public static final String POLYMORPHIC_INVALID_KPIS = "POLYMORPHIC_INVALID_KPIS";

	/**
	 * Message displayed when the logger is trying to create distributed pivot with post processors descriptors
	 */
	@I18NMessage("[Distributed pivot {0}]: description of the distributed pivot cannot add post-processors descriptions.")
	public static final String POLYMORPHIC_INVALID_POSTPROCESSORS = "POLYMORPHIC_INVALID_POSTPROCESSORS";

	/**
	 * Message displayed when the logger is trying to create a distributed pivot with horizontally-incompatible
	 * post processors descriptors eg: overriding an existing one
	 */
	@I18NMessage("[Distributed pivot {0}]: invalid post-processors {1}. Cannot override local measures.")
	public static final String HORIZONTAL_INVALID_POSTPROCESSORS = "HORIZONTAL_INVALID_POSTPROCESSORS";

	/**
	 * Message displayed when the an override of the distributed schema/pivot was called
	 */
	@I18NMessage("Method not supported by the distribution description. Use {0} instead")
	public static final String INVALID_DISTRIBUTION_DESCRIPTION_METHOD_CALL = "INVALID_DISTRIBUTION_DESCRIPTION_METHOD_CALL";
	/**
	 * Message displayed when the logger has built an initial message
	 */
	@I18NMessage("[{0}]: built initial message for {1} in {2} ms")
	public static final String BUILD_INITIAL_MESSAGE = "BUILD_INITIAL_MESSAGE";

	/**
	 * Message displayed at the beginning of the serialization of an initial message.
	 */
	@I18NMessage("[{0}]: start serializing an initial message ")
	public static final String START_SERIALIZATION_INITIAL_MESSAGE = "START_SERIALIZATION_INITIAL_MESSAGE";

	/**
	 * Message displayed at the end of the serialization of an initial message.
	 */
	@I18NMessage("[{0}]: finished serializing initial message in {1}")
	public static final String END_SERIALIZATION_INITIAL_MESSAGE = "END_SERIALIZATION_INITIAL_MESSAGE";

	/**
	 * Message displayed at the beginning of the deserialization of an initial message.
	 */
	@I18NMessage("Start deserializing an initial message")
	public static final String START_DESERIALIZATION_INITIAL_MESSAGE = "START_DESERIALIZATION_INITIAL_MESSAGE";

	/**
	 * Message displayed at the end of the deserialization of an initial message.
	 */
	@I18NMessage("Finished deserializing initial message from {0} in {1}")
	public static final String END_DESERIALIZATION_INITIAL_MESSAGE = "END_DESERIALIZATION_INITIAL_MESSAGE";

	/** Message displayed when the initial message has been processed. */
	@I18NMessage("[{0}]: initial discovery finished extracting all dimensions info in {1}")
	public static final String EXTRACT_DIMENSIONS_INFOS_DONE = "EXTRACT_DIMENSIONS_INFOS_DONE";

	/**
	 * Message displayed when merging a peer initial message (and merging dimensions).
	 */
	@I18NMessage("[{0}]: start merging initial message from {1}")
	public static final String START_APPLY_INITIAL_MESSAGE = "START_APPLY_INITIAL_MESSAGE";

	/**
	 * Message displayed the peer initial message has been merged to the local dimensions.
	 */
	@I18NMessage("[{0}]: finished merging initial message from {1} in {2} ms")
	public static final String END_APPLY_INITIAL_MESSAGE = "END_APPLY_INITIAL_MESSAGE";

	/**
	 * Message displayed when merging a remote commit
	 */
	@I18NMessage("[{0}]: start merging remote commit message from {1} for remote epoch {2}")
	public static final String START_APPLY_REMOTE_COMMIT = "START_APPLY_REMOTE_COMMIT";

	/**
	 * Message displayed at the end of the merge of a remote commit
	 */
	@I18NMessage("[{0}]: finished merging remote commit message from {1} for remote epoch {2} in {3} ms")
	public static final String END_APPLY_REMOTE_COMMIT = "END_APPLY_REMOTE_COMMIT";

	/**
	 * Message displayed when removing members to dimensions during a remote commit.
	 */
	@I18NMessage("[{0}]: start removing contributions from members {1}")
	public static final String START_REMOVE_MEMBERS = "START_REMOVE_MEMBERS";

	/**
	 * Message displayed at the end of removing members to dimensions during a remote commit.
	 */
	@I18NMessage("[{0}]:  removed contributions from members {1} in {2} ms")
	public static final String END_REMOVE_MEMBERS = "END_REMOVE_MEMBERS";

	/**
	 * Message displayed when cloning contributions to dimensions during a remote commit.
	 */
	@I18NMessage("[{0}]: start cloning contributions for remote commit")
	public static final String START_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT = "START_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT";

	/**
	 * Message displayed at the end of cloning contributions to dimensions during a remote commit.
	 */
	@I18NMessage("[{0}]: finished cloning contributions for remote commit in {1} ms")
	public static final String END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT = "END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT";

	/**
	 * Message displayed when starting a serialization
	 */
	@I18NMessage("[{0}]: Start serializing transaction committed message for epoch {1}")
	public static final String START_SERIALIZATION_TCM = "START_SERIALIZATION_TCM";

	/**
	 * Message displayed at the end of a serialization
	 */
	@I18NMessage("[{0}]: Finished serializing transaction committed message for epoch {1} in {2} ms")
	public static final String END_SERIALIZATION_TCM = "END_SERIALIZATION_TCM";

	/**
	 * Message displayed when starting a deserialization
	 */
	@I18NMessage("Start deserializing a transaction committed message")
	public static final String START_DESERIALIZATION_TCM = "START_DESERIALIZATION_TCM";

	/**
	 * Message displayed at the end of a deserialization
	 */
	@I18NMessage("Finished deserializing  transaction committed message from {0} for epoch {1} in {2} ms")
	public static final String END_DESERIALIZATION_TCM = "END_DESERIALIZATION_TCM";

	/** Message displayed when the preserialized sizeof a hierarchy has been calculated */
	@I18NMessage("[{0}]: preserialized hierarchy size is {1} bytes")
	public static final String PRESERIALIZED_HIERARCHY_SIZE = "PRESERIALIZED_HIERARCHY_SIZE";

	/**
	 * Message displayed when the preserialization of a hierarchy has finished.
	 */
	@I18NMessage("[Hierarchy {0}] preserialization took {1} ms")
	public static final String PRESERIALIZING_HIERARCHY_DURATION = "PRESERIALIZING_HIERARCHY_DURATION";

	/**
	 * Message displayed when the preserialization of a dimension has finished.
	 */
	@I18NMessage("[Dimension {0}] preserialization took {1}")
	public static final String PRESERIALIZING_DIMENSION_DURATION = "PRESERIALIZING_DIMENSION_DURATION";

	/** Message displayed when the wrong type to deserialize */
	@I18NMessage("Incorrect dataInput. Expected an InputStream but was {0}")
	public static final String EXC_DESERIALIZATION = "EXC_DESERIALIZATION";

	/** Message displayed when the distribution pivot has started. */
	@I18NMessage("[{0}]: Started")
	public static final String INFO_STARTED = "INFO_STARTED";

	/** Message displayed when the distribution pivot has paused. */
	@I18NMessage("[{0}]: Paused")
	public static final String INFO_PAUSED = "INFO_PAUSED";

	/** Message displayed when the distribution pivot has stopped. */
	@I18NMessage("[{0}]: Stopped")
	public static final String INFO_STOPPED = "INFO_STOPPED";

	/** Message displayed when the distribution pivot has resumed. */
	@I18NMessage("[{0}]: Resumed")
	public static final String INFO_RESUMED = "INFO_RESUMED";

	/** Message displayed when the distribution pivot has initialized. */
	@I18NMessage("[{0}]: Initialized")
	public static final String INFO_INITIALIZED = "INFO_INITIALIZED";

	/** Message displayed when an absurd Messenger.Status is reached. */
	@I18NMessage("[Messenger {0}]: Unexpected status: {1}")
	public static final String EXC_UNEXPECTED_MESSENGER_STATUS = "EXC_UNEXPECTED_MESSENGER_STATUS";

	/** Message displayed when the Messenger switches to pause. */
	@I18NMessage("[Messenger {0}]: switching to PAUSED state.")
	public static final String WARN_MESSENGER_PAUSED = "WARN_MESSENGER_PAUSED";

	/**
	 * Message displayed when a new visible version has been created.
	 */
	@I18NMessage("[{0}]: transaction created new version with epoch = {1} and viewId = {2}")
	public static final String NEW_VERSION_CREATED = "NEW_VERSION_CREATED";

	/**
	 * Message displayed when a new transaction has started for the initial commit.
	 */
	@I18NMessage("[{0}]: start transaction for initial commit with viewId = {1}")
	public static final String NEW_TRANSACTION_INITIAL_COMMIT = "NEW_TRANSACTION_INITIAL_COMMIT";

	/**
	 * Message displayed when a new transaction has started for the remote commit.
	 */
	@I18NMessage("[{0}]: start transaction for remote commit with viewId = {1}")
	public static final String NEW_TRANSACTION_REMOTE_COMMIT = "NEW_TRANSACTION_REMOTE_COMMIT";

	/**
	 * Message displayed when a new transaction has started for the remote commit to remove members.
	 */
	@I18NMessage("[{0}]: start transaction to remove members {1} with viewId = {2}")
	public static final String NEW_TRANSACTION_REMOVE_MEMBERS = "NEW_TRANSACTION_REMOVE_MEMBERS";

	/**
	 * Message displayed when an exception was raised while processing the initial discovery.
	 */
	@I18NMessage("[{0}]: An exception occured while processing the initial discovery from {1} ({2})")
	public static final String EXC_INITIAL_DISCOVERY = "EXC_INITIAL_DISCOVERY";

	/**
	 * Message displayed when an exception was raised while processing the remote commit.
	 */
	@I18NMessage("[{0}]: An exception occurred while processing the transaction for epoch = {1} from {2} ({3})")
	public static final String EXC_REMOTE_COMMIT = "EXC_REMOTE_COMMIT";

	/**
	 * Message displayed when an exception was raised while removing members to a transaction.
	 */
	@I18NMessage("[{0}]: An exception occured while removing contributions from {1} ")
	public static final String EXC_REMOVE_MEMBERS = "EXC_REMOVE_MEMBERS";

	/**
	 * Message displayed when an exception was raised while removing members to a transaction and the transaction has
	 * been rolled back.
	 */
	@I18NMessage("[{0}]: could not remove members {1}")
	public static final String EXC_TRANSACTION_REMOVE_MEMBERS = "EXC_TRANSACTION_REMOVE_MEMBERS";

	/** Message displayed when an exception was raised inside the Messenger which caused it to switch to paused. */
	@I18NMessage("[{0}]: switching to PAUSED state because of the following exception:")
	public static final String SHUTDOWN_ON_FAILURE = "SHUTDOWN_ON_FAILURE";

	/** Message displayed when the remote pivot acknowledges that it has applied a transaction. */
	@I18NMessage("[{0}]: Acknowledge applied transaction. Send notification message to {1}")
	public static final String ACKNOWLEDGE_APPLIED_TRANSACTION = "ACKNOWLEDGE_APPLIED_TRANSACTION";

	/**
	 * Message displayed when an exception was raised while processing a transaction.
	 */
	@I18NMessage("[{0}]: Could not merge dimensions for epoch = {1} from {2} ({3}) in {4}")
	public static final String EXC_MERGE_DIMENSIONS = "EXC_MERGE_DIMENSIONS";

	/**
	 * Four arguments in order: the component label, the epoch, the peer the contributions came
	 * from, and the elapsed time. Unlike EXC_MERGE_DIMENSIONS, there is no slot for the exception
	 * text between the peer and the time, so the indices differ by one. Callers that switch
	 * between the failure and success keys must reorder their arguments rather than reuse the same
	 * array.
	 */
	@I18NMessage("[{0}]: merged contributions for epoch = {1} from {2} in {3}")
	public static final String SUCCESS_MERGE_DIMENSIONS = "SUCCESS_MERGE_DIMENSIONS";

	/**
	 * The placeholders are positional: {0} is the local main dimension, {1} is the dimension it is
	 * merged with, and {2} is the origin of that dimension. Swapping the first two arguments still
	 * formats without error but produces a misleading line. Nothing checks the argument count, and
	 * MessageFormat leaves a placeholder with no matching argument as literal text instead of
	 * failing.
	 */
	@I18NMessage("Merging main dimension {0} with {1} from {2}")
	public static final String MERGE_DIMENSION = "MERGE_DIMENSION";

	/**
	 * {1} is meant to list the accepted types. Whatever object is passed is rendered through its
	 * string form, so passing a collection or a joined string gives readable output. Passing a raw
	 * array prints only its identity string.
	 */
	@I18NMessage("Unexpected info type {0}. Available types are {1}")
	public static final String EXC_UNKNOWN_INFO_TYPE = "EXC_UNKNOWN_INFO_TYPE";

	/**
	 * The value {0} describes the member that was actually received. The expected interface name
	 * is written into the text itself, so renaming that interface leaves this message out of date
	 * without any compile error.
	 */
	@I18NMessage("Invalid member type. Expected ITransactionAxisMember but was {0}")
	public static final String EXC_INVALID_MEMBER_TYPE = "EXC_INVALID_MEMBER_TYPE";

	/**
	 * Method to get the logger associated to this class.
	 */
	public static Logger getLogger(Class<?> aClass) {
		// Java loggers are cached by name. Every call for the same class returns the same Logger,
		// and the first call fixes the resource bundle for that logger. If the same class name was
		// already bound to a different bundle, for example through another Messages class in this
		// package, Logger.getLogger throws IllegalArgumentException. So each class should take its
		// logger from one Messages class only. If the "activepivot-distribution" bundle cannot be
		// found, the call throws MissingResourceException on first use rather than returning a
		// logger without a bundle. A null class argument fails with NullPointerException on
		// getName before the logging API is reached.
		return Logger.getLogger(aClass.getName(), BUNDLE);
	}
}
