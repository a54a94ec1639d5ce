package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.agg.IAggregationFunction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAdvancedAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.InefficientPrefetchException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The retriever handed to a post processor while one {@link PostProcessedAggregatesRetrieval} is
 * evaluated.
 * <p>
 * It reads the underlying aggregates from the results of the retrievals that were planned (the
 * prefetched ones) and writes the computed values in the result writer of the post processed
 * retrieval. When the post processor asks for aggregates that were not prefetched, they are
 * retrieved on the fly, after the missed prefetch behaviour of the query is applied: nothing
 * ({@link IMissedPrefetchBehavior.Behavior#SILENT SILENT}), a warning
 * ({@link IMissedPrefetchBehavior.Behavior#WARN WARN}) or an
 * {@link InefficientPrefetchException} ({@link IMissedPrefetchBehavior.Behavior#THROW THROW}).
 */
public class AdvancedAggregatesRetriever implements IAdvancedAggregatesRetriever {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(AdvancedAggregatesRetriever.class.getName());

	/** The post processed retrieval being evaluated */
	protected final PostProcessedAggregatesRetrieval retrieval;

	/** Provides the measures by name */
	protected final IMeasuresProvider measuresProvider;

	/** Where the post processed values are written */
	protected final ICompletablePostProcessedRetrievalResultWriter writer;

	/**
	 * Constructor.
	 *
	 * @param retrieval the post processed retrieval being evaluated
	 * @param measuresProvider provides the measures by name
	 */
	public AdvancedAggregatesRetriever(PostProcessedAggregatesRetrieval retrieval, IMeasuresProvider measuresProvider) {
		this.retrieval = retrieval;
		this.measuresProvider = measuresProvider;
		// The writer is created once per retriever, so every write and contribute call below lands
		// in the same post processed result.
		this.writer = retrieval.createPostProcessedResultWriter();
	}

	/**
	 * @return the writer of the post processed values
	 */
	public ICompletablePostProcessedRetrievalResultWriter getWriter() {
		return writer;
	}

	// Retrieval of the underlying aggregates

	@Override
	public IScopedAggregatesRetrievalResult retrieveAggregates(Collection<? extends IAggregatesRetrievalDescription> descriptions) {
		final List<IAggregatesRetrievalDescription> missingRetrievals = new ArrayList<>();
		// Fills missingRetrievals with the descriptions that were not prefetched; the returned
		// result holds only the prefetched ones.
		final ScopedAggregatesRetrievalResult result = retrieval.getUnderlyingResults(descriptions, missingRetrievals);
		if (!missingRetrievals.isEmpty()) {
			// The behaviour is applied before anything is retrieved on the fly, so with THROW the
			// exception leaves the call and no missing retrieval is performed.
			onMissedPrefetch(missingRetrievals);
			// The missing retrievals are added to the same scoped result, so the caller sees
			// prefetched and fetched aggregates together.
			retrieval.performMissingRetrievals(result, missingRetrievals);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns null when there is no aggregate at this location for these measures.
	 */
	@Override
	public IAggregatesRetrievalResult retrieveAggregates(ILocation location, Collection<? extends IMeasureMember> measures) {
		final List<IMeasureMember> missingMeasures = new ArrayList<>();
		// Fills missingMeasures with the requested measures that were not prefetched at this
		// location.
		final IAggregatesRetrievalResult result = retrieval.getUnderlyingResult(
				new AggregatesRetrievalDescription(location, measures),
				missingMeasures);
		if (missingMeasures.isEmpty()) {
			return result;
		}

		// A single description is ever added, hence the capacity of one.
		final List<IAggregatesRetrievalDescription> missingRetrievals = new ArrayList<>(1);
		// Only the missing measures are requested again, at the same location, so prefetched
		// measures are not retrieved twice.
		missingRetrievals.add(new AggregatesRetrievalDescription(location, missingMeasures));
		onMissedPrefetch(missingRetrievals);

		final ScopedAggregatesRetrievalResult scoped = new ScopedAggregatesRetrievalResult();
		// The prefetched part goes in first, so it is the first result seen by forEachResult
		// below.
		scoped.addResult(result);
		retrieval.performMissingRetrievals(scoped, missingRetrievals);

		// A single location was retrieved: the scoped result holds at most one result
		final IAggregatesRetrievalResult[] merged = new IAggregatesRetrievalResult[1];
		// A one element array because the lambda can only capture effectively final variables.
		scoped.forEachResult(r -> {
			if (merged[0] == null) {
				merged[0] = r;
			}
		});
		// Null when the scoped result holds no result at all.
		return merged[0];
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(ILocation location, String... path) {
		final List<IMeasureMember> measures = new ArrayList<>(path.length);
		// The measures keep the order of the path. An unknown name fails the whole call before any
		// retrieval or missed prefetch handling takes place.
		for (String name : path) {
			final IMeasureMember measure = getMeasure(name);
			if (measure == null) {
				throw new IllegalArgumentException("Unknown measure '" + name + "' requested by the post processor of "
						+ retrieval.getMeasure().getName());
			}
			measures.add(measure);
		}
		return retrieveAggregates(location, measures);
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {
		return measuresProvider.getMeasure(measureName);
	}

	/**
	 * Applies the missed prefetch behaviour of the query to retrievals that the post processor
	 * needs but that were not planned beforehand.
	 *
	 * @param missingRetrievals the retrievals that were not prefetched
	 * @throws InefficientPrefetchException when the behaviour is
	 *         {@link IMissedPrefetchBehavior.Behavior#THROW THROW}
	 */
	protected void onMissedPrefetch(List<IAggregatesRetrievalDescription> missingRetrievals) {
		IMissedPrefetchBehavior.Behavior behavior = retrieval.getMissedPrefetchBehavior();
		// A query that sets no behaviour gets the default one.
		if (behavior == null) {
			behavior = IMissedPrefetchBehavior.DEFAULT_BEHAVIOR;
		}
		switch (behavior) {
		case SILENT:
			return;
		case WARN:
			// Building the message walks every missing description, so it is skipped when warnings
			// are not logged.
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning(missedPrefetchMessage(missingRetrievals));
			}
			return;
		case THROW:
		// Any behaviour not listed above is treated as THROW.
		default:
			throw new InefficientPrefetchException(missedPrefetchMessage(missingRetrievals));
		}
	}

	/**
	 * @param missingRetrievals the retrievals that were not prefetched
	 * @return the message that describes a missed prefetch
	 */
	protected String missedPrefetchMessage(List<IAggregatesRetrievalDescription> missingRetrievals) {
		final StringBuilder sb = new StringBuilder();
		sb.append("The post processor of the measure '").append(retrieval.getMeasure().getName())
				.append("' evaluated at ").append(retrieval.getLocation())
				.append(" retrieves aggregates that were not prefetched: ");
		// The separator goes only between entries, e.g. "loc1 [a, b], loc2 [c]", where each
		// bracketed list is the toString of the measure names.
		boolean first = true;
		for (IAggregatesRetrievalDescription missing : missingRetrievals) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(missing.getLocation()).append(" ");
			final List<String> names = new ArrayList<>();
			for (IMeasureMember measure : missing.getMeasures()) {
				names.add(measure.getName());
			}
			sb.append(names);
		}
		// The message ends with the remedy: with SILENT or WARN the retrieval still works, only
		// later and one at a time.
		sb.append(". Declare them in the prefetchers of the post processor.");
		return sb.toString();
	}

	// Writing of the post processed values (delegated to the result writer)

	@Override
	public IScopeLocation getScope() {
		// From here on every method delegates to the writer created in the constructor; the
		// retriever adds no state of its own to writing.
		return writer.getScope();
	}

	@Override
	public int getCapacity() {
		return writer.getCapacity();
	}

	@Override
	public int ensureCapacity(int capacity) {
		return writer.ensureCapacity(capacity);
	}

	@Override
	public int addPoint(ILocation point) {
		return writer.addPoint(point);
	}

	@Override
	public IPointLocationReader getPoint(int rowID) {
		return writer.getPoint(rowID);
	}

	@Override
	public void write(ILocation location, Object measureValue) {
		writer.write(location, measureValue);
	}

	@Override
	public IMeasureMember getWritingMeasure() {
		return writer.getWritingMeasure();
	}

	@Override
	public void contribute(IIterableAggregatesRetrievalResult result) {
		writer.contribute(result);
	}

	@Override
	public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results) {
		writer.contributeAll(results);
	}

	@Override
	public void transformAndContribute(IIterableAggregatesRetrievalResult result, int[] updatingMeasureIds,
			ITransformProcedure transformProcedure) {
		writer.transformAndContribute(result, updatingMeasureIds, transformProcedure);
	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result, int[] updatingMeasureIds,
			IAggregationFunction aggregationFunction, ITransformProcedure transformProcedure) {
		writer.reduceAndContribute(result, updatingMeasureIds, aggregationFunction, transformProcedure);
	}

	@Override
	public void aggregateAndContribute(IAggregationFunction aggregationFunction,
			List<? extends IIterableAggregatesRetrievalResult> apporatedResult) {
		writer.aggregateAndContribute(aggregationFunction, apporatedResult);
	}

	@Override
	public void write(int row, Object value) {
		writer.write(row, value);
	}

	@Override
	public void writeBoolean(int row, boolean value) {
		writer.writeBoolean(row, value);
	}

	@Override
	public void writeInt(int row, int value) {
		writer.writeInt(row, value);
	}

	@Override
	public void writeLong(int row, long value) {
		writer.writeLong(row, value);
	}

	@Override
	public void writeFloat(int row, float value) {
		writer.writeFloat(row, value);
	}

	@Override
	public void writeDouble(int row, double value) {
		writer.writeDouble(row, value);
	}

	@Override
	public void addInt(int row, int value) {
		writer.addInt(row, value);
	}

	@Override
	public void addLong(int row, long value) {
		writer.addLong(row, value);
	}

	@Override
	public void addFloat(int row, float value) {
		writer.addFloat(row, value);
	}

	@Override
	public void addDouble(int row, double value) {
		writer.addDouble(row, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [measure=" + retrieval.getMeasure().getName() + ", location="
				+ retrieval.getLocation() + "]";
	}

}
