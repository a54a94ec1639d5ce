package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Set;

/**
 * {@link IStatistics} Base Class for {@link StoreContinuousQueryStatistics} and {@link CubeContinuousQueryStatistics}.
 */
public abstract class ACrossedStreamContinuousQueryStatistics extends AContinuousQueryStatistics implements IStatistics {

	/**
	 * Impacts computing (with stream name) - latest
	 */
	static final String LATEST_COMPUTE_IMPACTS_STREAM = "Compute impacts - latest (with stream)";

	/**
	 * Impacts computing (with stream name) - max
	 */
	static final String MAX_COMPUTE_IMPACTS_STREAM = "Compute impacts - max (with stream)";

	/**
	 * Evaluation (with stream name) - latest
	 */
	static final String LATEST_QUERY_EVALUATION_STREAM = "Evaluation - latest (with stream)";

	/**
	 * Evaluation (with stream name) - max
	 */
	static final String MAX_QUERY_EVALUATION_STREAM = "Evaluation - max (with stream)";

	/**
	 * Publication (with stream name) - latest
	 */
	static final String LATEST_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - latest (with stream)";

	/**
	 * Publication (with stream name) - max
	 */
	static final String MAX_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - max (with stream)";

	/**
	 * Total (with stream name) - latest
	 */
	static final String LATEST_QUERY_TOTAL_STREAM = "Total - latest (with stream)";

	/**
	 * Total (with stream name) - max
	 */
	static final String MAX_QUERY_TOTAL_STREAM = "Total - max (with stream)";

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------

	/**
	 * Continuous query registration timing
	 */
	protected final EventStatistics registrationTimingStatistics =
			new EventStatistics("registration timing");

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public ACrossedStreamContinuousQueryStatistics() {
		// The default name only labels the statistics. Every statistic is registered by the other
		// constructor, so both constructors expose the same set.
		this("Generic statistics for crossed-stream continuous query");
	}

	/**
	 * Constructor.
	 */
	public ACrossedStreamContinuousQueryStatistics(String name) {
		super(name);

		// This literal must stay identical, ignoring case, to the one tested in getValue, because
		// no shared constant ties the two together.
		registerStandaloneStatistic("Registration - latest (ms)");
		// The stream-qualified names use the same constants that getType and getValue match on, so
		// renaming a constant changes the registered name and the looked-up name together.
		registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_STREAM);
		registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_STREAM);
		registerStandaloneStatistic(LATEST_QUERY_EVALUATION_STREAM);
		registerStandaloneStatistic(MAX_QUERY_EVALUATION_STREAM);
		registerStandaloneStatistic(LATEST_QUERY_UPDATE_PUBLICATION_STREAM);
		registerStandaloneStatistic(MAX_QUERY_UPDATE_PUBLICATION_STREAM);
		registerStandaloneStatistic(LATEST_QUERY_TOTAL_STREAM);
		registerStandaloneStatistic(MAX_QUERY_TOTAL_STREAM);
	}


	// ------------------------------------------------------------------------
	// Statistics settings
	// ------------------------------------------------------------------------

	@Override
	protected void enableStandaloneStatistics() {
		// The registration timing belongs to this class, so it is switched on here before super
		// switches on the inherited statistics.
		registrationTimingStatistics.enableAll();
		
		super.enableStandaloneStatistics();
	}

	@Override
	protected void reset() {
		registrationTimingStatistics.reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		registrationTimingStatistics.disableAll();
		
		super.disableStandaloneStatistics();
	}

	// ------------------------------------------------------------------------
	// Statistics access methods
	// ------------------------------------------------------------------------

	@Override
	protected Class<?> getType(String statisticName) {

		// Only the stream-qualified names get a type here. They are reported as two-element arrays
		// of stream id and timing. Every other name, including the plain "(ms)" ones, falls
		// through to the parent. Matching ignores case.
		if(statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_STREAM)) {
			return Object[].class;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_STREAM)) {
			return Object[].class;
		}


		return super.getType(statisticName);
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {
		// Each step is exposed in two forms. The "(ms)" name returns the timing alone, and the
		// "(with stream)" name returns {id, timing}, for example {id, 42} for a 42 ms timing. In
		// the pair form, id and timing are read from one TimingWithIdentifier, so they always
		// belong together.
		if(statisticName.equalsIgnoreCase("Registration - latest (ms)")) {
			return getRegistrationDuration();
		}
		if(statisticName.equalsIgnoreCase("Compute impacts - latest (ms)")) {
			return getLatestComputeImpactsDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_STREAM)) {
			TimingWithIdentifier value = getLatestComputeImpactsDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Compute impacts - max (ms)")) {
			return getMaxComputeImpactsDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_STREAM)) {
			TimingWithIdentifier value = getMaxComputeImpactsDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Evaluation - latest (ms)")) {
			return getLatestQueryEvaluationDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_STREAM)) {
			TimingWithIdentifier value = getLatestQueryEvaluationDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Evaluation - max (ms)")) {
			return getMaxQueryEvaluationDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_STREAM)) {
			TimingWithIdentifier value = getMaxQueryEvaluationDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Publication - latest (ms)")) {
			return getLatestQueryUpdatePublicationDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_STREAM)) {
			TimingWithIdentifier value = getLatestQueryUpdatePublicationDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Publication - max (ms)")) {
			return getMaxQueryUpdatePublicationDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_STREAM)) {
			TimingWithIdentifier value = getMaxQueryUpdatePublicationDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Total - latest (ms)")) {
			return getLatestQueryTotalDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_STREAM)) {
			TimingWithIdentifier value = getLatestQueryTotalDuration();
			return new Object[]{ value.id, value.timing };
		}
		if(statisticName.equalsIgnoreCase("Total - max (ms)")) {
			return getMaxQueryTotalDuration().timing;
		}
		if(statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_STREAM)) {
			TimingWithIdentifier value = getMaxQueryTotalDuration();
			return new Object[]{ value.id, value.timing };
		}

		// Names not matched above, ignoring case, are resolved by the parent class.
		return super.getValue(statisticName);
	}

	/**
	 * @return The streams in which continuous queries are registered on this component.
	 */
	public abstract Set<String> getStreams();
	
	/**
	 * @return The latest (ms) continuous query registration duration since the last reset
	 */
	@Override
	public abstract long getRegistrationDuration();
	
	/**
	 * @return the latest continuous query compute impacts duration since the last reset
	 */
	public abstract TimingWithIdentifier getLatestComputeImpactsDuration() ;
	
	/**
	 * @return the max continuous query compute impacts duration since the last reset
	 */
	public abstract TimingWithIdentifier getMaxComputeImpactsDuration();
	
	/**
	 * @return The latest continuous query evaluation duration since the last reset
	 */
	public abstract TimingWithIdentifier getLatestQueryEvaluationDuration();
	
	/**
	 * @return the max continuous query evaluation duration since the last reset
	 */
	public abstract TimingWithIdentifier getMaxQueryEvaluationDuration();
	
	/**
	 * 
	 * @return the latest continuous query update publication duration since the last reset
	 */
	public abstract TimingWithIdentifier getLatestQueryUpdatePublicationDuration();

	
	/**
	 * @return the max continuous query update publication duration since the last reset
	 */
	public abstract TimingWithIdentifier getMaxQueryUpdatePublicationDuration();
	
	/**
	 * @return The latest total continuous query duration since the last reset
	 */
	public abstract TimingWithIdentifier getLatestQueryTotalDuration();

	
	/**
	 * @return the max total continuous query duration since the last reset
	 */
	public abstract TimingWithIdentifier getMaxQueryTotalDuration();

}
