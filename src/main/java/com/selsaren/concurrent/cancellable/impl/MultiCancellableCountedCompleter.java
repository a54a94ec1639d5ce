package com.selsaren.concurrent.cancellable.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link CancellableCountedCompleterWithChildren} that completes into several parents.
 * <p>
 * Its {@link CountedCompleter} completer is the root of the computation. Each parent added with
 * {@link #addParent(CancellableCountedCompleter)} is reached through a {@link Completer} whose
 * completer is that parent: when this task completes, every such {@link Completer} is completed
 * too, which counts down the pending count of its parent (the caller seen by the parent is then
 * the {@link Completer}). A failure is propagated to every parent the same way.
 *
 * @param <T> the result type
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 1L;

	/** The task whose completion runs on this thread */
	private static final ThreadLocal<MultiCancellableCountedCompleter<?>> COMPLETING = new ThreadLocal<>();

	/** One completer per parent, guarded by itself */
	protected final List<Completer> parentCompleters = new ArrayList<>();

	/** Set once the completion was propagated to the parents, guarded by parentCompleters */
	protected boolean completionPropagated = false;

	/**
	 * @param rootCompleter the root of the computation, the completer of this task
	 */
	public MultiCancellableCountedCompleter(CountedCompleter<?> rootCompleter) {
		super(rootCompleter);
	}

	/**
	 * Adds a parent, completed when this task completes.
	 *
	 * @param parent the parent
	 */
	public void addParent(CancellableCountedCompleter<?> parent) {
		synchronized (parentCompleters) {
			parentCompleters.add(new Completer(this, parent));
		}
	}

	/**
	 * Adds a parent while this task may be running or even complete: if its completion was
	 * already propagated, the new parent is completed at once.
	 *
	 * @param parent the parent
	 */
	public void addInFlightParent(CancellableCountedCompleter<?> parent) {
		// The add and the read of the flag share one lock. The new link is therefore either in the
		// array markPropagated returns or sees the flag set, never both and never neither.
		final Completer completer = new Completer(this, parent);
		final boolean propagated;
		synchronized (parentCompleters) {
			parentCompleters.add(completer);
			propagated = completionPropagated;
		}
		// The parent is completed outside the lock, so its completion code never runs while
		// parentCompleters is held.
		if (propagated) {
			completeParent(completer);
		}
	}

	/**
	 * Removes a parent.
	 *
	 * @param parent the parent
	 * @return true if it was a parent of this task
	 */
	public boolean removeParent(CancellableCountedCompleter<?> parent) {
		synchronized (parentCompleters) {
			return doRemoveParent(parent);
		}
	}

	/**
	 * Removes a parent while this task may be running. Fails when the completion of this task was
	 * already propagated to its parents: the parent was then already counted down.
	 *
	 * @param parent the parent
	 * @return true if the parent was removed before being completed
	 */
	public boolean removeInFlightParent(CancellableCountedCompleter<?> parent) {
		synchronized (parentCompleters) {
			// Once propagated, the parent was already counted down, so its link stays and false is
			// returned.
			if (completionPropagated) {
				return false;
			}
			return doRemoveParent(parent);
		}
	}

	/**
	 * The caller must hold the parentCompleters lock. Parents are compared by identity, and only
	 * the first link to a parent added twice is removed.
	 */
	protected boolean doRemoveParent(CancellableCountedCompleter<?> parent) {
		for (int i = 0; i < parentCompleters.size(); i++) {
			if (parentCompleters.get(i).getCompleter() == parent) {
				parentCompleters.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of parents
	 */
	public int getNumberOfParents() {
		synchronized (parentCompleters) {
			return parentCompleters.size();
		}
	}

	/**
	 * @return a copy of the list of parents
	 */
	public List<CancellableCountedCompleter<?>> getParents() {
		synchronized (parentCompleters) {
			final List<CancellableCountedCompleter<?>> parents = new ArrayList<>(parentCompleters.size());
			for (Completer c : parentCompleters) {
				parents.add((CancellableCountedCompleter<?>) c.getCompleter());
			}
			return parents;
		}
	}

	/**
	 * A task that, while completing, adds itself back as a child of its completer is not complete
	 * yet (another completion of it is under way): its parents are not completed.
	 */
	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		// Saving and restoring the outer marker lets a completion nested on the same thread use
		// its own marker and leave this one intact.
		final MultiCancellableCountedCompleter<?> outer = COMPLETING.get();
		COMPLETING.set(this);
		final boolean addedBack;
		try {
			super.onCompletion(caller);
		} finally {
			// A nested completion restores this task as the marker when it ends, so a different
			// value here can only come from addedAsChild clearing it.
			addedBack = COMPLETING.get() != this;
			COMPLETING.set(outer);
		}
		// A failed task reaches its parents through completeExceptionallyIfNeeded, so only a
		// normal completion calls tryComplete on them.
		if (!addedBack && !isCompletedAbnormally()) {
			for (Completer completer : markPropagated()) {
				completeParent(completer);
			}
		}
	}

	/**
	 * Notes that a task was added as a child: if that task is completing on this thread, its
	 * completion does not reach its parents.
	 *
	 * @param child the child added
	 */
	static void addedAsChild(CancellableCountedCompleter<?> child) {
		if (COMPLETING.get() == child) {
			COMPLETING.set(null);
		}
	}

	@Override
	protected boolean completeExceptionallyIfNeeded(Throwable ex, CountedCompleter<?> caller) {
		// Parents are failed whatever super returned.
		final boolean propagate = super.completeExceptionallyIfNeeded(ex, caller);
		for (Completer completer : markPropagated()) {
			if (!completer.isDone()) {
				completer.completeExceptionally(ex);
			}
		}
		return propagate;
	}

	/**
	 * Marks the completion as propagated and returns the parents to complete.
	 */
	protected Completer[] markPropagated() {
		// The flag is set once. Only the first caller, completion or failure, gets the links;
		// later calls get an empty array, so this path counts each parent down at most once.
		synchronized (parentCompleters) {
			if (completionPropagated) {
				return new Completer[0];
			}
			completionPropagated = true;
			return parentCompleters.toArray(new Completer[parentCompleters.size()]);
		}
	}

	/**
	 * tryComplete on a link with pending count 0 completes the link, then counts down or completes
	 * its parent.
	 */
	protected void completeParent(Completer completer) {
		if (isCompletedAbnormally()) {
			completer.completeExceptionally(getException());
		} else {
			completer.tryComplete();
		}
	}

	/**
	 * Link between a {@link MultiCancellableCountedCompleter} and one of its parents, the
	 * completer of this link.
	 */
	public static class Completer extends CountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/** The task linked to the parent */
		protected final MultiCancellableCountedCompleter<?> multiCompleter;

		/**
		 * The link's pending count starts at 0, so a single tryComplete reaches the parent.
		 */
		public Completer(MultiCancellableCountedCompleter<?> multiCompleter, CountedCompleter<?> parent) {
			super(parent);
			this.multiCompleter = multiCompleter;
		}

		/**
		 * @return the task linked to the parent
		 */
		public MultiCancellableCountedCompleter<?> getMultiCompleter() {
			return multiCompleter;
		}

		@Override
		public void compute() {
			// Never executed: only completed by its multi completer.
		}

		@Override
		public String toString() {
			return "Completer of " + multiCompleter;
		}
	}

}
