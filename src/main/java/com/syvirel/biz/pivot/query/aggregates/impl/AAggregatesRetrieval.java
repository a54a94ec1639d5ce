package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Abstract base class for all {@link IAggregatesRetrieval}
 *
 */
public abstract class AAggregatesRetrieval extends MultiCancellableCountedCompleter<IInternalAggregatesRetrievalResult> implements IAggregatesRetrieval {

	private static final long serialVersionUID = 1L;

	/** Class' logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(AAggregatesRetrieval.class);

	protected static final String NEWLINE = System.getProperty("line.separator");

	/** Constant for no partition */
	public static final int NO_PARTITION = -1;

	/** Location */
	protected final IScopeLocation location;

	protected final ExecutionPlan executionPlan;

	/** Partition */
	protected final int partition;

	/** Starting time in nanoseconds */
	protected long startTime;

	/** Elapsed time in nanoseconds */
	protected long elapsedTime;

	/** Caches the root parent of this retrieval */
	protected final CancellableCountedCompleter<?> rootParent;

	/** Cached contributing children */
	protected volatile Set<IAggregatesRetrieval> contributingChildren = null;

	/**
	 * Basic constructor
	 *
	 * @param location
	 *            Location for this retrieval
	 */
	public AAggregatesRetrieval(final CancellableCountedCompleter<?> parent, IScopeLocation location) {
		this(parent, null, location, NO_PARTITION);
	}

	/**
	 * Complete constructor
	 * 
	 * @param parent
	 * @param executionPlan
	 * @param location
	 * @param partition
	 */
	public AAggregatesRetrieval(final CancellableCountedCompleter<?> parent,
			final ExecutionPlan executionPlan,
			IScopeLocation location,
			int partition) {
		// findRootParent is used for both the super call and the field, so the pending counts and
		// the cached root refer to the same task.
		super(findRootParent(parent));
		this.rootParent = findRootParent(parent);
		// findRootParent returns null only for a null parent, so a null parent always fails here
		// rather than at the assert below.
		if (rootParent == null) {
			throw new IllegalStateException(this + " must have a root parent.");
		}
		// This runs before executionPlan, location, partition and children are assigned, so an
		// override sees those fields unset.
		addToRootParentChildrenList();

		this.executionPlan = executionPlan;
		this.location = location;
		this.partition = partition;
		// The children list must exist before addParentRetrieval, and before any removal that
		// checks children.isEmpty().
		this.children = doCreateChildrenList();

		assert parent != null : " If root parent is not null, parent cannot be null! " + rootParent;
		addParentRetrieval(parent);
	}

	/**
	 * Update the root parent children list with this retrieval. Some extending
	 * classes might not want to add themselves to the root parent. Those classes
	 * could override this to do nothing or add their sub-retrievals to the root
	 * parent instead.
	 */
	protected void addToRootParentChildrenList() {
		CancellableCountedCompleterWithChildren.addChild(rootParent, this);
	}

	/**
	 * Finds the root parent of the given parent retrieval, and returns it. If the
	 * given parent is non-<code>null</code>, then the returned root parent is
	 * guaranteed to also be non-<code>null</code>.
	 */
	protected static CancellableCountedCompleter<?> findRootParent(CancellableCountedCompleter<?> parent) {
		// A retrieval parent hands over its own cached root, so every retrieval in one tree shares
		// a single root task.
		if (parent instanceof AAggregatesRetrieval) {
			final CancellableCountedCompleter<?> rootParent = ((AAggregatesRetrieval) parent).getRootParent();
			if (rootParent != null) {
				return rootParent;
			}
		}
		// A parent that is not a retrieval is treated as the root itself.
		return parent;
	}

	@Override
	public CancellableCountedCompleter<?> getRootParent() {
		return rootParent;
	}

	/**
	 * Start the elapsed timer.
	 */
	protected void startElapsedTimer() {
		// A startTime of 0 means "not started", so the timer can be started only once per
		// retrieval.
		if (startTime != 0) {
			throw new IllegalStateException("The elapsed timer can only be started once");
		}
		final long currentTime = System.nanoTime();
		// A nanoTime of exactly 0 is stored as 1 so that it is not read as "not started"; this
		// shifts the start by 1 ns at most.
		startTime = currentTime != 0 ? currentTime : 1;
	}

	/**
	 * Stop the elapsed timer and set elapsed time.
	 */
	protected void stopElapsedTimer() {
		if (startTime == 0) {
			throw new IllegalStateException("The elapsed timer has not been started");
		}
		// This can be called again after a stop, and each call overwrites the previous elapsed
		// time.
		elapsedTime = System.nanoTime() - startTime;
	}

	@Override
	public long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Adds a parent retrieval, and registers this retrieval in the parent's children.
	 */
	@Override
	public void addParentRetrieval(final CancellableCountedCompleter<?> parent) {
		addParent(parent);
		addToParentChildren(parent);
	}

	/**
	 * Adds a parent retrieval which is already in-flight, and registers this retrieval
	 * in the parent's children.
	 */
	public void addInFlightParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// Unlike addParentRetrieval, the parent registers this child before this retrieval records
		// the in-flight parent.
		addToParentChildren(parent);
		addInFlightParent(parent);
	}

	/**
	 * Add a parent. If the given parent is a {@link CancellableCountedCompleterWithChildren}, this subtask will
	 * also be added to the parent's list of children. Otherwise the parent count is incremented.
	 * 
	 * @param parent the parent task to add
	 */
	protected void addToParentChildren(final CancellableCountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren) parent).addChild(this);
		} else {
			// A parent without a child list tracks this retrieval only through its pending count.
			// It is undone by safeDecrementPendingCountUnlessZero, or by tryComplete for in-flight
			// parents.
			parent.addToPendingCount(1);
		}
	}

	/**
	 * <p>
	 * It is not allowed to have a retrieval with children and without parents.
	 * Invoking this method might lead to this illegal state, a
	 * {@link IllegalStateException} is thrown if such happens.
	 * 
	 * @param parent the retrieval parent to remove
	 */
	public void removeParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// The parent is already removed when the exception is thrown, so a failing call still
		// changes state.
		if (doRemoveParentRetrieval(parent) && !this.children.isEmpty()) {
			throw new IllegalStateException("It is not allowed to have a retrieval with children and without parents");
		}
	}

	/**
	 * Actual implementation for remove parent.
	 * @return <code>true</code> if this retrieval has no parents left,
	 * <code>false</code> otherwise.
	 */
	protected boolean doRemoveParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// The result is true only when the last parent is gone. The root parent is then detached
		// as well, because the constructor registered this retrieval there.
		removeParent(parent);
		removeFromParentChildren(parent);
		// if removing this parent has left us with no parents
		if(getNumberOfParents() == 0) {
			// we now have no parents so also remove the retrieval from the root parent's children
			removeFromParentChildren(getRootParent());
			return true;
		}
		return false;
	}

	/**
	 * Remove this retrieval from the children of the given parent.
	 * 
	 * The parent must be correctly added
	 * */
	protected void removeFromParentChildren(final CancellableCountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren) parent).removeChild(this);
		} else {
			safeDecrementPendingCountUnlessZero(parent);
		}
	}

	public void removeParentRetrievalsRecursively() {
		// we take a copy and iterate on that one to avoid concurrent modification.
		List<? extends CancellableCountedCompleter<?>> parents = new ArrayList<>(getParents());
		for(CancellableCountedCompleter<?> parent : parents) {
			// Once the last parent is gone, the subtasks drop this retrieval as a parent. That may
			// unplan them in a cascade.
			final boolean thisRetrievalIsEmpty = doRemoveParentRetrieval(parent);
			if(thisRetrievalIsEmpty) {
				// all parents are removed: ask our subtasks to remove their parent (us)
				removeFromSubtasks();
				if (!this.children.isEmpty()) {
					throw new IllegalStateException("It is not allowed to have a retrieval with children and without parents");
				}
			}
		}
	}

	public void removeInFlightParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// Child bookkeeping is undone only when removeInFlightParent reports that it removed
		// something.
		final boolean removalSuccessfull = removeInFlightParent(parent);

		if (removalSuccessfull) {
			removeFromParentChildrenInFlight(parent);

			// if this retrieval has no parents left, also remove it from the root parent.
			if (getNumberOfParents() == 0) {
				removeFromParentChildrenInFlight(getRootParent());
			}
		}
	}

	/**
	 * Remove this retrieval from the children of the given in-flight parent.
	 * 
	 * The parent must be correctly added
	 * */
	protected void removeFromParentChildrenInFlight(final CancellableCountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren) parent).removeInFlightChild(this);
		} else {
			// This is the in-flight counterpart of the pending-count decrement.
			// CountedCompleter.tryComplete decrements a non-zero count, or otherwise completes the
			// parent and propagates upward.
			parent.tryComplete();
		}
	}

	@Override
	public IScopeLocation getLocation() {
		return location;
	}

	public boolean hasCompletedWork() {
		return hasResult();
	}

	@Override
	public void asyncExec() {
		// ForkJoinTask.fork schedules this task asynchronously in the current pool, or in the
		// common pool outside one.
		fork();
	}

	/**
	 * compute runs on the caller's thread, and the status returned is always true.
	 */
	public boolean syncExec() {
		// Compute this result
		compute();
		// Return status
		return true;
	}

	@Override
	protected abstract void setRawResult(IInternalAggregatesRetrievalResult result);

	/**
	 * {@link #hashCode()} takes into account the location, measures, partition and
	 * partitioning. It doesn't take into account parent retrievals
	 * dependencies.
	 */
	@Override
	public final int hashCode() {
		// This needs a non-null execution plan. Two retrievals with equal location, measures,
		// partition and partitioning share a hash but stay unequal, because equals compares
		// identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.location == null ? 0 : this.location.hashCode());
		result = prime * result + (getMeasures() == null ? 0 : getMeasures().hashCode());
		result = prime * result + this.partition;
		result = prime * result + (executionPlan.partitioning == null ? 0 : executionPlan.partitioning.hashCode());

		return result;
	}

	/**
	 * Equals checks only for reference.
	 */
	@Override
	public final boolean equals(Object obj) {
		// Identity equality keeps structurally identical retrievals distinct in hash sets and
		// dictionaries.
		return this == obj;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
		.append(" [")
		.append("partitioning=").append(executionPlan.printPartitioning())
		.append(", partitionId=").append(partition)
		.append(", measures=").append(getMeasures())
		.append(", location=");
		LocationUtil.printLocation(builder, getLocation(), getLocation().getHierarchicalMapping());
		builder.append("]");

		return builder.toString();
	}

	@Override
	public boolean isRangeShareable() {
		return true;
	}

	/**
	 * Returns all the direct {@link AAggregatesRetrieval} subtasks of this {@link AAggregatesRetrieval}.<br>
	 * Subtasks which are not {@link AAggregatesRetrieval}s are skipped with a warning.<br>
	 * <br>
	 * This returns a new collection each time it is called.
	 * 
	 * @return all the subtasks of this {@link AAggregatesRetrieval} as a new collection.
	 */
	public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
		// A new list is built on each call, and children that are not retrievals are logged and
		// left out, so the result may be shorter than children.
		final List<CancellableCountedCompleter<?>> children = this.children;
		final Collection<AAggregatesRetrieval> result = new ArrayList<AAggregatesRetrieval>(children.size());
		children.forEach(child -> {
			if (child instanceof AAggregatesRetrieval) {
				result.add(((AAggregatesRetrieval) child));
			} else {
				LOGGER.warning("getSubtaskRetrievals() called on " + this + " which has a non AAggregatesRetrieval subtask : " + child);
			}
		});
		return result;
	}

	/**
	 * Removes this from all of its subtasks' parents. If a subtask is left with zero parents
	 * then we cascade the removal down.
	 */
	protected void removeFromSubtasks() {
		// The loop iterates over a copy, because doRemoveParentRetrieval(this) removes each
		// subtask from this.children.
		for (AAggregatesRetrieval subtaskRetr : getSubtaskRetrievals()) {
			final boolean successfullyRemoved = subtaskRetr.doRemoveParentRetrieval(this);
			// Only a subtask left with no parents is unplanned. Its unplan then recurses into its
			// own subtasks.
			if (successfullyRemoved) {
				subtaskRetr.unplan();
			}
		}
	}

	/**
	 * Removes this retrieval from the retrievals column of the {@link ExecutionPlan}
	 * (see {@link #getRetrievalsColumn(ExecutionPlan)}) at the position of its location.
	 *
	 * <p>
	 * Then removes this retrieval from its subtasks, cascading down
	 * ({@link #removeFromSubtasks()}).
	 */
	protected void unplan() {
		// A negative position means the location is not in the plan. The column is left untouched,
		// but the subtasks are still detached.
		final int locId = executionPlan.locations.getPosition(location);
		if (locId >= 0) {
			final IColumn<? extends IAggregatesRetrieval[]> column = getRetrievalsColumn(executionPlan);
			final IAggregatesRetrieval[] retrievals = (IAggregatesRetrieval[]) column.read(locId);
			// Only the slot holding this retrieval is cleared. For example, [this, null] writes
			// null for the whole entry, while [this, other] keeps [null, other].
			boolean containsOnlyNulls = true;
			if (retrievals != null) {
				for (int i = 0; i < retrievals.length; i++) {
					if (retrievals[i] != null) {
						if (retrievals[i] == this) {
							retrievals[i] = null;
						} else {
							containsOnlyNulls = false;
						}
					}
				}

				if (containsOnlyNulls) {
					column.write(locId, null);
				}
			}
		}

		removeFromSubtasks();
	}

	protected abstract IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan);

	@Override
	public void addDetailsRecursively(
			final StringBuilder sb,
			final int indentation,
			final IWritableDictionary<IAggregatesRetrieval> visitedRetrievals,
			boolean printTimings,
			long executionStartTime,
			final List<? extends IHierarchy> hierarchies) {
		// A retrieval is mapped before its subtasks are printed. An id equal to the earlier size
		// marks a first visit, so a shared subtask is expanded only once and later visits print a
		// back reference.
		final int visitedRetrievalsSize = visitedRetrievals.size();
		final int retrId = visitedRetrievals.map(this);
		indent(sb, indentation).append("Retrieval #").append(retrId).append(": ").append(this.getClass().getSimpleName());
		if (retrId == visitedRetrievalsSize) {
			sb.append(NEWLINE);
			printDescription(sb, indentation, hierarchies);
			if(printTimings && hasResult()) {
				printTimingDetails(sb, indentation, executionStartTime);
			}
			final Collection<AAggregatesRetrieval> subtasksToPrint = getSubtaskRetrievalsToPrint();
			if (subtasksToPrint != null && !subtasksToPrint.isEmpty()) {
				indent(sb, indentation).append(" which depends on {").append(NEWLINE);
				for (IAggregatesRetrieval subtask : subtasksToPrint) {
					try {
						subtask.addDetailsRecursively(sb, indentation + 1, visitedRetrievals, printTimings, executionStartTime, hierarchies);
					} catch (NullPointerException e) {
						throw new IllegalStateException(subtask + "", e);
					}
				}
				indent(sb, indentation).append('}');
			}
		} else {
			// We end the line to make one retrieval in the tree one "row".
			sb.append(" (see above for dependencies)");
		}
		sb.append(NEWLINE);
	}

	/**
	 * Prints a description of this retrieval.
	 * @param sb the StringBuilder used to accumulate details
	 * @param indentation the # of indentation levels to insert before this content. Each
	 * indentation level will translate into one horizontal tabulation.
	 * @param hierarchies the hierarchies
	 */
	protected void printDescription(StringBuilder sb, int indentation, List<? extends IHierarchy> hierarchies) {
		if(getMeasures() == null || getMeasures().isEmpty()) {
			indent(sb, indentation + 1).append("Simple placeholder (no work done in this retrieval)").append(NEWLINE);
		} else {
			indent(sb, indentation + 1).append("Location= ");
			LocationUtil.printLocation(sb, getLocation(), getLocation().getHierarchicalMapping()).append(NEWLINE);
			indent(sb, indentation + 1).append("Measures= ").append(getMeasures()).append(NEWLINE);
			indent(sb, indentation + 1).append("Partitioning= ").append(executionPlan.printPartitioning()).append(NEWLINE);
			indent(sb, indentation + 1).append("Retriever= ").append(executionPlan.retriever).append(NEWLINE);
		}
	}

	/**
	 * Prints detailed timings for this retrieval and all its siblings on two lines, the first corresponding to
	 * the start time in ms since the execution start, and the second corresponding to the elapsed time in ms.
	 * 
	 * @param sb the StringBuilder used to accumulate details
	 * @param indentation the # of indentation levels to insert before this content. Each
	 * indentation level will translate into one horizontal tabulation.
	 * @param executionStartTime the execution start time in ns
	 */
	protected void printTimingDetails(StringBuilder sb, int indentation, long executionStartTime) {
		// When the plan reports no siblings, no timing lines are printed.
		final IAggregatesRetrieval[] siblings = executionPlan.getSiblings(this);
		if (siblings != null) {
			final StringBuilder startBuilder = new StringBuilder("Start time   (in ms)= [");
			final StringBuilder elapsedBuilder = new StringBuilder("Elapsed time (in ms)= [");
			
			final int len = siblings.length;
			for (int i = 0; i < len; ++i) {
				// A sibling is an AAggregatesRetrieval, or null for a partition without data,
				// which prints as "-".
				AAggregatesRetrieval retr = (AAggregatesRetrieval) siblings[i];
				if (retr == null) {
					startBuilder.append(i < len - 1 ? "-, " : "-");
					elapsedBuilder.append(i < len - 1 ? "-, " : "-");
					continue;
				}
				// The start time is relative to the execution start. For example, 7,400,000 ns
				// after it gives 7 ms; a sibling that was never started gives a negative value.
				final long startInMs = TimeUnit.NANOSECONDS.toMillis(retr.startTime - executionStartTime);
				final long elapsedInMs = TimeUnit.NANOSECONDS.toMillis(retr.elapsedTime);
				// Both rows use the same width for each sibling, so the columns line up. For
				// example, a start of 12 and an elapsed time of 3 print as "12" and " 3".
				final int numDigits = Math.max(getNumDigits(startInMs), getNumDigits(elapsedInMs));
				printWithPadding(startBuilder, startInMs, numDigits);
				printWithPadding(elapsedBuilder, elapsedInMs, numDigits);
				if (i < len - 1) {
					startBuilder.append(", ");
					elapsedBuilder.append(", ");
				}
			}
			
			indent(sb, indentation + 1).append(startBuilder).append("]").append(NEWLINE);
			indent(sb, indentation + 1).append(elapsedBuilder).append("]").append(NEWLINE);
		}
	}

	/**
	 * Returns the number of digits needed to display the given number in decimal form.
	 * @param num the number
	 * @return the number of necessary digits
	 */
	protected int getNumDigits(long num) {
		if(num == 0) {
			return 1;
		}
		// For example, 999 gives 1 + 2 = 3 and 1000 gives 1 + 3 = 4. A negative number yields NaN
		// from log10, which casts to 0, so it counts as one digit.
		return 1 + (int) Math.log10(num);
	}

	/**
	 * Appends the given number to the StringBuilder, padded with white spaces on its left
	 * if necessary, so that its length is equal to the given number of digits.
	 * 
	 * @param sb the StringBuilder
	 * @param num the number to append
	 * @param numDigits the length of the final String
	 */
	protected void printWithPadding(StringBuilder sb, long num, int numDigits) {
		// When the number is wider than numDigits, the padding is negative and nothing is added.
		final int numPadding = numDigits - getNumDigits(num);
		for (int i = 0; i < numPadding; i++) {
			sb.append(' ');
		}
		sb.append(num);
	}

	/**
	 * Helper to create an indentation: indentation defines the number of '\t' characters to be added.
	 */
	public static StringBuilder indent(final StringBuilder sb, final int indentation) {
		for (int i = 0; i < indentation; i++) {
			sb.append('\t');
		}
		return sb;
	}

	/**
	 * Returns the subtask retrievals to be recursively printed by
	 * {@link #addDetailsRecursively(StringBuilder, int, IWritableDictionary, boolean, long, List)}.
	 * Can be overridden to filter out some of the subtasks from the printed details.
	 * 
	 * @return the subtask retrievals to be printed
	 */
	protected Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
		return getSubtaskRetrievals();
	}

	public IExecutionPlan getExecutionPlan() {
		return executionPlan;
	}
	
	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		Set<IAggregatesRetrieval> childrenRetrieval;
		childrenRetrieval = contributingChildren;
		// The closure is computed lazily and cached without a lock. Concurrent callers may each
		// build it, and the volatile field publishes the last one written. It is never recomputed,
		// so children added later are not reflected.
		if (childrenRetrieval == null) {
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			
			childrenRetrieval = new THashSet<>();
			for (IAggregatesRetrieval subtask : subtaskRetrievals) {
				/* All children */
				childrenRetrieval.add(subtask);
				/* Transitive closure (indirect children also)*/
				Set<IAggregatesRetrieval> contributingChildren = subtask.getContributingChildren();
				if (!contributingChildren.isEmpty()) {
					childrenRetrieval.addAll(contributingChildren);
				}
			}
			/* Cache */
			this.contributingChildren = childrenRetrieval;
		}
		
		return childrenRetrieval;
	}

}
