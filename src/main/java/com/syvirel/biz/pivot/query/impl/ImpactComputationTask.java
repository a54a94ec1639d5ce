package com.syvirel.biz.pivot.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.impl.LocationMap;
import com.syvirel.biz.pivot.query.IImpactComputationTask;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.Impact;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Computes, with one continuous handler, the impact of an event on each of the locations that
 * the continuous queries of a context node follow.
 * <p>
 * The task is a child of the task that launches it: that task completes once the impacts of all
 * the locations are known ({@link #getResult()}). A location that the event does not impact gets
 * {@link #EMPTY_IMPACT}.
 *
 * @param <E> the type of the events of the handler
 */
public class ImpactComputationTask<E> extends ContextualCancellableCountedCompleter<Void> implements IImpactComputationTask {

	private static final long serialVersionUID = 1L;

	/** The impact of an event on a location it does not change */
	public static final IImpact EMPTY_IMPACT = new Impact(null, Collections.<ILocation> emptySet(), null);

	/** The handler computing the impacts */
	protected final IAggregatesContinuousHandler<E> handler;

	/** The event */
	protected final E event;

	/** The locations whose impact is computed */
	protected final Set<ILocation> locations;

	/** The time limit of the queries, in seconds (0 or less: none) */
	protected final int timeLimitInSeconds;

	/** The pending impact of each location */
	protected final List<Map.Entry<ILocation, Future<IImpact>>> futures = new ArrayList<>();

	/** The impact of each location, once computed */
	protected volatile Map<ILocation, IImpact> result;

	/**
	 * Constructor.
	 *
	 * @param parent the task waiting for the impacts
	 * @param context the context of the pivot
	 * @param contextSnapshot the context values the impacts are computed with
	 * @param timeLimitInSeconds the time limit of the queries, in seconds (0 or less: none)
	 * @param locations the locations whose impact is computed
	 * @param handler the handler computing the impacts
	 * @param event the event
	 */
	protected ImpactComputationTask(
			CountedCompleter<?> parent,
			IContext context,
			IContextSnapshot contextSnapshot,
			int timeLimitInSeconds,
			Set<ILocation> locations,
			IAggregatesContinuousHandler<E> handler,
			E event) {
		super(parent, context, contextSnapshot);
		this.timeLimitInSeconds = timeLimitInSeconds;
		this.locations = locations;
		this.handler = handler;
		this.event = event;
	}

	/**
	 * Launches the computation of the impacts of an event on locations, as a child of the given
	 * task.
	 *
	 * @param parent the task waiting for the impacts
	 * @param timeLimitInSeconds the time limit of the queries, in seconds (0 or less: none)
	 * @param snapshot the snapshot of the context node of the continuous queries
	 * @param session the session of the pivot version the event produced
	 * @param locations the locations whose impact is computed
	 * @param handler the handler computing the impacts
	 * @param event the event
	 * @return the task, whose result is available once the parent completes
	 */
	public static <E> IImpactComputationTask computeImpactsAsync(
			CountedCompleter<?> parent,
			int timeLimitInSeconds,
			ContextNode<E>.Snapshot snapshot,
			IActivePivotSession session,
			Set<ILocation> locations,
			IAggregatesContinuousHandler<E> handler,
			E event) {
		final IContext context = session.getActivePivot().getContext();
		final ImpactComputationTask<E> task = new ImpactComputationTask<>(
				parent,
				context,
				snapshot != null ? snapshot.getContext() : null,
				timeLimitInSeconds,
				locations,
				handler,
				event);
		// The task is already running when it is returned. getResult stays empty until the task
		// completes.
		task.executeAsync(parent, context);
		return task;
	}

	@Override
	public void executeAsync(CountedCompleter<?> source, IContext context) {
		// Registration comes first, so the task is a child of the source before any of its work
		// starts.
		CancellableCountedCompleterWithChildren.addChild(source, this);
		// Outside a fork-join pool, fork would hand the task to the common pool, so compute runs
		// in the calling thread instead.
		if (ForkJoinTask.inForkJoinPool()) {
			fork();
		} else {
			compute();
		}
	}

	@Override
	protected void computeSafely() throws Throwable {
		// The handler attaches its asynchronous work to this task
		for (ILocation location : locations) {
			// Checked for each location, so a cancelled task stops launching new computations.
			checkInterruption();
			// The handler may return null. get turns that into a null impact, and the location
			// then gets EMPTY_IMPACT.
			final Future<IImpact> impact = handler.computeImpactAsync(this, location, event);
			futures.add(new java.util.AbstractMap.SimpleImmutableEntry<>(location, impact));
		}
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The whole map is built before it is published through the volatile field. getResult
		// therefore sees either no map or a complete one.
		final Map<ILocation, IImpact> impacts = new LocationMap<>();
		for (Map.Entry<ILocation, Future<IImpact>> entry : futures) {
			final IImpact impact = get(entry.getValue());
			// Every launched location appears in the result, with EMPTY_IMPACT when nothing
			// changed.
			impacts.put(entry.getKey(), isEmpty(impact) ? EMPTY_IMPACT : impact);
		}
		this.result = impacts;
		// The result is stored before the parent's completion handling runs.
		super.onRegularCompletion(caller);
	}

	/**
	 * @param future the pending impact of a location
	 * @return the impact
	 */
	protected IImpact get(Future<IImpact> future) throws InterruptedException, ExecutionException {
		if (future == null) {
			return null;
		}
		// A finished future returns at once, and a limit of 0 or less waits with no limit.
		if (future.isDone() || timeLimitInSeconds <= 0) {
			return future.get();
		}
		try {
			// The limit applies to each location in turn, not to the whole set. With three slow
			// locations and a 10 s limit, the wait can last up to 30 s.
			return future.get(timeLimitInSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// The pending computation is cancelled, with interruption, before the failure is
			// reported.
			future.cancel(true);
			throw new QuartetRuntimeException("The impact of the event " + event + " could not be computed within "
					+ timeLimitInSeconds + " seconds by the handler " + handler.getType(), e);
		}
	}

	/**
	 * @param impact an impact
	 * @return true when the impact changes no location
	 */
	protected static boolean isEmpty(IImpact impact) {
		if (impact == null) {
			return true;
		}
		final Set<ILocation> impacted = impact.getImpact();
		final Set<ILocation> removed = impact.getRemovedPointCandidates();
		// Empty only when both sets are null or empty. An impact that has only removed-point
		// candidates is kept.
		return (impacted == null || impacted.isEmpty()) && (removed == null || removed.isEmpty());
	}

	@Override
	public Map<ILocation, IImpact> getResult() {
		// The volatile field is read once, so the null check and the return use the same map.
		// Before completion this returns an empty map, never null.
		final Map<ILocation, IImpact> r = result;
		return r != null ? r : Collections.<ILocation, IImpact> emptyMap();
	}

	@Override
	public IAggregatesContinuousHandlerInfo getHandlerInfo() {
		return handler.getInfo();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [handler=" + handler.getType() + ", locations=" + locations.size() + ", event=" + event + "]";
	}

}
