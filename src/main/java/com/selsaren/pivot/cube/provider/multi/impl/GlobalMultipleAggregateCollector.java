/*
 * Fans one contribution holder out to an underlying collector and to a list of partial collectors.
 * One task is built per target, with the same holder shared by all of them. Inside a fork-join
 * pool the tasks run together through safeInvokeAll; otherwise they run one after another on the
 * calling thread. Any exception is wrapped in a ContributionException. Emptiness and the location
 * expander factory come only from the underlying collector.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * Global contribution to a {@link GlobalMultipleAggregateProviderBase}. Delegates to several {@link IPartialAggregateCollector}s. 
 * Contribution to each of them is launched in parallel
 */
public class GlobalMultipleAggregateCollector implements IGlobalAggregateCollector {

	/** List of stores that contribute in this transaction */
	protected List<IPartialAggregateCollector> partialCollectors;
	/** Underlying collector */
	protected IGlobalAggregateCollector underlyingCollector;
	/** Reference to the system that created this collector */
	protected GlobalMultipleAggregateProviderBase parent;
	
	/**
	 * The list is stored as given, so later changes to it change which partial collectors receive
	 * contributions.
	 */
	public GlobalMultipleAggregateCollector(GlobalMultipleAggregateProviderBase parent, IGlobalAggregateCollector underlyingCollector, List<IPartialAggregateCollector> partialCollectors) {
		this.partialCollectors = partialCollectors;
		this.underlyingCollector = underlyingCollector;
		this.parent = parent;
	}
	
	@Override
	public void contribute(IGlobalContributionHolder holder) throws ContributionException {
		
		// First task feeds the underlying collector, the others feed one partial collector each
		int count = 1 + partialCollectors.size();
		// Slot 0 feeds the underlying collector and slot 1 + s feeds partial collector s; for
		// example, three partial collectors give four tasks, in slots 0 to 3.
		ContributionTask[] tasks = new ContributionTask[count];
		
		tasks[0] = new ContributionTask(holder);
		for(int s = 0; s < partialCollectors.size(); ++s) {
			tasks[1 + s] = new PartialContributionTask(partialCollectors.get(s), holder);
		}
		
		try {
			// Outside a fork-join pool, doExecute is called directly in array order, so the
			// underlying collector is fed first and the first exception stops the remaining tasks.
			if(ForkJoinTask.inForkJoinPool()) {
				QfsConcurrency.safeInvokeAll(tasks);
			} else {
				for(int s = 0; s < count; ++s) {
					tasks[s].doExecute();
				}
			}
		} catch(Exception e) {
			// Checked and runtime failures from either path both surface as a
			// ContributionException.
			throw new ContributionException(e);
		}

	}

	@Override
	public boolean isEmpty() {
		// Partial collectors are not consulted, so the result can be true even when a partial
		// collector received data.
		return underlyingCollector.isEmpty();
	}

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		return underlyingCollector.getLocationExpanderFactory();
	}
	
	// Contribution Tasks
	
	public void contributeParent(IGlobalContributionHolder holder) throws ContributionException {
		underlyingCollector.contribute(holder);
	}
	
	/** Task contributing to the underlying collector. */
	protected class ContributionTask extends RecursiveAction {
		private static final long serialVersionUID = 8753332238640280892L;
		IGlobalContributionHolder contributions;
		
		ContributionTask(IGlobalContributionHolder contributions) {
			this.contributions = contributions;
		}
		
		protected void doExecute() throws ContributionException {
			contributeParent(contributions);
		}
		
		@Override
		protected void compute() {
			try {
				doExecute();
			} catch(ContributionException e) {
				// In forked execution, a failure is recorded on the task rather than thrown out of
				// compute.
				completeExceptionally(e);
			}
		}
	}
	
	// Contribution Task for one partial collector
	
	protected class PartialContributionTask extends ContributionTask {
		private static final long serialVersionUID = 8753332238640280892L;
		IPartialAggregateCollector collector;
				
		PartialContributionTask(IPartialAggregateCollector collector, IGlobalContributionHolder contributions) {
			super(contributions);
			this.collector = collector;
		}
		
		@Override
		protected void doExecute() throws ContributionException {
			// Feeds this task's own partial collector instead of the underlying one, using the
			// holder shared with the other tasks.
			collector.contribute(contributions);
		}
	}

}
