package com.syvirel.biz.pivot.contribution;

import com.syvirel.biz.pivot.ContributionException;

/**
 * Interface for tasks executed by the ThreadPool of the ContributionPool.
 * 
 *
 */
public interface IContributionTask {

	/**
	 * Try to perform the task. Can be run by multiple consumers but each consumer might not actually perform it ({@link #tryPerform}
	 * returns <code>false</code>).
	 *
	 * @return <code>true</code> if the task was successfully performed by this consumer, <code>false</code> otherwise.
	 *
	 * @see ContributionRunnable
	 *
	 * @throws ContributionException an error happened while trying to perform the task.
	 */
	boolean tryPerform() throws ContributionException;

	/**
	 * Perform task (called by MDX server threads on local direct cubes)
	 *
	 * @throws ContributionException an error happened while trying to perform the task.
	 *
	 * @see #tryPerform
	 */
	void perform() throws ContributionException;

}
