package com.syvirel.biz.pivot.definitions;

/**
 * <p>
 * The calculated measure description.
 * </p>
 */
public interface IPostProcessorDescription extends IMeasureMemberDescription, IPluginDefinition {

	/**
	 * Underlying measures key.
	 */
	String UNDERLYING_MEASURES = "underlyingMeasures";

	/**
	 * Continuous query handler keys key.
	 */
	String CONTINUOUS_QUERY_HANDLER_KEYS = "continuousQueryHandlerKeys";


	/**
	 * Gets the underlying measures used for the post processor's computations.
	 *
	 * @return Underlying measures
	 */
	String getUnderlyingMeasures();

	/**
	 * Gets the handler that are applied when a measure is injected
	 * to the post-processor's result.
	 *
	 * @return The handlers
	 */
	String getContinuousQueryHandlers();

	/**
	 * Setter for the underlying measures used for the post processor's
	 * computations.
	 *
	 * @param measures Underlying measures
	 */
	void setUnderlyingMeasures(String measures);

	/**
	 * Setter for the handlers which are applied when a measure is injected
	 * to the post-processor's result.
	 *
	 *  @param handlers Handlers
	 */
	void setContinuousQueryHandlers(String handlers);

}
