package com.selsaren.concurrent.impl;

import java.util.Collection;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * Action running a collection of tasks with {@link ForkJoinTask#invokeAll(Collection)}, used to
 * run them in a pool from a thread outside of it.
 */
public class InvokeAllAction extends RecursiveAction {

	private static final long serialVersionUID = 1L;

	/** The tasks to run */
	protected final Collection<? extends ForkJoinTask<?>> tasks;

	/**
	 * @param tasks the tasks to run
	 */
	public InvokeAllAction(Collection<? extends ForkJoinTask<?>> tasks) {
		this.tasks = tasks;
	}

	@Override
	protected void compute() {
		// invokeAll forks the tasks into the pool running this action and waits for all. A failure
		// of one is rethrown and fails this action.
		ForkJoinTask.invokeAll(tasks);
	}

}
