package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Messages of the services around the cubes (REST and SOAP services, content service, streaming).
 * The bundle base name must stay equal to BUNDLE below. Every field value is a message key, and the
 * annotation text is the default message for that key, with indexed placeholders such as {0}.
 */
@I18NResourceBundle(baseName = "activepivot-server")
public class MessagesServer {

    /**
     * Name of the properties file containing messages.
     */
    public static final String BUNDLE = "activepivot-server";

    // SECTION queries
    @I18NMessage("Unexpected exception")
    public static final String EXCEPTION = "EXCEPTION";

    /**
     * One argument: the type of the query.
     */
    @I18NMessage("Failed to execute the query of type {0}.")
    public static final String EXC_EXEC_QUERY = "EXC_EXEC_QUERY";

    /**
     * Two arguments: the type of the query, then its locations.
     */
    @I18NMessage("Failed to execute the query of type {0} on the locations {1}.")
    public static final String EXC_EXEC_QUERY_WITH_LOCATION = "EXC_EXEC_QUERY_WITH_LOCATION";

    /**
     * One argument: the MDX text.
     */
    @I18NMessage("Invalid MDX query: {0}")
    public static final String EXC_INVALID_MDX = "EXC_INVALID_MDX";

    /**
     * Two arguments: the statement type, then the MDX text.
     */
    @I18NMessage("Unsupported statement type {0} in the MDX query: {1}")
    public static final String EXC_UNSUPPORTED_STATEMENT_TYPE = "EXC_UNSUPPORTED_STATEMENT_TYPE";

    /**
     * One argument: the id of the cube the query was sent to.
     */
    @I18NMessage("The MDX query does not target the cube {0}.")
    public static final String EXC_WRONG_CUBE = "EXC_WRONG_CUBE";

    /**
     * Takes no arguments.
     */
    @I18NMessage("Failed to convert the locations of the query.")
    public static final String EXC_CONVERT_LOCATIONS = "EXC_CONVERT_LOCATIONS";

    /**
     * Two arguments: the cube id, then the unresolved locations, each preceded by a space.
     */
    @I18NMessage("Some locations could not be resolved in the cube {0}:{1}")
    public static final String EXC_UNRESOLVED_LOC = "EXC_UNRESOLVED_LOC";

    /**
     * One argument: the measure name.
     */
    @I18NMessage("No alias is defined for the measure {0}.")
    public static final String NO_ALIAS_MEASURE = "NO_ALIAS_MEASURE";

    /**
     * Two arguments: the requested locale, then the available formatters.
     */
    @I18NMessage("Invalid locale {0}. The available cube formatters are {1}.")
    public static final String EXC_INVALID_LOCALE = "EXC_INVALID_LOCALE";

    /**
     * One argument: the MDX text.
     */
    @I18NMessage("Failed to execute the MDX query {0} from JMX.")
    public static final String FAIL_MDX_JMX = "FAIL_MDX_JMX";

    /**
     * One argument: the query.
     */
    @I18NMessage("Start executing the query {0}.")
    public static final String QUERIES_SERVICE_BEGIN_EXECUTE = "QUERIES_SERVICE_BEGIN_EXECUTE";

    /**
     * One argument: the elapsed time in milliseconds.
     */
    @I18NMessage("Query executed in {0} ms.")
    public static final String QUERIES_SERVICE_END_EXECUTE = "QUERIES_SERVICE_END_EXECUTE";

    /**
     * Two arguments: the context value interface, then the cube id.
     */
    @I18NMessage("Several context values of the interface {0} were given for the cube {1}; only one is kept.")
    public static final String WARNING_CONTEXTINTERFACE_UNICITY = "WARNING_CONTEXTINTERFACE_UNICITY";

    // /SECTION

    // SECTION configuration
    /**
     * One argument: the type of the statement received.
     */
    @I18NMessage("Expected a CREATE MEMBER or CREATE KPI statement, but got {0}.")
    public static final String EXC_EXPECTED_CREATE_MEMBER_OR_KPI_STATEMENT = "EXC_EXPECTED_CREATE_MEMBER_OR_KPI_STATEMENT";

    /**
     * One argument: the type of the statement received.
     */
    @I18NMessage("Expected an UPDATE MEMBER statement, but got {0}.")
    public static final String EXC_EXPECTED_UPDATE_MEMBER_STATEMENT = "EXC_EXPECTED_UPDATE_MEMBER_STATEMENT";

    /**
     * One argument: the type of the statement received.
     */
    @I18NMessage("Expected a DROP MEMBER or DROP KPI statement, but got {0}.")
    public static final String EXC_EXPECTED_DROP_MEMBER_OR_KPI_STATEMENT = "EXC_EXPECTED_DROP_MEMBER_OR_KPI_STATEMENT";

    /**
     * One argument: the unique name of the calculated member.
     */
    @I18NMessage("The calculated member {0} does not exist.")
    public static final String EXC_CALCULATED_MEMBER_DOES_NOT_EXIST = "EXC_CALCULATED_MEMBER_DOES_NOT_EXIST";

    /**
     * One argument: the requested cube id.
     */
    @I18NMessage("No cube is defined with the id {0}.")
    public static final String EXC_MISSING_PIVOT_ID = "EXC_MISSING_PIVOT_ID";

    // /SECTION

    // SECTION content service
    /**
     * Three arguments: the expected version, the key of the version entry, then the content found.
     */
    @I18NMessage("The content service holds an invalid version: expected {0} at {1}, found {2}.")
    public static final String ERR_CS_INVALID_DB_VERSION = "ERR_CS_INVALID_DB_VERSION";

    /**
     * One argument: the resource name.
     */
    @I18NMessage("Cannot find the resource {0}.")
    public static final String ERR_CS_CANNOT_FIND = "ERR_CS_CANNOT_FIND";

    /**
     * One argument: the resource.
     */
    @I18NMessage("Invalid description in the resource {0}.")
    public static final String ERR_CS_INVALID_DESCRIPTION = "ERR_CS_INVALID_DESCRIPTION";

    /**
     * Two arguments: the path of the entry, then its content.
     */
    @I18NMessage("Cannot read the context values at {0}: {1}")
    public static final String ERR_CS_DESERIALIZE_CV_WITH_PATH = "ERR_CS_DESERIALIZE_CV_WITH_PATH";

    /**
     * Three arguments: the cube id, the path of the entry, then its content.
     */
    @I18NMessage("Cannot read the context values of the cube {0} at {1}: {2}")
    public static final String ERR_CS_DESERIALIZE_CV_WITH_PATH_CUBE = "ERR_CS_DESERIALIZE_CV_WITH_PATH_CUBE";

    /**
     * Two arguments: the role, then the serialized context values.
     */
    @I18NMessage("Cannot read the context values of the role {0}: {1}")
    public static final String ERR_CS_DESERIALIZE_CV_WITH_CUBE_ROLE = "ERR_CS_DESERIALIZE_CV_WITH_CUBE_ROLE";

    /**
     * Three arguments: the cube id, the role, then the serialized context values.
     */
    @I18NMessage("Cannot read the context values of the cube {0} for the role {1}: {2}")
    public static final String ERR_CS_DESERIALIZE_CV_WITH_ROLE = "ERR_CS_DESERIALIZE_CV_WITH_ROLE";

    /**
     * Called with the role and the context value, or with the cube id, the role and the context value; a third argument is not shown.
     */
    @I18NMessage("Cannot write the context values of {0}: {1}")
    public static final String ERR_CS_SERIALIZE_CV = "ERR_CS_SERIALIZE_CV";

    /**
     * Two arguments: the cube id, then the content.
     */
    @I18NMessage("Cannot read the calculated members of the cube {0}: {1}")
    public static final String ERR_CS_DESERIALIZE_CM = "ERR_CS_DESERIALIZE_CM";

    /**
     * Two arguments: the cube id, then the content.
     */
    @I18NMessage("Cannot read the KPIs of the cube {0}: {1}")
    public static final String ERR_CS_DESERIALIZE_KPI = "ERR_CS_DESERIALIZE_KPI";

    /**
     * Two arguments: the cube id, then the description.
     */
    @I18NMessage("Cannot write the MDX description of the cube {0}: {1}")
    public static final String ERR_CS_SERIALIZE_MDX_DESC = "ERR_CS_SERIALIZE_MDX_DESC";

    /**
     * Two arguments: the cube id, then the content.
     */
    @I18NMessage("Cannot read the MDX description of the cube {0}: {1}")
    public static final String ERR_CS_DESERIALIZE_MDX_DESC = "ERR_CS_DESERIALIZE_MDX_DESC";

    /**
     * Takes no arguments.
     */
    @I18NMessage("The cube id cannot be null.")
    public static final String ERR_CS_NULL_PIVOT_ID = "ERR_CS_NULL_PIVOT_ID";

    /**
     * One argument: the rejected role or cube id.
     */
    @I18NMessage("Invalid name {0}: it must not contain the path separator.")
    public static final String ERR_CS_INVALID_ROLE_SEP = "ERR_CS_INVALID_ROLE_SEP";

    /**
     * One argument: the path.
     */
    @I18NMessage("Invalid path {0}.")
    public static final String ERR_CS_INVALID_PATH = "ERR_CS_INVALID_PATH";

    /**
     * One argument: the simple class name of the description.
     */
    @I18NMessage("Unsupported description type {0}.")
    public static final String ERR_CS_UNSUPPORTED_DESC = "ERR_CS_UNSUPPORTED_DESC";

    // /SECTION

    // SECTION streaming
    /**
     * One argument: the identifier of the MDX query.
     */
    @I18NMessage("Re-executing the MDX query {0}.")
    public static final String EXC_REEXECUTE_MDX_QUERY = "EXC_REEXECUTE_MDX_QUERY";

    /**
     * One argument: the stream node.
     */
    @I18NMessage("Failed to update the view of {0}.")
    public static final String EXC_UPDATE_VIEW = "EXC_UPDATE_VIEW";

    /**
     * Takes no arguments.
     */
    @I18NMessage("Failed to synchronize the drillthrough stream node.")
    public static final String EXC_SYNC_DRILLTHROUGH_NODE = "EXC_SYNC_DRILLTHROUGH_NODE";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to initialize the stream {0}.")
    public static final String EXC_GENERIC_STREAM_INIT = "EXC_GENERIC_STREAM_INIT";

    /**
     * One argument: the message of the failure.
     */
    @I18NMessage("The stream cannot start: {0}")
    public static final String FAIL_MSG_CANNOT_START = "FAIL_MSG_CANNOT_START";

    /**
     * One argument: the message of the failure.
     */
    @I18NMessage("The stream cannot resume: {0}")
    public static final String FAIL_MSG_CANNOT_RESUME = "FAIL_MSG_CANNOT_RESUME";

    /**
     * One argument: the message of the failure.
     */
    @I18NMessage("The stream cannot be enabled: {0}")
    public static final String FAIL_MSG_CANNOT_ENABLE = "FAIL_MSG_CANNOT_ENABLE";

    /**
     * One argument: the message of the failure.
     */
    @I18NMessage("The query of the stream cannot be updated: {0}")
    public static final String FAIL_MSG_CANNOT_UPDATE_QUERY = "FAIL_MSG_CANNOT_UPDATE_QUERY";

    /**
     * One argument: the message of the failure.
     */
    @I18NMessage("The current view of the stream cannot be pushed: {0}")
    public static final String FAIL_MSG_CANNOT_PUSHCURRVIEW = "FAIL_MSG_CANNOT_PUSHCURRVIEW";

    /**
     * Two arguments: the stream id, then the failure.
     */
    @I18NMessage("Cannot update the query of the stream {0}: {1}")
    public static final String EXC_CANNOT_UPDATE_QUERY = "EXC_CANNOT_UPDATE_QUERY";

    /**
     * One argument: the stream id.
     */
    @I18NMessage("Cannot update the query of the stream {0} since its underlying stream failed.")
    public static final String EXC_CANNOT_UPDATE_QUERY_UNDERLYING_FAILURE = "EXC_CANNOT_UPDATE_QUERY_UNDERLYING_FAILURE";

    /**
     * One argument: the stream id.
     */
    @I18NMessage("The underlying stream of {0} failed.")
    public static final String EXC_UNDERLYING_FAILURE = "EXC_UNDERLYING_FAILURE";

    /**
     * Two arguments: the stream, then its query.
     */
    @I18NMessage("Failed to get the current view of {0} for the query {1}.")
    public static final String EXC_GETCURRVIEW = "EXC_GETCURRVIEW";

    /**
     * One argument: the stream.
     */
    @I18NMessage("No MDX stream registry is set on the stream {0}.")
    public static final String EXC_STREAM_NO_MDXSTRREG = "EXC_STREAM_NO_MDXSTRREG";

    /**
     * One argument: the stream.
     */
    @I18NMessage("No manager is set on the stream {0}.")
    public static final String EXC_STREAM_NO_MGR = "EXC_STREAM_NO_MGR";

    /**
     * One argument: the state.
     */
    @I18NMessage("Unexpected state: {0}")
    public static final String EXC_UNEXP_STATE = "EXC_UNEXP_STATE";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to publish on the stream {0}.")
    public static final String EXC_STREAM_PUB = "EXC_STREAM_PUB";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to start the stream {0}.")
    public static final String EXC_STREAM_START = "EXC_STREAM_START";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to resume the stream {0}.")
    public static final String EXC_STREAM_RESUME = "EXC_STREAM_RESUME";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to pause the stream {0}.")
    public static final String EXC_STREAM_PAUSE = "EXC_STREAM_PAUSE";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Failed to push the current view of the stream {0}.")
    public static final String EXC_STREAM_PUSHCURRVIEW = "EXC_STREAM_PUSHCURRVIEW";

    /**
     * One argument: the query.
     */
    @I18NMessage("Failed to register the continuous query {0}.")
    public static final String EXC_FAIL_REGISTRATION = "EXC_FAIL_REGISTRATION";

    /**
     * Three arguments: the stream, the elapsed time in milliseconds, then the query.
     */
    @I18NMessage("Current view of {0} computed in {1} ms for the query {2}.")
    public static final String DEB_GETCURRVIEW_TIME = "DEB_GETCURRVIEW_TIME";

    /**
     * Three arguments: the stream, the elapsed time in milliseconds, then the query.
     */
    @I18NMessage("Stream {0} restarted in {1} ms for the query {2}.")
    public static final String DEB_RESTART_TIME = "DEB_RESTART_TIME";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Starting the stream {0}.")
    public static final String DEB_STREAM_START = "DEB_STREAM_START";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Stopping the stream {0}.")
    public static final String DEB_STREAM_STOP = "DEB_STREAM_STOP";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Pausing the stream {0}.")
    public static final String DEB_STREAM_PAUSE = "DEB_STREAM_PAUSE";

    /**
     * One argument: the stream.
     */
    @I18NMessage("The stream {0} is paused after its initialization.")
    public static final String DEB_STREAM_PAUSEAFTERINIT = "DEB_STREAM_PAUSEAFTERINIT";

    /**
     * One argument: the stream.
     */
    @I18NMessage("Resuming the stream {0}.")
    public static final String DEB_STREAM_RESUME = "DEB_STREAM_RESUME";

    /**
     * Two arguments: the stream, then the new query.
     */
    @I18NMessage("Updating the query of the stream {0} to {1}.")
    public static final String DEB_STREAM_UPDQUERY = "DEB_STREAM_UPDQUERY";

    /**
     * Takes no arguments.
     */
    @I18NMessage("Failed to publish a failure message.")
    public static final String EXC_PUB_FAIL_MSG = "EXC_PUB_FAIL_MSG";

    // /SECTION

    /**
     * Returns a logger named after the given class, bound to {@link #BUNDLE}.
     *
     * @param clazz the class
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz) {
        // The bundle is bound when the logger is first created. Logger.getLogger throws if the
        // bundle cannot be found, or if a logger of that name already has a different bundle.
        // BUNDLE must stay equal to the baseName of the class annotation.
        return Logger.getLogger(clazz.getName(), BUNDLE);
    }

}
