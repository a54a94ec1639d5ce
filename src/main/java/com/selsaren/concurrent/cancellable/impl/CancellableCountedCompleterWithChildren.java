package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link CancellableCountedCompleter} that keeps the list of its children.
 * <p>
 * Adding a child raises the pending count of this task by one, so that it completes only once
 * the child is done (see {@link #incrementCountAfterAddingChild()}).
 *
 * @param <T> the result type
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** Line separator used when printing the pending tasks */
	protected static final String NEWLINE = System.lineSeparator();

	/** The children of this task, created on first use */
	protected volatile List<CancellableCountedCompleter<?>> children;

	/**
	 * Root task using the given interruptor.
	 *
	 * @param interruptor the interruptor
	 */
	public CancellableCountedCompleterWithChildren(IInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * Task completing into the given completer.
	 *
	 * @param completer the completer, null for a root task
	 */
	public CancellableCountedCompleterWithChildren(CountedCompleter<?> completer) {
		super(completer);
	}

	/**
	 * Registers a child of the given completer: added to its children when it keeps them,
	 * otherwise only its pending count is raised. Does nothing for a null completer.
	 *
	 * @param completer the completer of the child
	 * @param child the child
	 */
	public static void addChild(CountedCompleter<?> completer, CancellableCountedCompleter<?> child) {
		MultiCancellableCountedCompleter.addedAsChild(child);
		if (completer instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) completer).addChild(child);
		} else if (completer != null) {
			// A plain completer keeps no list; raising its count makes it wait for one more
			// completion.
			completer.addToPendingCount(1);
		}
	}

	/**
	 * @return a new, thread safe, list of children
	 */
	protected List<CancellableCountedCompleter<?>> doCreateChildrenList() {
		// Children may be added from several threads, and iterating the list needs its lock, as
		// the printing below does.
		return Collections.synchronizedList(new ArrayList<>());
	}

	/**
	 * @return the children of this task, null if none was ever added
	 */
	public List<CancellableCountedCompleter<?>> getChildren() {
		return children;
	}

	/**
	 * @return the children of this task, the list being created if needed
	 */
	public List<CancellableCountedCompleter<?>> getOrCreateChildrenList() {
		// Double-checked on the volatile field, so concurrent first adds share one list and none
		// of them is lost.
		List<CancellableCountedCompleter<?>> list = children;
		if (list == null) {
			synchronized (this) {
				list = children;
				if (list == null) {
					children = list = doCreateChildrenList();
				}
			}
		}
		return list;
	}

	/**
	 * Adds a child and raises the pending count.
	 *
	 * @param child the child
	 */
	public void addChild(CancellableCountedCompleter<?> child) {
		getOrCreateChildrenList().add(child);
		incrementCountAfterAddingChild();
	}

	/**
	 * Removes a child that has not run and lowers the pending count.
	 *
	 * @param child the child
	 * @throws IllegalStateException if the child was never added
	 */
	public void removeChild(CancellableCountedCompleter<?> child) throws IllegalStateException {
		doRemoveChild(child);
		// Never drives the count below zero and never triggers completion. A child removed while
		// this task runs needs removeInFlightChild.
		decrementCountAfterRemovingChild();
	}

	/**
	 * Removes a child while this task may be running: the pending count taken by the child is
	 * released through {@link #tryComplete()}, which completes this task if it was the last
	 * pending one.
	 *
	 * @param child the child
	 * @throws IllegalStateException if the child was never added
	 */
	public void removeInFlightChild(CancellableCountedCompleter<?> child) throws IllegalStateException {
		doRemoveChild(child);
		// Unlike removeChild, this can complete this task and its completers when the count is
		// already zero.
		tryComplete();
	}

	protected void doRemoveChild(CancellableCountedCompleter<?> child) {
		final List<CancellableCountedCompleter<?>> list = children;
		// A null list means no child was ever added; removal matches by equals.
		if (list == null || !list.remove(child)) {
			// Thrown before the count is touched, so a failed removal leaves the count as it was.
			throw new IllegalStateException("The given child had never been added to its parent: Child=" + child + ", parent=" + this);
		}
	}

	/** Called after a child is added: raises the pending count by one. */
	protected void incrementCountAfterAddingChild() {
		addToPendingCount(1);
	}

	/** Called after a child is removed: lowers the pending count by one, unless it is zero. */
	protected void decrementCountAfterRemovingChild() {
		decrementPendingCountUnlessZero();
	}

	/**
	 * @return the tree of the tasks this task still waits for
	 */
	public String printPendingCompleters() {
		// Identity keys tell tasks apart even if they override equals, and a task reached twice is
		// not walked again.
		return printPendingCompletersRecursively(new StringBuilder(), 0, new java.util.IdentityHashMap<>()).toString();
	}

	/**
	 * Prints this task and, recursively, its children that are not done yet. A task met twice is
	 * printed once, later occurrences refer to its number.
	 *
	 * @param sb where to print
	 * @param indentation the indentation of this task
	 * @param visitedCompleters the tasks already printed, with their number
	 * @return sb
	 */
	public StringBuilder printPendingCompletersRecursively(
			StringBuilder sb,
			int indentation,
			Map<CancellableCountedCompleterWithChildren<?>, Integer> visitedCompleters) {
		final Integer known = visitedCompleters.get(this);
		if (known != null) {
			indent(sb, indentation).append("Task #").append(known).append(" (see above)").append(NEWLINE);
			return sb;
		}
		// Numbers follow the order of first visit, starting at 0.
		final int id = visitedCompleters.size();
		visitedCompleters.put(this, id);
		indent(sb, indentation).append("Task #").append(id).append(": ").append(this)
				.append(" [pending=").append(getPendingCount()).append(", done=").append(isDone()).append(']').append(NEWLINE);

		final List<CancellableCountedCompleter<?>> list = children;
		if (list != null) {
			final List<CancellableCountedCompleter<?>> copy;
			// Copied under the list's lock, which iterating a synchronized list requires; the
			// printing then does not block adders.
			synchronized (list) {
				copy = new ArrayList<>(list);
			}
			for (CancellableCountedCompleter<?> child : copy) {
				// Done children may still be in the list; only pending ones are printed.
				if (child.isDone()) {
					continue;
				}
				if (child instanceof CancellableCountedCompleterWithChildren) {
					((CancellableCountedCompleterWithChildren<?>) child).printPendingCompletersRecursively(sb, indentation + 1, visitedCompleters);
				} else {
					// Tasks without a child list get no number and are not tracked, so they are
					// printed each time they are met.
					indent(sb, indentation + 1).append(child).append(" [pending=").append(child.getPendingCount()).append(']').append(NEWLINE);
				}
			}
		}
		return sb;
	}

	/**
	 * Appends the given number of tabulations.
	 *
	 * @param sb where to append
	 * @param indentation the number of tabulations
	 * @return sb
	 */
	public static StringBuilder indent(final StringBuilder sb, final int indentation) {
		for (int i = 0; i < indentation; i++) {
			sb.append('\t');
		}
		return sb;
	}

}
