/*
 * Declares the keys and default English texts of the XMLA service's log and error messages, and
 * one helper that turns a key into formatted text. Each constant's value is a string equal to its
 * own name and serves as a lookup key. The @I18NMessage annotation beside each key holds the
 * default text, with {0}, {1} marking where arguments go. The class-level @I18NResourceBundle
 * names the base bundle "activepivot-xmla", the same string held in BUNDLE. formMessage passes
 * BUNDLE, a key and its arguments to MessageUtil.formMessage, and this class keeps no state beyond
 * these constants.
 */
package com.selsaren.logging;

import com.syvirel.fwk.util.MessageUtil;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Central point of declaration for all messages produced by the XMLA service of ActivePivot.
 */

@I18NResourceBundle(baseName="activepivot-xmla")
public class MessagesXMLA {
	
	/**
	 * Logger category for XMLA output. It is a different string from BUNDLE, so the two are not
	 * interchangeable even though both are plain strings.
	 */
	public static final String LOGGER_NAME = "syvirel.activepivot.xmla";

	public static final String BUNDLE = "activepivot-xmla";

	/**
	 * Each key's value repeats its constant name. Renaming a constant without changing its string
	 * keeps the lookup key, while changing the string changes which bundle entry is found.
	 */
	@I18NMessage(value = "Unexpected exception while serving an HTTP request")
	public static final String EXCEPTION_DOPOST = "EXCEPTION_DOPOST";

	/**
	 * {0} receives the encoding name that was not supported. With the default text,
	 * formMessage(UNSUPPORTED_CHARENCODING, "X") yields "Unsupported character encoding: X".
	 */
	@I18NMessage(value = "Unsupported character encoding: {0}")
	public static final String UNSUPPORTED_CHARENCODING = "UNSUPPORTED_CHARENCODING";

	/**
	 * {0} receives the content type that the request declared.
	 */
	@I18NMessage(value = "Unsupported request content type: {0}")
	public static final String UNSUPPORTED_REQ_CONTENTTYPE = "UNSUPPORTED_REQ_CONTENTTYPE";

	/**
	 * {0} receives the request's accept value, which is reported when none of the mime types it
	 * lists is supported.
	 */
	@I18NMessage(value = "Request accept {0} does not contain a supported mime type")
	public static final String UNSUPPORTED_REQ_ACCEPT = "UNSUPPORTED_REQ_ACCEPT";

	@I18NMessage(value = "Exception while retrieving request stream")
	public static final String EXC_REQ_STREAM = "EXC_REQ_STREAM";

	@I18NMessage(value = "Exception while creating document builder")
	public static final String EXC_CREATE_DOCBUILDER = "EXC_CREATE_DOCBUILDER";

	@I18NMessage(value = "Exception while parsing request xml")
	public static final String EXC_REQ_XML_PARSE = "EXC_REQ_XML_PARSE";

	/**
	 * This key and the three after it each name one structural SOAP check: the envelope namespace,
	 * the top element, and single Header and Body elements. None of them takes a parameter.
	 */
	@I18NMessage(value = "Invalid SOAP message: Envelope element not in SOAP namespace")
	public static final String INVALID_SOAP_ENVNS = "INVALID_SOAP_ENVNS";

	@I18NMessage(value = "Invalid SOAP message: Top element not Envelope")
	public static final String INVALID_SOAP_TOPELT = "INVALID_SOAP_TOPELT";

	@I18NMessage(value = "Invalid SOAP message: More than one Header elements")
	public static final String INVALID_SOAP_MULTHEAD = "INVALID_SOAP_MULTHEAD";

	@I18NMessage(value = "Invalid SOAP message: More than one Body elements")
	public static final String INVALID_SOAP_MULTBODY = "INVALID_SOAP_MULTBODY";

	/**
	 * {0} carries the underlying cause of the unmarshalling failure.
	 */
	@I18NMessage(value = "SOAP message unmarshalling failed (due to {0})")
	public static final String SOAP_UNMARSHALL_FAILURE_WITH_DETAILS = "SOAP_UNMARSHALL_FAILURE_WITH_DETAILS";

	/**
	 * Two arguments, given in order: the number of Discover requests, then the number of Execute
	 * requests found in the Body. For example, formMessage(INVALID_SOAP_DISCEXECCNT, 0, 2) gives
	 * "Body has 0 Discover Requests and 2 Execute Requests".
	 */
	@I18NMessage(value = "Invalid XML/A message: Body has {0} Discover Requests and {1} Execute Requests")
	public static final String INVALID_SOAP_DISCEXECCNT = "INVALID_SOAP_DISCEXECCNT";

	@I18NMessage(value = "Invalid servlet properties: {0}")
	public static final String INVALID_SERVLET_PROPERTIES = "INVALID_SERVLET_PROPERTIES";

	/**
	 * {0} is the number of elements received and {1} is the allowed maximum, passed in that order.
	 */
	@I18NMessage(value = "Invalid XML/A call: Too many elements (got {0} for a maximum of: {1}")
	public static final String INVALID_TOOMANYELT = "INVALID_TOOMANYELT";

	/**
	 * {0} is the name of the element that must occur exactly once.
	 */
	@I18NMessage(value = "Invalid XML/A Discovery call: There must be exactly one {0} element")
	public static final String INVALID_DISC_MANDELT = "INVALID_DISC_MANDELT";

	@I18NMessage(value = "Invalid XML/A Discovery call: Too many {0} elements (maximum expected: {0}")
	public static final String INVALID_DISC_TOOMANYELT = "INVALID_DISC_TOOMANYELT";

	@I18NMessage(value = "Could not retrieve activePivotManager from servlet context")
	public static final String CANNOT_RETRIEVE_MANAGER = "CANNOT_RETRIEVE_MANAGER";

	/**
	 * {0} is the rejected request type and {1} is the list of supported types. The next two keys
	 * follow the same two-argument pattern.
	 */
	@I18NMessage(value = "Invalid XML/A Discovery call: Unsupported request type {0}. (Supported types are {1})")
	public static final String INVALID_DISC_UNSUP_REQTYPE = "INVALID_DISC_UNSUP_REQTYPE";

	@I18NMessage(value = "Invalid XML/A Execute call: Unsupported mdx handler type {0}. (Supported types are {1})")
	public static final String INVALID_EXEC_UNSUP_REQTYPE = "INVALID_EXEC_UNSUP_REQTYPE"; 

	@I18NMessage(value = "Invalid XML/A Marshaller: Unsupported language types {0}. (Supported types are {1})")
	public static final String INVALID_MARSHALLER_UNSUP_REQTYPE = "INVALID_MARSHALLER_UNSUP_REQTYPE"; 

	@I18NMessage(value = "Invalid character encoding: {0}")
	public static final String INVALID_CHARACTER_ENCODING = "INVALID_CHARACTER_ENCODING";

	@I18NMessage(value = "Invalid catalog name: {0}")
	public static final String INVALID_CATALOG_NAME = "INVALID_CATALOG_NAME";

	/**
	 * From here to DBSCHEMA_COLUMNS_DESC, the keys hold descriptive texts for discover rowsets
	 * rather than errors. These texts contain no placeholders, so callers can pass the key with no
	 * arguments.
	 */
	@I18NMessage(value = "Returns a list of information and values about the standard and provider-specific properties "
			+ "that are supported by the XML for Analysis (XMLA) provider for the specified data source. Unsupported "
			+ "properties are not listed in the returned result set.")
	public static final String DISCOVER_PROPERTIES_DESC = "DISCOVER_PROPERTIES_DESC";

	@I18NMessage(value = "Returns the names, restrictions, description, and other information for all enumeration values "
			+ "and any additional provider-specific enumeration values supported by the XML for Analysis (XMLA) provider.")
	public static final String DISCOVER_SCHEMA_ROWSETS_DESC = "DISCOVER_SCHEMA_ROWSETS_DESC";

	@I18NMessage(value = "Returns a list of names, data types, and enumeration values of enumerators supported by "
			+ "the XML for Analysis (XMLA) provider for a specific data source. The XMLA Provider publishes all "
			+ "the enumeration constants that it recognizes.")
	public static final String DISCOVER_ENUMERATORS_DESC = "DISCOVER_ENUMERATORS_DESC";

	@I18NMessage(value = "Returns information about keywords that are reserved by the XMLA server.")
	public static final String DISCOVER_KEYWORDS_DESC = "DISCOVER_KEYWORDS_DESC";

	@I18NMessage(value = "Returns information about literals, including data types and values, supported by the XML for Analysis (XMLA) provider")
	public static final String DISCOVER_LITERALS_DESC = "DISCOVER_LITERALS_DESC";

	@I18NMessage(value = "Identifies the physical attributes associated with catalogs accessible from the "
			+ "database management system (DBMS).")
	public static final String DBSCHEMA_CATALOGS_DESC = "DBSCHEMA_CATALOGS_DESC";

	@I18NMessage(value = "Describes the actions that may be available to the client application.")
	public static final String MDSCHEMA_ACTIONS_DESC = "MDSCHEMA_ACTIONS_DESC";

	@I18NMessage(value = "Describes the functions available to client applications connected to the database.")
	public static final String MDSCHEMA_FUNCTIONS_DESC = "MDSCHEMA_FUNCTIONS_DESC";

	@I18NMessage(value = "Describes the structure of cubes within a database.")
	public static final String MDSCHEMA_CUBES_DESC = "MDSCHEMA_CUBES_DESC";

	@I18NMessage(value = "Describes the shared and private dimensions within a database.")
	public static final String MDSCHEMA_DIMENSIONS_DESC = "MDSCHEMA_DIMENSIONS_DESC";

	@I18NMessage(value = "Describes each hierarchy within a particular dimension.")
	public static final String MDSCHEMA_HIERARCHIES_DESC = "MDSCHEMA_HIERARCHIES_DESC";

	@I18NMessage(value = "Describes each level within a particular hierarchy.")
	public static final String MDSCHEMA_LEVELS_DESC = "MDSCHEMA_LEVELS_DESC";

	@I18NMessage(value = "Describes each measure within a cube.")
	public static final String MDSCHEMA_MEASURES_DESC = "MDSCHEMA_MEASURES_DESC";

	@I18NMessage(value = "Describes the members within in a database.")
	public static final String MDSCHEMA_MEMBERS_DESC = "MDSCHEMA_MEMBERS_DESC";

	@I18NMessage(value = "Describes the properties of members within a database.")
	public static final String MDSCHEMA_PROPERTIES_DESC = "MDSCHEMA_PROPERTIES_DESC";

	@I18NMessage(value = "Identifies the measure groups and dimensions exposed as tables.")
	public static final String DBSCHEMA_TABLES_DESC = "DBSCHEMA_TABLES_DESC";

	@I18NMessage(value = "Returns a list of the XML for Analysis (XMLA) provider data sources.")
	public static final String DISCOVER_DATA_SOURCES_DESC = "DISCOVER_DATA_SOURCES_DESC";

	@I18NMessage(value = "Provides column information for all columns meeting the provided restriction criteria.")
	public static final String DBSCHEMA_COLUMNS_DESC = "DBSCHEMA_COLUMNS_DESC";

	/**
	 * {0} is the result set type that was rejected.
	 */
	@I18NMessage(value = "Unsupported result set type {0}")
	public static final String UNSUPPORTED_RESULTSET_TYPE = "UNSUPPORTED_RESULTSET_TYPE";

	/**
	 * This key and the five after it describe XMLA enumerators. Like the rowset descriptions
	 * above, they take no arguments.
	 */
	@I18NMessage(value = "Determines the format used within an MDDataSet result set "
			+ "to describe the axes of the multidimensional dataset.")
	public static final String AXISFORMAT_DESCRIPTION = "AXISFORMAT_DESCRIPTION";

	@I18NMessage(value = "Enumerator that determines the format of the returned result set.")
	public static final String FORMAT_DESCRIPTION = "FORMAT_DESCRIPTION";

	@I18NMessage(value = "Determines the type of data that can be returned by a provider instance")
	public static final String PROVIDERTYPE_DESCRIPTION = "PROVIDERTYPE_DESCRIPTION";

	@I18NMessage(value = "Determines the security credentials that must be passed to access a provider instance.")
	public static final String AUTHENTICATIONMODE_DESCRIPTION = "AUTHENTICATIONMODE_DESCRIPTION";

	@I18NMessage(value = "Determines the type of access available to an XMLA property.")
	public static final String PROPERTYACCESSTYPE_DESCRIPTION = "PROPERTYACCESSTYPE_DESCRIPTION";

	@I18NMessage(value = "Determines the type of data that is returned from the Discover and Execute methods.")
	public static final String CONTENT_DESCRIPTION = "CONTENT_DESCRIPTION";

	/**
	 * {0} is the requested format. This key is for rowset results, and the next one is for
	 * MDDataSet results.
	 */
	@I18NMessage(value = "Unsupported format {0} for rowset.")
	public static final String ROWSET_UNSUPP_FORMAT = "ROWSET_UNSUPP_FORMAT";

	@I18NMessage(value = "Unsupported format {0} for MDDataSet.")
	public static final String MDDATASET_UNSUPP_FORMAT = "MDDATASET_UNSUPP_FORMAT";

	/**
	 * {0} is the property name that was rejected. This key covers discovery, and the next one
	 * covers execute.
	 */
	@I18NMessage(value = "Forbidden property usage: Property {0} is not allowed during discovery")
	public static final String DISCOVERY_FORBIDDEN_PROPERTY = "DISCOVERY_FORBIDDEN_PROPERTY";

	@I18NMessage(value = "Forbidden property usage: Property {0} is not allowed during execute")
	public static final String EXECUTE_FORBIDDEN_PROPERTY = "EXECUTE_FORBIDDEN_PROPERTY";

	/**
	 * {0} is inserted after the fixed "XML For Analysis Provider - " prefix.
	 */
	@I18NMessage(value = "XML For Analysis Provider - {0}")
	public static final String XMLA_COMPONENT = "XMLA_COMPONENT";

	/**
	 * Two arguments: {0} is the bean name that was looked up, and {1} is the default name used
	 * instead.
	 */
	@I18NMessage(value = "No bean has defined with the given name {0}. We will use the default name: {1}")
	public static final String EXC_NO_BEAN_NAME = "EXC_NO_BEAN_NAME";

	/**
	 * {0} describes what failed while the XMLA query result was being computed.
	 */
	@I18NMessage(value = "Exception while computing the result of the XMLA query: {0}")
	public static final String EXC_COMPUTING_RESULT = "EXC_COMPUTING_RESULT";

	/**
	 * {0} carries the received request, as a debug-level text.
	 */
	@I18NMessage(value = "Received a XMLA request: {0}")
	public static final String DEBUG_REQUEST = "DEBUG_REQUEST";

	/**
	 * {0} is the name of the discovery property that is absent.
	 */
	@I18NMessage(value = "Missing Discovery property: {0}")
	public static final String WARN_MISSING_DISCOVER_PROPERTY = "WARN_MISSING_DISCOVER_PROPERTY";
	
	/**
	 * {0} identifies the rowset whose definition is absent.
	 */
	@I18NMessage(value = "Missing rowset definition: {0}")
	public static final String MISSING_ROWSET_DEFINITION = "MISSING_ROWSET_DEFINITION";
	
	/**
	 * Two arguments fill {0} and {1}. The text shows {1} in parentheses after {0}.
	 */
	@I18NMessage(value = "Unknown ExecuteType: {0} ({1})")
	public static final String UNKNOWN_EXECUTE_TYPE = "UNKNOWN_EXECUTE_TYPE";
	
	@I18NMessage(value = "Invalid QueryPart type: it is '{0}' while it should be '{1}'")
	public static final String INVALID_QUERYPART_TYPE = "INVALID_QUERYPART_TYPE";

	@I18NMessage(value = "Cannot do DrillThrough operation on the cell")
	public static final String CANNOT_DRILLTHROUGH_CELL = "CANNOT_DRILLTHROUGH_CELL";

	@I18NMessage(value = "Not handled exception")
	public static final String NOT_HANDLED_EXCEPTION = "NOT_HANDLED_EXCEPTION";
	
	/**
	 * Takes no argument. The text reports a null servlet context.
	 */
	@I18NMessage(value = "Servlet context is null")
	public static final String EXC_INIT_NULL_SERVLET_CONTEXT = "EXC_INIT_NULL_SERVLET_CONTEXT";

	/** Formats the given message template from this bundle with the given parameters. */
	public static String formMessage(String template, Object... params) {
		// Every key declared above belongs to the bundle named by BUNDLE, so callers pass only the
		// key and its arguments. Because params is varargs, a call with no arguments passes an
		// empty array. Arguments are matched by position, so {0} takes params[0], {1} takes
		// params[1], and so on.
		return MessageUtil.formMessage(BUNDLE, template, params);
	}

}
