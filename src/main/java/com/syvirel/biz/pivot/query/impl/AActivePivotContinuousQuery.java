package com.syvirel.biz.pivot.query.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the continuous queries registered on a cube: the query, the snapshot of the
 * context it was registered with (its own context values applied on the cube context), its
 * listeners, and its life cycle (started: registered on its engine; stopped: unregistered).
 *
 * @param <ResultType> the type of the result of the query
 * @param <UpdateType> the type of its updates
 */
public abstract class AActivePivotContinuousQuery<ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>>
		extends AAtomicAgent implements IActivePivotContinuousQuery<ResultType, UpdateType> {
	private static final long serialVersionUID = 6520960419218040016L;

	/** The name of the continuous query. */
	protected final String name;

	/** The query. */
	protected final IQuery<ResultType> query;

	/** The cube the query is registered on. */
	protected final MultiVersionActivePivot pivot;

	/** The listeners. */
	protected final List<IContinuousQueryListener<ResultType, UpdateType>> listeners = new CopyOnWriteArrayList<>();

	/** The context the query runs with. */
	protected final IContextSnapshot contextSnapshot;

	/** Whether the updates are pushed to the listeners. */
	protected volatile boolean pushEnabled = true;

	/** The user context of each thread before {@link #setUpUserContexts()}. */
	protected final transient ThreadLocal<IContextSnapshot> previousUserContexts = new ThreadLocal<>();

	/**
	 * Builds a continuous query.
	 *
	 * @param name the name of the continuous query
	 * @param query the query
	 * @param pivot the cube
	 */
	public AActivePivotContinuousQuery(String name, IQuery<ResultType> query, IMultiVersionActivePivot pivot) {
		this.name = name;
		this.query = query;
		// The cast throws ClassCastException for any other IMultiVersionActivePivot
		// implementation.
		this.pivot = (MultiVersionActivePivot) pivot;
		// snapshotContext is overridable and runs from this constructor, so a subclass override
		// sees its own fields not yet initialised.
		this.contextSnapshot = snapshotContext(pivot, query);
	}

	/**
	 * Takes the snapshot of the context a query runs with: the context of the cube for the calling
	 * user, with the context values of the query itself applied.
	 *
	 * @param pivot the cube
	 * @param query the query
	 * @return the snapshot
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot, IQuery<ResultType> query) {
		final IActivePivotContext context = pivot.getContext();
		final List<? extends IContextValue> queryValues = query instanceof IContextualQuery
				? ((IContextualQuery<?>) query).getContextValues()
				: null;
		// The user's context is captured before the query values are applied, so the finally block
		// leaves the cube context as it was found.
		final IContextSnapshot previous = context.getAllUser();
		try {
			if (null != queryValues) {
				for (IContextValue value : queryValues) {
					// Each value is set under the interface it declares. A later value for the
					// same interface replaces an earlier one.
					context.set((Class) value.getContextInterface(), value);
				}
			}
			// Without a branch the query follows the master branch, whose head it runs on
			if (null == context.get(IBranch.class)) {
				context.set(IBranch.class, new Branch(IEpoch.MASTER_BRANCH_NAME));
			}
			// The snapshot is taken while the query values and default branch are applied. The
			// finally block then undoes them.
			return ContextUtils.snapshotFullContext(context);
		} finally {
			ContextUtils.restoreContext(context, previous);
		}
	}

	/** Registers the query on its engine. */
	protected abstract void register();

	/** Unregisters the query from its engine. */
	protected abstract void unregister();

	@Override
	public String getName() {
		return name;
	}

	/** @return the query */
	public IQuery<ResultType> getQuery() {
		return query;
	}

	@Override
	public IQuery<ResultType> getUnderlyingQuery() {
		return query;
	}

	/** @return the cube the query is registered on */
	public IMultiVersionActivePivot getPivot() {
		return pivot;
	}

	@Override
	public String getPivotId() {
		return pivot.getId();
	}

	@Override
	public boolean isPushEnabled() {
		return pushEnabled;
	}

	@Override
	public IContextSnapshot getContextSnapshot() {
		return contextSnapshot;
	}

	@Override
	public void setUpUserContexts() {
		// The context in place before the switch is kept per thread. clearUserContexts must run on
		// this same thread, and a second call here before it overwrites the saved context.
		previousUserContexts.set(ContextUtils.ensureContext(pivot.getContext(), contextSnapshot));
	}

	@Override
	public void clearUserContexts() {
		final IContextSnapshot previous = previousUserContexts.get();
		// Removing the entry keeps a pooled thread from holding the snapshot after the restore.
		previousUserContexts.remove();
		ContextUtils.restoreContext(pivot.getContext(), previous);
	}

	@Override
	public List<? extends IContinuousQueryListener<ResultType, UpdateType>> getListeners() {
		return listeners;
	}

	@Override
	public void addListener(IContinuousQueryListener<ResultType, UpdateType> listener) {
		listeners.add(listener);
		// The listener is already in the list when registration runs, so it stays there if the
		// callback throws.
		listener.registration(this);
	}

	@Override
	public void removeListener(IContinuousQueryListener<ResultType, UpdateType> listener) {
		// deregistration runs only for a listener that was present, so removing one twice calls it
		// once.
		if (listeners.remove(listener)) {
			listener.deregistration(this);
		}
	}

	@Override
	public void removeAllListeners() {
		// The CopyOnWriteArrayList iterator works on a snapshot, so removing while iterating
		// neither fails nor skips listeners.
		for (IContinuousQueryListener<ResultType, UpdateType> listener : listeners) {
			removeListener(listener);
		}
	}

	@Override
	public String getType() {
		return query.getType();
	}

	@Override
	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
		if (null != properties) {
			// A missing property reads as true. Any value other than "true" (ignoring case) reads
			// as false. With null properties the current value is kept.
			pushEnabled = Boolean.parseBoolean(properties.getProperty(IS_PUSH_ENABLED, Boolean.TRUE.toString()));
		}
	}

	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {
		register();
	}

	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		// The query is unregistered before listeners are removed, so they receive deregistration
		// once no more updates come from the engine.
		unregister();
		removeAllListeners();
	}

	@Override
	public List<? extends IContinuousQueryListener<ResultType, UpdateType>> stopWithoutDeregistration() throws AgentException {
		// The engine that calls this has already dropped the query.
		agentState.transitionState(new IAgent.ITransition() {
			@Override
			public void run(IAgent.State fromState, IAgent.State toState) {
			}
		}, IAgent.State.STOPPED, IAgent.State.STARTED, IAgent.State.PAUSED);
		final List<IContinuousQueryListener<ResultType, UpdateType>> stopped = new ArrayList<>(listeners);
		// The listeners are handed back without deregistration callbacks. One added after the copy
		// is taken stays registered.
		listeners.removeAll(stopped);
		return stopped;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", pivot=" + pivot.getId() + ", query=" + query
				+ ", status=" + getStatus() + "]";
	}
}
