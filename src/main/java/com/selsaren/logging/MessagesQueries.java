package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Enumeration of messages used for internationalization of logs and exceptions.
 */
@I18NResourceBundle(baseName = MessagesQueries.BUNDLE)
public class MessagesQueries {

	/** Name of the resource bundle associated with this Class. */
	public static final String BUNDLE = "activepivot-queries";

	/**
	 * Message displayed when an ActivePivot has no {@link com.syvirel.biz.pivot.IActivePivotIndexer}.
	 */
	@I18NMessage("There is no indexer attached to this ActivePivot {0}.")
	public static final String EXC_PIVOT_NO_INDEXER = "EXC_PIVOT_NO_INDEXER";

	/**
	 * Message displayed when a {@link com.syvirel.fwk.query.QueryException} is thrown when evaluating a
	 * post-processor.
	 */
	@I18NMessage("An exception was thrown when evaluating a post-processed measure.")
	public static final String EXC_POST_PROCESSOR_EVALUATION = "EXC_POST_PROCESSOR_EVALUATION";

	/**
	 * Message to warn that the maximum number of lines for a drill through has been exceeded
	 */
	@I18NMessage("The maximum number of authorized rows ({0}) has been exceeded by a drillthrough")
	public static final String EXC_DRILLTHROUGH_MAX_REACHED = "EXC_DRILLTHROUGH_MAX_REACHED";

	/**
	 * Message displayed when a non-granted measure is asked
	 */
	@I18NMessage("Query {0} asked measure {1} which is not granted")
	public static final String NON_GRANTED_MEASURE = "NON_GRANTED_MEASURE";

	/**
	 * Message displayed when a continuous query can't be register because the indexer of the session associated to the
	 * query is null
	 */
	@I18NMessage("Continuous query {0} of type {1}. \\nImpossible to register to the indexer because not defined in the ActivePivot s session {2}.")
	public static final String EXC_CONTINUOUS_QUERY_NULL_INDEXER = "EXC_CONTINUOUS_QUERY_NULL_INDEXER";

	/**
	 * Message displayed when trying to unregister a {@link com.syvirel.biz.pivot.query.impl.AbstractContinuousQuery}
	 * but never registered
	 */
	@I18NMessage("Continuous query {0} cannot unregister from stream {1} since it was never registered")
	public static final String EXC_CONTINUOUS_QUERY_NOT_REGISTERED = "EXC_CONTINUOUS_QUERY_NOT_REGISTERED";

	/**
	 * Message displayed when a {@link com.syvirel.fwk.query.QueryException} occured during a transform issued from a
	 * {@link com.syvirel.biz.pivot.query.impl.BaseContinuousQuery} .
	 */
	@I18NMessage("Exception during transform in the continuous query: {0}")
	public static final String EXC_CONTINUOUS_QUERY_TRANSFORM = "EXC_CONTINUOUS_QUERY_TRANSFORM";

	/**
	 * Message displayed when the ACache is trying to compute multiple time the same expression.
	 */
	@I18NMessage("The aggregate for measure {0} and location {1} is being computed multiple times in the same query")
	public static final String EXC_ACACHE_MULTIPLE_CALC = "EXC_ACACHE_MULTIPLE_CALC";

	/**
	 * Message displayed when the cellset hierarchies are not defined in a negative cellset
	 */
	@I18NMessage("Malformed negative cellSet: hierarchies are null.")
	public static final String EXC_NEGATIVE_CELLSET_MISSING_HIERARCHIES = "EXC_NEGATIVE_CELLSET_MISSING_HIERARCHIES";

	/**
	 * Message displayed when a point candidate does not target a single leaf
	 */
	@I18NMessage("Invalid removed point candidate {0}. Wilcards are not allowed")
	public static final String EXC_NEGATIVE_CELLSET_INVALID_REMOVED_POINT_CANDIDATE = "EXC_NEGATIVE_CELLSET_INVALID_REMOVED_POINT_CANDIDATE";

	/**
	 * The key text asks the reader to enable assertions. The more detailed description of the
	 * conflicting locations is expected to come from an assert elsewhere, while this message stays
	 * generic and takes no arguments. A caller may therefore pass an empty argument list. Adding a
	 * placeholder here would require every caller to start supplying a value.
	 */
	@I18NMessage("A PointScope can be associated to only one Location. Enable assertions to get a more detailed message.")
	public static final String EXC_POINT_SCOPE = "EXC_POINT_SCOPE";

	/**
	 * Exception thrown when multiple epochs are specified in a queries's selections
	 */
	@I18NMessage("Invalid epoch coordinates. Only one epoch is allowed, but found {0}")
	public static final String EXC_MULTIPLE_EPOCHS = "EXC_MULTIPLE_EPOCHS";

	/**
	 * Exception thrown when multiple what-if scenarios are specified in a queries's selections
	 */
	@I18NMessage("Invalid What-If selections. Only one What-If selection is allowed, but found {0}")
	public static final String EXC_MULTIPLE_BRANCHES = "EXC_MULTIPLE_BRANCHES";

	/**
	 * Exception thrown when a wildcard is specified in epoch selection
	 */
	@I18NMessage("Invalid epoch coordinates {0}. Wildcards are not allowed")
	public static final String EXC_NULL_EPOCH = "EXC_NULL_EPOCH";

	/**
	 * Exception thrown when a wildcard is specified in what-if selection
	 */
	@I18NMessage("Invalid What-If selections {0}. Wildcards are not allowed")
	public static final String EXC_NULL_BRANCH = "EXC_NULL_BRANCH";

	/**
	 * Exception thrown when a non-granted epoch is specified in queries's selections
	 */
	@I18NMessage("Invalid epoch coordinate {0}. This epoch is not granted")
	public static final String EXC_EPOCH_NOT_GRANTED = "EXC_EPOCH_NOT_GRANTED";

	/**
	 * Method to get the logger associated to this class.
	 */
	public static Logger getLogger(Class<?> aClass) {
		// The logger is bound to the "activepivot-queries" bundle. Loggers are cached per class
		// name, and the first bundle attached to a name stays with it. Asking for the same class
		// through MessagesDistribution or MessagesTransactions afterwards throws
		// IllegalArgumentException. Keys from this class resolve only through a logger obtained
		// here. A key logged through a logger bound to another bundle will not be found in that
		// bundle.
		return Logger.getLogger(aClass.getName(), BUNDLE);
	}
}
