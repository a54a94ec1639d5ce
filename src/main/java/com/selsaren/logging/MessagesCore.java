package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * The bundle base name here must stay equal to BUNDLE below, because loggers made by getLogger
 * look up their messages under BUNDLE. Every field value in this class is a message key, and the
 * annotation text is the default message for that key. The messages use indexed placeholders such
 * as {0}. In MessageFormat a single quote starts quoted text, so an apostrophe in a message would
 * hide any placeholders after it.
 */
@I18NResourceBundle(baseName = "activepivot-core")
public class MessagesCore {

    /**
     * Name of the properties file containing messages.
     */
    public static final String BUNDLE = "activepivot-core";

    /**
     * Exception when generating an array of parameters.
     */
    @I18NMessage("Parameters size should be {0}, but now is {1}.")
    public static final String EXC_WRONG_PARAMETER_COUNT = "EXC_WRONG_PARAMETER_COUNT";

    // SECTION cube
    @I18NMessage("The expand array must be at least of length {0} to be properly processed.")
    public static final String ERROR_RANGE_LOCATION_EXPAND = "ERROR_RANGE_LOCATION_EXPAND";

    /**
     * One argument: the rejected input location.
     */
    @I18NMessage("Invalid input location {0}. Wildcards are not allowed")
    public static final String EXC_RANGE_LOCATION_EXPAND_NO_WILDCARD = "EXC_RANGE_LOCATION_EXPAND_NO_WILDCARD";

    /**
     * Two arguments: the coordinate, then the class it actually had.
     */
    @I18NMessage("Invalid class for range coordinate {0}. Actual class {1} is not a Collection")
    public static final String EXC_WRONG_TYPE_RANGE_COORDINATE = "EXC_WRONG_TYPE_RANGE_COORDINATE";

    /**
     * Takes no arguments, so any arguments passed with this key are not shown in the text.
     */
    @I18NMessage("The hierarchies parameters must be of same size than the range location.")
    public static final String ERROR_RANGE_LOCATION_HIERARCHIES = "ERROR_RANGE_LOCATION_HIERARCHIES";

    /**
     * Generic message for unexpected exceptions.
     */
    @I18NMessage("Unexpected exception")
    public static final String UNEXPECTED_EXC = "UNEXPECTED_EXC";
    // /SECTION

    // SECTION CLF
    /**
     * Agent has just started.
     */
    @I18NMessage("[{0}]: Started")
    public static final String INFO_STARTED = "INFO_STARTED";

    /**
     * Agent has just paused.
     */
    @I18NMessage("[{0}]: Paused")
    public static final String INFO_PAUSED = "INFO_PAUSED";

    /**
     * Agent has just stopped.
     */
    @I18NMessage("[{0}]: Stopped")
    public static final String INFO_STOPPED = "INFO_STOPPED";

    /**
     * Agent has just resumed.
     */
    @I18NMessage("[{0}]: Resumed")
    public static final String INFO_RESUMED = "INFO_RESUMED";

    /**
     * Agent has just been initialized.
     */
    @I18NMessage("[{0}]: Initialized")
    public static final String INFO_INITIALIZED = "INFO_INITIALIZED";

    /**
     * Takes no arguments. Both this key and the next are for constructor parameters found null.
     */
    @I18NMessage("The id given as constructor parameter is null.")
    public static final String EXC_NULL_ID = "EXC_NULL_ID";

    /**
     * Takes no arguments.
     */
    @I18NMessage("The description given as constructor parameter is null.")
    public static final String EXC_NULL_DESCRIPTION = "EXC_NULL_DESCRIPTION";

    /**
     * Three arguments in order: the description field, the current state, then the list of allowed
     * states.
     */
    @I18NMessage("Impossible to dynamically change the description {0} field at state {1} the allowed states are: {2}.")
    public static final String EXC_DYNAMIC_CHANGE = "EXC_DYNAMIC_CHANGE";

    /**
     * One argument: the description that cannot be changed.
     */
    @I18NMessage("Impossible to dynamically change static the description {0}.")
    public static final String EXC_STATIC_CHANGE = "EXC_STATIC_CHANGE";

    /**
     * Takes no arguments. The text states the one condition shape that is accepted.
     */
    @I18NMessage("The only supported pattern is AND(Condition1OnOneHierarchy, Condition2OnOneHierarchy, ...). Try to update your condition accordingly.")
    public static final String CONFIG_CONDITION_RECOMMANDATION = "CONFIG_CONDITION_RECOMMANDATION";

    /**
     * Three arguments: the context prefix printed before the arrow, the plugin key, then the
     * available comparators.
     */
    @I18NMessage("{0} -->The pluginKey {1} does not define a valid comparator. Available comparators: {2}")
    public static final String CONFIG_UNKNOWN_COMPARATOR = "CONFIG_UNKNOWN_COMPARATOR";

    /**
     * The key string differs from the field name, with the words in another order. Callers and the
     * resource bundle match on the string value, so rename the field freely but keep the value.
     */
    @I18NMessage("{0} -->The pluginKey {1} does not define a valid calculated drillthrough column. Available calculated drillthrough columns: {2}")
    public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMN = "CONFIG_UNKNOWN_DRILLTHROUGHCALCULATEDCOLUMN";

    /**
     * Here the key string and the field name match. Same three arguments as the comparator message
     * above.
     */
    @I18NMessage("{0} -->The pluginKey {1} does not define a valid calculated drillthrough column set. Available calculated drillthrough column sets: {2}")
    public static final String CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMNSET = "CONFIG_UNKNOWN_CALCULATEDDRILLTHROUGHCOLUMNSET";

    /**
     * Three arguments: the property, the calculated member, then the value actually found.
     */
    @I18NMessage("Expected an int for the property {0} of the calcualted member {1} but was {2}")
    public static final String CONFIG_CALCULATED_MEMBER_INT = "CONFIG_CALCULATED_MEMBER_INT";

    /**
     * Takes no arguments. It covers both insert and remove of an object whose key is null.
     */
    @I18NMessage("Cannot insert/remove an object with null key.")
    public static final String EXC_SCHEMA_NULL_KEY = "EXC_SCHEMA_NULL_KEY";

    /**
     * Exception reading properties at schema instantiation.
     */
    @I18NMessage("Duplicated property found during init: {0}.")
    public static final String EXC_SCHEMA_DUPLICATED_PROPERTY = "EXC_SCHEMA_DUPLICATED_PROPERTY";

    /**
     * Two arguments: the schema id first, then the duplicated pivot instance id.
     */
    @I18NMessage("At least 2 pivot instances inside schema {0} have the same id {1}.")
    public static final String EXC_SCHEMA_DUPLICATED_PIVOT_INSTANCE = "EXC_SCHEMA_DUPLICATED_PIVOT_INSTANCE";

    /**
     * One argument: the pivot instance whose filter definition was rejected.
     */
    @I18NMessage("Impossible to initialize filtering of the pivot instance {0}. The filter definition is invalid.")
    public static final String EXC_SCHEMA_INVALID_FILTER = "EXC_SCHEMA_INVALID_FILTER";

    /**
     * The doubled backslash keeps the two characters backslash and n in the annotation text.
     * Turning them into a line break is left to whatever reads this text. Two arguments: the
     * missing property, then the available ones.
     */
    @I18NMessage("The property {0} is not define in the current ActivePivot schema.\\nAvailable properties: {1}")
    public static final String EXC_SCHEMA_UNAVAILABLE_PROPERTY = "EXC_SCHEMA_UNAVAILABLE_PROPERTY";

    /**
     * Schema initialization exception, pivot related ones.
     */
    @I18NMessage("A total of {1} exception(s) were thrown during initialization of ActivePivot Schema {0}.")
    public static final String EXC_INIT_SCHEMA = "EXC_INIT_SCHEMA";

    /**
     * Exception during schema starting up.
     */
    @I18NMessage("A total of {1} exception(s) were thrown while starting ActivePivot Schema {0}.")
    public static final String EXC_START_SCHEMA = "EXC_START_SCHEMA";

    /**
     * Exceptions during schema pausing.
     */
    @I18NMessage("A total of {1} exception(s) were thrown while pausing ActivePivot Schema {0}.")
    public static final String EXC_PAUSE_SCHEMA = "EXC_PAUSE_SCHEMA";

    /**
     * exceptions during schema stopping.
     */
    @I18NMessage("A total of {1} exception(s) were thrown while stopping ActivePivot Schema {0}.")
    public static final String EXC_STOP_SCHEMA = "EXC_STOP_SCHEMA";

    /**
     * Exceptions happening through the agent.
     */
    @I18NMessage("Agent exception raised by activepivot instance {0} when schema {1} changed its state.")
    public static final String EXC_SCHEMA_PIVOT_AGENT = "EXC_SCHEMA_PIVOT_AGENT";

    /**
     * Takes no arguments, so the cause has to travel with the logged exception.
     */
    @I18NMessage("Issue while clearing the schema cache")
    public static final String EXC_CACHE_CLEAR = "EXC_CACHE_CLEAR";

    /**
     * Schema state
     */
    @I18NMessage("The Schema [{0}] is cleared.")
    public static final String INFO_SCHEMA_CLEAR = "INFO_SCHEMA_CLEAR";

    /**
     * Registering the Schema on a Datastore that already has data
     */
    @I18NMessage(
            "Trying to register an activepivot schema on a datastore that already has data, this can lead to performance issues."
                    + " Please start and intialize your manager before feeding the datastore with data. "
                    + "Only ignore this warning if you are aware of the consequences.")
    public static final String WARNING_SCHEMA_REGISTERED_ON_DATASTORE_WITH_DATA = "WARNING_SCHEMA_REGISTERED_ON_DATASTORE_WITH_DATA";
    // /SECTION

    // SECTION DEF

    /**
     * Unknown aggregation function declared on a measure.
     */
    @I18NMessage("ERROR on measure {0}: the aggregation function {1} is not defined in the Registry.")
    public static final String EXC_DEF_UNKNOWN_AGGFUN = "EXC_DEF_UNKNOWN_AGGFUN";

    /**
     * Unknown aggregation Provider Base declared on a measure.
     */
    @I18NMessage("ERROR the aggregate provider base {0} is unknown.")
    public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER_BASE = "EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER_BASE";

    /**
     * Unknown Aggregate provider
     */
    @I18NMessage("ERROR the aggregate provider {0} is unknown.")
    public static final String EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER = "EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER";

    /**
     * Unknown post-processor declared on a measure.
     */
    @I18NMessage("ERROR on measure {0}: the post-processor with key {1} is not defined in the Registry.")
    public static final String EXC_DEF_UNKNOWN_POSTPROC = "EXC_DEF_UNKNOWN_POSTPROC";
    /**
     * The evaluator key is missing in the properties of a post processor
     */
    @I18NMessage("An evaluator must be defined in the properties of the post processor \"{0}\" with the key \"{1}\"")
    public static final String EXC_DEF_MISSING_EVALUATOR = "EXC_DEF_MISSING_EVALUATOR";

    /**
     * The evaluator key is missing in the properties of a post processor and there is not exactly one underlying
     * measure
     */
    @I18NMessage("The post processor \"{0}\" with the key \"{1}\" must define an evaluator. The default evaluator can only be applied if there is exactly one underlying measure, but underlyingMeasures = {2}")
    public static final String EXC_DEF_NO_EVALUATOR_AND_NOT_ONE_UNDERLYING = "EXC_DEF_NO_EVALUATOR_AND_NOT_ONE_UNDERLYING";

    /**
     * The evaluator key is missing in the properties of a post processor and the default evaluator key is unknown
     */
    @I18NMessage("The post processor \"{0}\" with the key \"{1}\" defines no evaluator. The default evaluator key \"{2}\" is not present in the Registry.")
    public static final String EXC_DEF_NO_EVALUATOR_AND_DEFAULT_KEY_NOT_PRESENT = "EXC_DEF_NO_EVALUATOR_AND_DEFAULT_KEY_NOT_PRESENT";

    /**
     * no underlying measures or base measure has been defined for the post processed measure.
     */
    @I18NMessage("The post processor \"{0}\" with the key \"{1}\" defines no underlying measure.")
    public static final String EXC_DEF_NO_UNDERLYING_MEASURE = "EXC_DEF_NO_UNDERLYING_MEASURE";

    /**
     * Unknown comparator declared in a level or a hierarchy.
     */
    @I18NMessage("ERROR, the comparator with key {0} is not defined in the Registry.")
    public static final String EXC_DEF_UNKNOWN_COMP = "EXC_DEF_UNKNOWN_COMP";

    /**
     * The schema hasn't the property expected by the level.
     */
    @I18NMessage("The level {0} can not find its property {1} from the owning schema. The schema fields are: {2}")
    public static final String EXC_LEVEL_PROPERTY = "EXC_LEVEL_PROPERTY";

    /**
     * The schema hasn't the property expected by the measure.
     */
    @I18NMessage("The measure {0} can not find its property {1} from the owning schema. The schema fields are: {2}")
    public static final String EXC_MEASURE_PROPERTY = "EXC_MEASURE_PROPERTY";

    /**
     * Unknown hierarchy with key.
     */
    @I18NMessage("ERROR, the hierarchy with key {0} is not defined in the Registry.")
    public static final String EXC_DEF_UNKNOWN_HIERARCHY = "EXC_DEF_UNKNOWN_HIERARCHY";

    /**
     * Unknown level given in a partial scope definition
     */
    @I18NMessage("Unkown level {0} within hierarchy {1}")
    public static final String UNKNOWN_LEVEL_IN_HIER = "UNKNOWN_LEVEL_IN_HIER";

    /**
     * Slicer hierarchy omitted from a partial scope definition
     */
    @I18NMessage("Hierarchy {0} is a slicer hierarchy and cannot be omitted from a partial storage scope.")
    public static final String SLICER_CANNOT_BE_OMITTED = "SLICER_CANNOT_BE_OMITTED";
    // /SECTION

    /**
     * Exception while instantiating a formatter.
     */
    @I18NMessage("Exception while instanciating the formatter {0} with the optional pattern {1}.")
    public static final String EXC_INSTANCIATING_FORMATTER = "EXC_INSTANCIATING_FORMATTER";

    /**
     * Exception while formatting a value.
     */
    @I18NMessage("Exception while applying the formatter {0} on the value {1}.")
    public static final String EXC_FORMATTING = "EXC_FORMATTING";

    /**
     * Unknown hierarchy type
     */
    @I18NMessage("Unknown hierarchy type : {0}. Supported values are : {1}.")
    public static final String EXC_UNKNOWN_HIERARCHY_TYPE = "EXC_UNKNOWN_HIERARCHY_TYPE";

    /**
     * Unknown level type
     */
    @I18NMessage("Unknown level type : {0}. Supported values are : {1}.")
    public static final String EXC_UNKNOWN_LEVEL_TYPE = "EXC_UNKNOWN_LEVEL_TYPE";

    /**
     * Continuous query
     */
    @I18NMessage(
            value = "Cannot register a continuous query when \"As of epoch\" context value is set. You must either remove it or not execute the query in real time : {0}.")
    public static final String EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH = "EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH";

    /**
     * Two arguments: the query, then the stream it was never registered on.
     */
    @I18NMessage("Continuous query {0} cannot unregister from stream {1} since it was never registered")
    public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED = "EXC_CONTINUOUS_QUERY_NOT_REGISTERED";

    /**
     * One argument, describing the query that failed during transform.
     */
    @I18NMessage("Exception during transform in the continuous query: {0}")
    public static final String EXC_CONTINUOUS_QUERY_TRANSFORM = "EXC_CONTINUOUS_QUERY_TRANSFORM";

    /**
     * One argument: the query to refresh. The attempt limit itself is not part of the message.
     */
    @I18NMessage("Failed to attach the continuous query after too many attempts. You should try to refresh the query: {0}")
    public static final String EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT = "EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT";

    // SECTION ManagerReg
    /**
     * ActivePivotManager registration, duplicated schema id.
     */
    @I18NMessage("There are 2 schemas with same id={0}. Only one is managed.")
    public static final String EXC_MANAGER_SCHEMA_ID = "EXC_MANAGER_SCHEMA_ID";

    /**
     * Failure during propagation agent success process.
     */
    @I18NMessage("Agent exception raised by schema {0} when manager changed its state.")
    public static final String EXC_MANAGER_SCHEMA_AGENT = "EXC_MANAGER_SCHEMA_AGENT";

    /**
     * Failure during propagation agent success process.
     */
    @I18NMessage("Agent exception raised when schema {0} was closed by the manager.")
    public static final String EXC_MANAGER_STOP_SCHEMA = "EXC_MANAGER_STOP_SCHEMA";

    /**
     * ActivePivotManager registration, duplicated pivot instance.
     */
    @I18NMessage("There are more than one activepivot instance with the same id {0}. Undesired configuration.")
    public static final String EXC_MANAGER_DUPLICATED_PIVOT = "EXC_MANAGER_DUPLICATED_PIVOT";

    /**
     * ActivePivotManager registration, duplicated catalog.
     */
    @I18NMessage("There are at least 2 catalogs with same id {0}. Only one is managed.")
    public static final String EXC_MANAGER_DUPLICATED_CATALOG = "EXC_MANAGER_DUPLICATED_CATALOG";

    /**
     * ActivePivotManager registration, missing pivot instance.
     */
    @I18NMessage("Catalog {0}: The activepivot instance {1} is not contained is the manager.")
    public static final String EXC_MANAGER_MISSING_PIVOT = "EXC_MANAGER_MISSING_PIVOT";

    /**
     * ActivePivotManager is cleared.
     */
    @I18NMessage("The ActivePivotManager is cleared.")
    public static final String INFO_MANAGER_CLEAR = "INFO_MANAGER_CLEAR";
    // /SECTION

    // SECTION Schema
    /**
     * Failure during Schema instantiation
     */
    @I18NMessage("The Schema s instance {0} was unable to properly initialize itself with the given parameters.")
    public static final String EXC_SCHEMA_INIT = "EXC_SCHEMA_INIT";

    /**
     * Null schema instance
     */
    @I18NMessage("The schema instance is null")
    public static final String EXC_NULL_SCHEMA = "EXC_NULL_SCHEMA";

    /**
     * No partitioning found for a store
     */
    @I18NMessage("Unable to find partitioning for store {0}")
    public static final String EXC_MISSING_PARTITIONING = "EXC_MISSING_PARTITIONING";

    /**
     * No partitioning found for a selection
     */
    @I18NMessage("Unable to find partitioning for selection {0}. Available selections are: {1}")
    public static final String EXC_MISSING_SELECTION_PARTITIONING = "EXC_MISSING_SELECTION_PARTITIONING";

    /**
     * Cannot add values when the result collection has already been created
     */
    @I18NMessage("Cannot add new values: result iterator already instanciated")
    public static final String EXC_CANNOT_ADD_VALUES = "EXC_CANNOT_ADD_VALUES";
    // /SECTION

    // SECTION ActivePivot
    /**
     * Illegal actions according to the current ActivePivot state in the lifecycle.
     */
    @I18NMessage("This action is forbidden at state -> {0}.")
    public static final String EXC_PIVOT_ILLEGAL_STATE = "EXC_PIVOT_ILLEGAL_STATE";

    /**
     * Failure during ActivePivot instantiation
     */
    @I18NMessage("The ActivePivot s instance {0} was unable to properly initialize itself with the given parameters.")
    public static final String EXC_PIVOT_INIT = "EXC_PIVOT_INIT";

    /**
     * ActivePivot instance is cleared.
     */
    @I18NMessage("The ActivePivot instance [{0}] is cleared.")
    public static final String INFO_PIVOT_CLEAR = "INFO_PIVOT_CLEAR";
    // /SECTION

    // SECTION Classification
    /**
     * Exception while applying the calculator.
     */
    @I18NMessage("The calculator has thrown an exception during the evaluation of the object: {0}")
    public static final String EXC_CLASSIFICATION_CALCULATOR_EXCEPTION = "EXC_CLASSIFICATION_CALCULATOR_EXCEPTION";

    /**
     * The calculator returned a null list of results.
     */
    @I18NMessage("The list of results at the exit of the calculator is NULL. Impossible to classify the object {0}.")
    public static final String EXC_CLASSIFICATION_NULL_RESULTS = "EXC_CLASSIFICATION_NULL_RESULTS";

    /**
     * Four arguments, used in this order: field, property, contribution key, contribution value.
     * The backslash-n pair is kept as text, as noted on EXC_SCHEMA_UNAVAILABLE_PROPERTY.
     */
    @I18NMessage("Classification failure for field \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\n"
            + "Contribution key: \"{2}\", Contribution value: \"{3}\".")
    public static final String EXC_CLASSIF_BASE_FAILED_INTROSPECTION = "EXC_CLASSIF_BASE_FAILED_INTROSPECTION";

    /**
     * Same four arguments as the introspection failure above. This one is for a mandatory property
     * that was not found.
     */
    @I18NMessage("Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found.\\n"
            + "Contribution key: \"{2}\", Contribution value: \"{3}\".")
    public static final String EXC_CLASSIF_BASE_NULL_VALUE = "EXC_CLASSIF_BASE_NULL_VALUE";

    /**
     * Five arguments. The fifth, {4}, is the calculator result, placed after the same four used by
     * the base messages.
     */
    @I18NMessage("Classification failure for field \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\n"
            + "Contribution key: \"{2}\", Contribution value: \"{3}\", Calculator result: \"{4}\".")
    public static final String EXC_CLASSIF_RESULT_FAILED_INTROSPECTION = "EXC_CLASSIF_RESULT_FAILED_INTROSPECTION";

    /**
     * Five arguments, as in the result introspection message. Here the calculator result follows
     * an arrow instead of being quoted.
     */
    @I18NMessage("Classification failure for field \"{0}\": the mandatory property \"{1}\" is not found.\\n"
            + "Contribution key: \"{2}\", Contribution value: \"{3}\", Calculator result -> {4}.")
    public static final String EXC_CLASSIF_RESULT_NULL_VALUE = "EXC_CLASSIF_RESULT_NULL_VALUE";

    /**
     * Three arguments: level, property, contribution value. There is no contribution key, unlike
     * the field variants.
     */
    @I18NMessage("Classification failure for level \"{0}\": the property \"{1}\" failed introspecting the contribution value.\\n"
            + "Contribution value: \"{2}\".")
    public static final String EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION = "EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION";

    /**
     * Three arguments, as in the object introspection message. This one is for a property that
     * returned null.
     */
    @I18NMessage("Classification failure for level \"{0}\": the property \"{1}\" returns a null instance.\\n"
            + "Contribution value: \"{2}\".")
    public static final String EXC_CLASSIF_OBJECT_NULL_VALUE = "EXC_CLASSIF_OBJECT_NULL_VALUE";
    // /SECTION

    // /SECTION AxisHierarchyImpl
    /**
     * Type not match
     */
    @I18NMessage("Type does not match.")
    public static final String EXC_AXIS_TYPE_MISMATCH = "EXC_AXIS_TYPE_MISMATCH";

    /**
     * No such member
     */
    @I18NMessage("The member {0} was not found in the children of the axis member {1} in hierarchy {2}.")
    public static final String EXC_AXIS_NO_SUCH_MEMBER = "EXC_AXIS_NO_SUCH_MEMBER";

    /**
     * Exception with Post-Processor.
     */
    @I18NMessage("PostProcessor {0}: an exception occured during initialization with the following properties {1}")
    public static final String EXC_INIT_PP = "EXC_INIT_PP";

    /**
     * Exception with Post-Processor.
     */
    @I18NMessage("An exception occured during evaluation of post-processed measure {0} on location {1}")
    public static final String EXC_PP_EVALUATION = "EXC_PP_EVALUATION";

    /**
     * One argument: the measure name that already exists.
     */
    @I18NMessage("Trying to add a new post-processed measure but measure name already exists : {0}")
    public static final String EXC_PP_DUPLICATE_NAME = "EXC_PP_DUPLICATE_NAME";

    /**
     * One argument: the cube, or the measure, being rejected.
     */
    @I18NMessage("Additional measures are not supported on polymorphic cubes : {0}")
    public static final String EXC_ADDITIONAL_MEASURE_POLYMORPHIC = "EXC_ADDITIONAL_MEASURE_POLYMORPHIC";

    // /SECTION Aggregation Functions
    /**
     * Illegal Argument in aggregation function
     */
    @I18NMessage("Illegal argument in aggregation function : {0}.")
    public static final String EXC_AGGFUN_ILLEGAL_ARG = "EXC_AGGFUN_ILLEGAL_ARG";

    /**
     * Null Argument in aggregation function
     */
    @I18NMessage("Null argument in aggregation function : {0}.")
    public static final String EXC_AGGFUN_NULL_ARG = "EXC_AGGFUN_NULL_ARG";

    /**
     * Vector sizes mismatch
     */
    @I18NMessage("Vectors must be same length - current: [{0}] input: [{1}].")
    public static final String EXC_AGGFUN_VECTOR_SIZE_MISMATCH = "EXC_AGGFUN_VECTOR_SIZE_MISMATCH";

    /**
     * Unexpected inconsistency
     */
    @I18NMessage("Unexpected inconsistency in aggregation function : {0}.")
    public static final String EXC_AGGFUN_UNEXPECTED_INCONSISTENCY = "EXC_AGGFUN_UNEXPECTED_INCONSISTENCY";
    // /SECTION

    // /SECTION Aggregates Storage
    /**
     * Exception during a contribution task.
     */
    @I18NMessage("An exception has been raised during a contribution task.")
    public static final String EXC_STORAGE_CONTRIBUTION = "EXC_STORAGE_CONTRIBUTION";

    /**
     * Exception during a merge task.
     */
    @I18NMessage("An exception has been raised during a merge task.")
    public static final String EXC_STORAGE_MERGE = "EXC_STORAGE_MERGE";

    /**
     * Exception during aggregators retrieval.
     */
    @I18NMessage("An exception has been raised when retrieving aggregators.")
    public static final String EXC_STORAGE_AGGREGATORS_RETRIEVAL = "EXC_STORAGE_AGGREGATORS_RETRIEVAL";

    /**
     * Exception while clearing the aggregator storage.
     */
    @I18NMessage("An exception has been raised when clearing the aggregator storage")
    public static final String EXC_STORAGE_CLEARING = "EXC_STORAGE_CLEARING";

    /**
     * Object_NOT_Found
     */
    @I18NMessage("Can not find {0} in aggregatorMap.")
    public static final String EXC_STORAGE_OBJECT_NOT_FOUND = "EXC_STORAGE_OBJECT_NOT_FOUND";

    /**
     * Removal issue during merging 2 cubes.
     */
    @I18NMessage("Removal issue during merging 2 cubes.")
    public static final String EXC_STORAGE_MERGE_REMOVAL = "EXC_STORAGE_MERGE_REMOVAL";

    /**
     * Merge not supported
     */
    @I18NMessage("Could not merge a cube of type {0}.")
    public static final String EXC_STORAGE_MERGE_NOT_SUPPORTED = "EXC_STORAGE_MERGE_NOT_SUPPORTED";

    /**
     * Storage contain unconsistencies
     */
    @I18NMessage("Unconsistencies has been uncountered inside the aggregator storage.")
    public static final String EXC_STORAGE_UNCONSISTENCIES = "EXC_STORAGE_UNCONSISTENCIES";

    /**
     * Cache has thrown an exception
     */
    @I18NMessage("An exception has been raised by the cache of aggregators.")
    public static final String EXC_STORAGE_CACHE_EXCEPTION = "EXC_STORAGE_CACHE_EXCEPTION";

    /**
     * Trying to disaggregate from empty row
     */
    @I18NMessage("Trying to disaggregate from empty row: {0}")
    public static final String EXC_STORAGE_AGGREGATORS_REMOVAL = "EXC_STORAGE_AGGREGATORS_REMOVAL";

    /**
     * Trying to disaggregate an unknonw ID
     */
    @I18NMessage("Trying to disaggregate an unknown point (contribution {1} on {2}):  {0}")
    public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_UNKNOWN_POINT =
            "EXC_STORAGE_AGGREGATORS_REMOVAL_UNKNOWN_POINT";

    /**
     * Trying to disaggregate too many contributions
     */
    @I18NMessage("Trying to disaggregate too many contirbutions:  {0}")
    public static final String EXC_STORAGE_AGGREGATORS_REMOVAL_TOO_MANY = "EXC_STORAGE_AGGREGATORS_REMOVAL_TOO_MANY";

    /**
     * Trying to remove/insert partial providers direcly
     */
    @I18NMessage("Partial providers must be registered on the base once and for all.")
    public static final String EXC_STORAGE_REGISTER_PARTIAL_PROVIDERS = "EXC_STORAGE_REGISTER_PARTIAL_PROVIDERS";

    /**
     * Unexpected partitioning.
     */
    @I18NMessage("Unexpected partitioning {0}")
    public static final String EXC_STORAGE_UNEXPECTED_PARTITIONING = "EXC_STORAGE_UNEXPECTED_PARTITIONING";

    /**
     * Incompatible transaction pools defined on NUMA partitions
     */
    @I18NMessage("Incompatible transaction pools for bitmap partition {0} and datastore partition {1}.")
    public static final String WARN_STORAGE_NUMA_POOLS = "WARN_STORAGE_NUMA_POOLS";
    // /SECTION

    /**
     * Invalid license.
     */
    @I18NMessage("ActivePivot cannot perform the operation because its license is not valid.")
    public static final String EXC_INVALID_LICENSE_OPS = "EXC_INVALID_LICENSE_OPS";

    /**
     * No license could be found.
     */
    @I18NMessage("No license could be found in the current environment.")
    public static final String EXC_NO_LICENSE = "EXC_NO_LICENSE";

    /**
     * Corrupted license.
     */
    @I18NMessage("The license is corrupted, please contact Acme Analytics Inc. support team.")
    public static final String EXC_CORRUPTED_LICENSE = "EXC_CORRUPTED_LICENSE";

    /**
     * Expired license.
     */
    @I18NMessage("Your license has expired, please contact Acme Analytics Inc. to have a new one.")
    public static final String EXC_EXPIRED_LICENSE = "EXC_EXPIRED_LICENSE";

    /**
     * Wrong mac address (locked license).
     */
    @I18NMessage("Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1}).")
    public static final String EXC_MAC_LICENSE = "EXC_MAC_LICENSE";

    /**
     * Wrong host address (locked license).
     */
    @I18NMessage("Your license is bound to another machine (your hostname: {0}, license hostname: {1}).")
    public static final String EXC_HOST_LICENSE = "EXC_HOST_LICENSE";

    /**
     * Wrong IP address (locked license).
     */
    @I18NMessage("Your license is bound to another machine (your IP Address: {0}, license IP Address: {1}).")
    public static final String EXC_IP_LICENSE = "EXC_IP_LICENSE";

    /**
     * impossible to check the license credentials (disabled network adapter).
     */
    @I18NMessage("Your license credentials could not be checked, the network adpater seems to be disabled.")
    public static final String EXC_UNIDENTIFIED_LICENSE = "EXC_UNIDENTIFIED_LICENSE";

    /**
     * Too many cores (locked license).
     */
    @I18NMessage("You have exceeded your allowed number of processors. Please contact Acme Analytics Inc. support team.")
    public static final String EXC_CORE_EXCEEDED_LICENSE = "EXC_CORE_EXCEEDED_LICENSE";

    /**
     * Checking the environment variable 'ACTIVEPIVOT_LICENSE'
     */
    @I18NMessage("Checking the environment variable ACTIVEPIVOT_LICENSE")
    public static final String INFO_ENV_VAR = "INFO_ENV_VAR";

    /**
     * Location of the license file pointed to by 'ACTIVEPIVOT_LICENSE'
     */
    @I18NMessage("Use env var ACTIVEPIVOT_LICENSE, License is located under {0}")
    public static final String INFO_ENV_VAR_FILE = "INFO_ENV_VAR_FILE";

    /**
     * envirenement variable 'ACTIVEPIVOT_LICENSE' not set
     */
    @I18NMessage("The environment variable ACTIVEPIVOT_LICENSE is not set.")
    public static final String EXC_ENV_VAR = "EXC_ENV_VAR";

    /**
     * license in a file pointed with 'ACTIVEPIVOT_LICENSE' does not exist
     */
    @I18NMessage("Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but the file is not found.")
    public static final String EXC_ENV_VAR_FILE_NOT_FOUND = "EXC_ENV_VAR_FILE_NOT_FOUND";

    /**
     * license in a file pointed with 'ACTIVEPIVOT_LICENSE' throw IOException
     */
    @I18NMessage("Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but there s an I/O exception.")
    public static final String EXC_ENV_VAR_IO = "EXC_ENV_VAR_IO";

    /**
     * license in a file pointed with 'ACTIVEPIVOT_LICENSE'Security exception
     */
    @I18NMessage("Use env var ACTIVEPIVOT_LICENSE, The environment variable ACTIVEPIVOT_LICENSE is set to {0} , but there s a SecurityManager exception file can not be read.")
    public static final String EXC_ENV_VAR_SECURITY = "EXC_ENV_VAR_SECURITY";

    /**
     * invalid restricions in the license
     */
    @I18NMessage("The license is not valid due to bad restrictions. Please contact Acme Analytics Inc. support team.")
    public static final String EXC_UNRESTRICTED_LICENSE = "EXC_UNRESTRICTED_LICENSE";

    /**
     * Unknown host.
     */
    @I18NMessage("Unable to obtain Hostname because of UnknownHostException.")
    public static final String EXC_UNKNOWN_HOST = "EXC_UNKNOWN_HOST";

    /**
     * Unknown host.
     */
    @I18NMessage("Unable to obtain Ip because of UnknownHostException.")
    public static final String EXC_UNKNOWN_IP = "EXC_UNKNOWN_IP";

    /**
     * Cannot broadcast information.
     */
    @I18NMessage("Unable to broadcast license information.")
    public static final String EXC_BROADCAST = "EXC_BROADCAST";
    // /SECTION License

    // SECTION Dynamic formulas
    /**
     * String formula parser
     */
    @I18NMessage("Unable to parse the string formula. Error found on the parameter: {0}.")
    public static final String EXC_PARSING_STRING = "EXC_PARSING_STRING";

    /**
     * Could not identify member in hierarchy
     */
    @I18NMessage("Formula <{0}>: impossible to identify member: <{1}>")
    public static final String EXC_MEMBER_VALIDATION = "EXC_MEMBER_VALIDATION";

    /**
     * Unable to create sub-formula
     */
    @I18NMessage("Formula <{0}> impossible to create sub-formula <{1}>")
    public static final String EXC_SUBFORMULA_EXPRESSION = "EXC_SUBFORMULA_EXPRESSION";

    /**
     * Wrong number of operands
     */
    @I18NMessage("Formula evaluation exception: the operator {0} takes {1} operands but the current number of evaluated operands accumulated is {2}.")
    public static final String EXC_WRONG_NO_OPERANDS = "EXC_WRONG_NO_OPERANDS";

    /**
     * Wrong number of results
     */
    @I18NMessage("{0} results was found at the end of the dynamic formula evaluation it should be only one. Please review your formula: {1}")
    public static final String EXC_WRONG_NO_RESULTS = "EXC_WRONG_NO_RESULTS";

    // /SECTION Dynamic formulas

    /**
     * Too many executors
     */
    @I18NMessage("The number of transaction executors exceed the allowed size of {0}")
    public static final String EXC_TRANSACTION_EXECUTORS_EXCEEDED = "EXC_TRANSACTION_EXECUTORS_EXCEEDED";

    /**
     * Too many executors
     */
    @I18NMessage("The number of queries executors exceed the allowed size of {0}")
    public static final String EXC_QUERIES_EXECUTORS_EXCEEDED = "EXC_QUERIES_EXECUTORS_EXCEEDED";

    // SECTION Data Sampling
    @I18NMessage("No input field identified.")
    public static final String EXC_CFG_NO_FIELD = "EXC_CFG_NO_FIELD";

    /**
     * Multiple input fields on the same hierarchy.
     */
    @I18NMessage("Multiple fields on the same hierarchy are not supported.")
    public static final String EXC_CFG_MULT_FIELD_HIER = "EXC_CFG_MULT_FIELD_HIER";

    /**
     * Exception while reading the discriminator values.
     */
    @I18NMessage("Null discriminator values are not supported.")
    public static final String EXC_NULL_DISCR_VALUE = "EXC_NULL_DISCR_VALUE";

    /**
     * Exception while reading the discriminator values.
     */
    @I18NMessage("Collection<?> type discriminator values are not supported")
    public static final String EXC_COLLEC_DISCR_VALUE = "EXC_COLLEC_DISCR_VALUE";

    /**
     * Exception during the location expansion in the read method.
     */
    @I18NMessage("An exception occured while expanding the locations.")
    public static final String EXC_DISCR_EXPAND = "EXC_DISCR_EXPAND";

    /**
     * A configured field was not found in the cube.
     */
    @I18NMessage("One of the fields from {0} was not found in the cube {1}")
    public static final String EXC_CFG_NOT_FOUND = "EXC_CFG_NOT_FOUND";

    /**
     * Unexpected column type.
     */
    @I18NMessage("Unexpected column type {0}, expected {1}.")
    public static final String EXC_UNEXPECTED_COL_TYPE = "EXC_UNEXPECTED_COL_TYPE";

    /**
     * Failure in column manager.
     */
    @I18NMessage("Failure when setting up the column manager.")
    public static final String EXC_COLMGR_SETUP_FAILURE = "EXC_COLMGR_SETUP_FAILURE";

    /**
     * Failure when instantiating swap manager.
     */
    @I18NMessage("Failure when instantiating swap manager with plugin key {0}.")
    public static final String EXC_SWAPMGR_INSTANTIATION = "EXC_SWAPMGR_INSTANTIATION";
    // /SECTION Data Sampling

    @I18NMessage("In analysis hierarchy {0} the levels must define a non null default discriminator.")
    public static final String EXC_NULL_DEFAULT_DISCRIMINATOR = "EXC_NULL_DEFAULT_DISCRIMINATOR";

    /**
     * Two arguments: the analysis hierarchy, then the reserved keyword that was reused.
     */
    @I18NMessage(
            "A default discriminator in Analysis Hierarchy {0} tried to reuse a reserved keyword: {1}."
    )
    public static final String EXC_RESERVED_DEFAULT_DISCRIMINATOR = "EXC_RESERVED_DEFAULT_DISCRIMINATOR";

    // SECTION Initialization of components
    /**
     * Component rebuild failure, as only one build per component can be launched at once.
     */
    @I18NMessage("Rebuild of component {0} failed because previous transaction is not finished. Dependencies are: {1}.")
    public static final String EXC_REBUILD_FAILED = "EXC_REBUILD_FAILED";

    // /SECTION Initialization of components

    // SECTION Stream2Position
    /**
     * Something went wrong while computing the affected points of the Stream2Position measure.
     */
    @I18NMessage("Error while computing the impact of the following transaction on the Stream2Position measure: {0}")
    public static final String S2P_TRANS_IMPACT_EXC = "S2P_TRANS_IMPACT_EXC";

    /**
     * One argument: the schema, printed in brackets as a prefix.
     */
    @I18NMessage("[Schema {0}]: No datastore is defined. Create a generic datastore ")
    public static final String NO_DATASTORE = "NO_DATASTORE";

    /**
     * There is no underlying pivot for the analysis tree.
     */
    @I18NMessage("[{0}]: unable to retrieve the underlying pivot: {1}")
    public static final String EXC_NO_UNDERLYING_PIVOT = "EXC_NO_UNDERLYING_PIVOT";

    /**
     * One argument: the hierarchy. This message and the two below it share the same one-argument
     * shape.
     */
    @I18NMessage("Error with hierarchy {0}")
    public static final String EXC_HIERARCHY_CONTRIBUTION = "EXC_HIERARCHY_CONTRIBUTION";

    /**
     * One argument: the dimension.
     */
    @I18NMessage("Error with dimension {0}")
    public static final String EXC_DIMENSION_CONTRIBUTION = "EXC_DIMENSION_CONTRIBUTION";

    /**
     * One argument: the cube.
     */
    @I18NMessage("Error with cube {0}")
    public static final String EXC_CUBE_CONTRIBUTION = "EXC_CUBE_CONTRIBUTION";

    /**
     * Four arguments: hierarchy, cube, condition, then a detail. This is the error counterpart of
     * WARNING_FACTLESS_HIERARCHY below.
     */
    @I18NMessage("We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}: {3}")
    public static final String EXC_FACTLESS_HIERARCHY = "EXC_FACTLESS_HIERARCHY";

    /**
     * Same four arguments as EXC_FACTLESS_HIERARCHY. The text says the hierarchy simply stays
     * non-factless rather than failing.
     */
    @I18NMessage(
            "We were unable to make the hierarchy {0} of cube {1} factless because of condition {2}. This hierarchy will not be factless {3}")
    public static final String WARNING_FACTLESS_HIERARCHY = "WARNING_FACTLESS_HIERARCHY";

    /**
     * unable to make a factless hierarchy because unable to have access to the base store to dig the discriminator
     */
    @I18NMessage("The hierarchy {0} cannot be factless because it needs to have access to the base store of the schema: "
            + " in the stores tree, the base store of the schema is the highest common ancestor of the stores the levels are on.")
    public static final String EXC_FACTLESS_BASE_STORE = "EXC_FACTLESS_BASE_STORE";

    /**
     * Three arguments: hierarchy, plugin key, cube. The next key is the warning form for
     * hierarchies that use introspection.
     */
    @I18NMessage("To have the analysis hierarchy {0} (pluginKey= {1}) of cube {2} be factless, "
            + "its levels have to be declared in the hierarchy description.")
    public static final String EXC_FACTLESS_ANALYSIS_HIERARCHY = "EXC_FACTLESS_ANALYSIS_HIERARCHY";

    /**
     * Same three arguments as EXC_FACTLESS_ANALYSIS_HIERARCHY.
     */
    @I18NMessage("If the analysis hierarchy {0} (pluginKey= {1}) of cube {2} uses introspection and needs to be factless "
            + "then its levels have to be declared in the hierarchy description")
    public static final String WARNING_FACTLESS_ANALYSIS_HIERARCHY = "WARNING_FACTLESS_ANALYSIS_HIERARCHY";

    /**
     * Three arguments: the selection field, the level, then the fields that are available.
     */
    @I18NMessage("Cannot find selection field {0}  for the level {1}. Available fields in the selection are {2}")
    public static final String EXC_UNKNOWN_FIELD_FOR_LEVEL = "EXC_UNKNOWN_FIELD_FOR_LEVEL";

    /**
     * One argument: the condition that spans more than one listener.
     */
    @I18NMessage("The filtered cube condition {0} is on multiple listeners. This is not supported.")
    public static final String EXC_INVALID_CONDITION = "EXC_INVALID_CONDITION";

    /**
     * One argument: the selection fields that contain references.
     */
    @I18NMessage("Cannot create generic datastore when selection fields contain references: {0}")
    public static final String EXC_INVALID_FIELD_GENERIC_DATASTORE =
            "EXC_INVALID_FIELD_GENERIC_DATASTORE";

    /**
     * Takes no arguments, so the interruption cause has to be logged alongside it.
     */
    @I18NMessage("Interrupted contribution task")
    public static final String EXC_CONTRIBUTION = "EXC_CONTRIBUTION";

    /**
     * Analysis hierarchy without the all member enabled.
     */
    @I18NMessage("The Analysis Hierarchy {0} must have all member enabled")
    public static final String CONFIG_ALL_MEMBERS_ANALYSIS_HIERARCHY = "CONFIG_ALL_MEMBERS_ANALYSIS_HIERARCHY";

    /**
     * Unable to find the plugin.
     */
    @I18NMessage("Impossible to create calculated drillthrough columns because the plugin {0} is not defined.")
    public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN =
            "EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN";

    /**
     * Unable to find the plugin value.
     */
    @I18NMessage("Impossible to create a calculated drillthrough column because the plugin value {0} is not defined.")
    public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN_VALUE =
            "EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN_VALUE";

    /**
     * Unable to find the plugin.
     */
    @I18NMessage("Impossible to create calculated drillthrough column set because the plugin {0} is not defined.")
    public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN =
            "EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN";

    /**
     * Unable to find the plugin value.
     */
    @I18NMessage("Impossible to create a calculated drillthrough column set because the plugin value {0} is not defined.")
    public static final String EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN_VALUE =
            "EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN_VALUE";

    /**
     * The equality check named in the text is on a clone compared with its original. Such a check
     * relies on equals() and hashCode() agreeing in the class of the context value.
     */
    @I18NMessage("Uncompliant context value : the clone of a context value should be equal to the value it was cloned from."
            + " Please check equals() and hashCode() methods in the class {}.")
    public static final String EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS = "EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS";

    // /SECTION

    /**
     * Returns a logger associated to the current defined class.
     *
     * @param clazz the class name
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz) {
        // The logger is named after the class and bound to BUNDLE, so message keys logged through
        // it are resolved to localized text. java.util.logging throws MissingResourceException if
        // the bundle cannot be found. It throws IllegalArgumentException if a logger with this
        // name was already bound to a different bundle. A null clazz fails with
        // NullPointerException on getName().
        return Logger.getLogger(clazz.getName(), BUNDLE);
    }

}
