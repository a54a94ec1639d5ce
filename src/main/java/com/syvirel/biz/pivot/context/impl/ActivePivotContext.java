package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetRuntimeException;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context that link an active pivot to a context.
 *
 *
 */
public class ActivePivotContext extends Context implements IActivePivotContext {

	/** serialVersionUID */
	private static final long serialVersionUID = 5307109352134579239L;

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ActivePivotContext.class.getName());

	/** The active pivot linked to the context. (weak to avoid memory leaks) */
	protected final WeakReference<MultiVersionActivePivot> activePivotRef;

	/** To optimize of checks in debug */
	protected static final Map<Class<? extends IContextValue>, Boolean> CHECKED_CONTEXT_VALUES = new ConcurrentHashMap<Class<? extends IContextValue>, Boolean>();

	/** Context values that must always be retained in a filtered snapshot */
	protected static final List<Class<? extends IContextValue>> CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT =
			Arrays.<Class<? extends IContextValue>>asList(IQueryMonitoring.class);

	/**
	 * Constructor.
	 *
	 * @param activePivot AP that link the context
	 */
	public ActivePivotContext(MultiVersionActivePivot activePivot) {
		super(activePivot);
		// A weak reference, so the context does not keep the pivot alive.
		this.activePivotRef = new WeakReference<MultiVersionActivePivot>(activePivot);
	}

	@Override
	public <T extends IContextValue> void setShared(Class<T> contextType, T contextInstance) throws AgentException {
		final MultiVersionActivePivot mActivePivot = activePivotRef.get();
		IAgent.State state = mActivePivot.getStatus();

		// Shared values cannot be changed while the pivot is STARTED, only in its other states.
		if (state == IAgent.State.STARTED) {
			throw new AgentException("composer", "EXC_AGENT_ILLEGAL_STATE", new Object[] {state});
		}

		super.setShared(contextType, contextInstance);
	}

	// ---------------------- METHODS FOR RETRIEVING CONTEXT VALUES COMPUTATION -----------------------


	@Override
	public IContextSnapshot computeMeasureFilteredContext(final Collection<String> measureNames, final IMeasuresProvider measuresProvider) {
		// The snapshot takes the calling thread's current restriction flag from this context.
		Map<Class<? extends IContextValue>, IContextValue> values = computeMeasureFilteredContext(measureNames, measuresProvider, this);
		return new ContextSnapshot(values, this.isRestrictedToLocalAccess());
	}

	@Override
	public IContextSnapshot computeMeasureFilteredContext(final Collection<String> measureNames,
			final IMeasuresProvider measuresProvider,
			final IContextSnapshot contextSnapshot) {

		// The snapshot is read only as a value store, and the result keeps the snapshot's
		// restriction flag rather than this context's.
		Map<Class<? extends IContextValue>, IContextValue> values = computeMeasureFilteredContext(measureNames, measuresProvider, (IContextValueStore)contextSnapshot);
		return new ContextSnapshot(values, contextSnapshot.isRestrictedToLocalAccess());
	}

	/**
	 * Get all the context values that could be required by the evaluation of these measures.
	 *
	 * @param measureNames Measures
	 * @param measuresProvider Measure provider
	 * @param contextSnapshot The context value holder from which the context value reference
	 *            should be picked (avoids unnecessary copies of the context content)
	 * @return context value store
	 */
	protected Map<Class<? extends IContextValue>, IContextValue> computeMeasureFilteredContext(
			final Collection<String> measureNames,
			final IMeasuresProvider measuresProvider,
			final IContextValueStore contextSnapshot) {

		final Map<Class<? extends IContextValue>, IContextValue> result = new HashMap<>();

		// Collect all the context values that could be required by the evaluation of these measures.
		for (final String measure: measureNames) {
			final IMeasureMember measureMember = measuresProvider.getMeasure(measure);
			// Unknown measure names are logged and skipped instead of failing the filter. An empty
			// collection yields only the retained values.
			if (measureMember == null) {
				LOGGER.log(Level.INFO, "Unknown measure: " + measure);
				continue;
			}

			// Add the values for this measure
			addContextValuesForMeasure(result, measureMember, contextSnapshot);
		}

		// Add some specific context values that must always be retained
		// in the snapshot because they also impact the journal query
		for (Class<? extends IContextValue> cv : CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT) {
			// Unlike measure dependencies, these are read through tryGetContext, so a value the
			// caller may not read is left out instead of aborting the filter.
			IContextValue value = tryGetContext(contextSnapshot, cv);
			if (value != null) {
				// Stored by reference, not cloned, and this replaces any clone already added for a
				// measure dependency.
				result.put(cv, value);
			}
		}

		return result;
	}

	/**
	 * Try to get a context value from a context object. <br/>
	 * If we do not have the rights to access it, return <tt>null</tt>.
	 *
	 * @param context The context to search in
	 * @param clazz The class of the context value to find
	 * @return The context value.
	 */
	protected static final <T extends IContextValue> T tryGetContext(IContextValueStore context, Class<? extends T> clazz) {
		try {
			// Only a restriction exception is swallowed; any other exception propagates.
			return context.get(clazz);
		} catch (UserContextRestrictionException e) {
			// We may not have the rights to read it.
		}
		return null;
	}

	/**
	 * Creates the context snapshot with all the user context of the specified context, except the excluded contexts values.
	 * Depending on the context implementation, this function may have side effects: it can,
	 * for instance, alter the other user context values of the specified context.
	 *
	 * @param context the context to take the user context value snapshot from.
	 * @param excludedClasses excluded contexts values.
	 */
	@SafeVarargs
	public static final IContextSnapshot getAllUserExcept(IActivePivotContext context, Class<? extends IContextValue>... excludedClasses) {
		// A null varargs array is treated like an empty one.
		final int numExcluded = excludedClasses == null ? 0 : excludedClasses.length;

		if (numExcluded == 0) {
			// No optimisation needed if nothing to exclude
			return context.getAllUser();
		}

		// This implementation is generic and uses side effects
		// (i.e. change the ContextValues) on the given context.

		final IContextValue[] excludedValues = new IContextValue[numExcluded];
		final IContextSnapshot snapshot;
		try {
			// Exclusion works by setting each value to null on the context itself, so the context is
			// modified until the restore loop below.
			for (int i = 0; i < numExcluded; ++i) {
				// Remove all context contents declared as excluded.
				final IContextValue excludedValue = context.get(excludedClasses[i]);
				// Only non-null values are removed and later put back, so a type that was absent stays
				// absent.
				if (excludedValue != null) {
					excludedValues[i] = excludedValue;
					context.set(excludedClasses[i], null);
				}
			}
			// Take the snapshot while the excluded values are missing.
			snapshot = context.getAllUser();
		} finally {
			// Put back the excluded values to the context.
			for (int i = 0; i < numExcluded; ++i) {
				final IContextValue excludedValue = excludedValues[i];
				if (excludedValue != null) {
					context.set((Class) excludedClasses[i], excludedValues[i]);
				}
			}
		}
		return snapshot;
	}

	/**
	 * Adds references to the context values that are/could be required by the evaluation of th specified measure.
	 * @param contextValuesToFill map of context values to fill. May not be modified during the execution of this method
	 * @param measure measure to add context dependencies of
	 * @param contextValues context value holder which must only be queried and must never be modified
	 */
	protected void addContextValuesForMeasure(Map<Class<? extends IContextValue>,IContextValue> contextValuesToFill,
			final IMeasureMember measure,
			final IContextValueStore contextValues) {
		final Set<Class<? extends IContextValue>> dependencies = measure.getContextDependencies();

		if (dependencies != null) {
			for (final Class<? extends IContextValue> contextType : dependencies) {
				// The first measure wins. A type already in the map, even one mapped to null, is
				// not looked up or cloned again.
				if (!contextValuesToFill.containsKey(contextType)) {
					IContextValue value = contextValues.get(contextType);
					if (value == null) {
						// The null is stored so the key stays present and later measures skip it.
						contextValuesToFill.put(contextType, null);
					} else {
						// Cloned so the snapshot shares no mutable state with the live context.
						contextValuesToFill.put(contextType, cloneValue(value));
					}
				}
			}
		}
	}

	/**
	 * Clone the context value and checks that the clone and the original are equals.
	 * @param value the value to clone
	 * @return the clone of the context value
	 */
	protected IContextValue cloneValue(IContextValue value) {
		assert value != null;

		// Cache per value class, shared by all contexts: null means not yet checked, TRUE means
		// the clone equals the original, FALSE means it does not.
		Boolean previousTest = ActivePivotContext.CHECKED_CONTEXT_VALUES.get(value.getClass());

		// If the context value has already been checked but is not well implemented, throw an exception
		if (previousTest == Boolean.FALSE) {
			// A class already found faulty fails at once, without cloning again.
			throw new QuartetRuntimeException("activepivot-core", "EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS", new Object[] { value.getClass() });
		}

		IContextValue clone = value.clone();

		// Debug test
		if (previousTest == null) {
			// Equality is compared only the first time a class is seen, and later clones of that
			// class are not compared.
			boolean equals = clone.equals(value);

			ActivePivotContext.CHECKED_CONTEXT_VALUES.put(value.getClass(), equals);

			if (!equals) {
				throw new QuartetRuntimeException("activepivot-core", "EXC_CONTEXT_VALUE_CLONE_NOT_EQUALS", new Object[] { value.getClass() });
			}
		}

		return clone;
	}
}
