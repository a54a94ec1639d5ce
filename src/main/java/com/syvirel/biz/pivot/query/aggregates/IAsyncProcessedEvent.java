package com.syvirel.biz.pivot.query.aggregates;

import java.util.concurrent.ForkJoinTask;

/**
 * Interface for events to be posted to the {@link EpochStackContinuousQueryEngine} event queue awaiting
 * asynchronous computation on the associated pool.
 * Such an event can have an asynchronous task processing it on through the comptuation pool,
 * or can simply have been posted to a processing queue.
 * <p>
 * This class is used by {@link StreamCompositeContinuousAggregatesHandler} to enqueue events to be processed by the
 * {@link EpochStackContinuousQueryEngine continuous query engine}. Events thus wrapped can have an optional associated
 * task on processing the event. This allows the handler to avoid re-creating and computing the same {@link IImpact impact}
 * object several times per event.
 * <p>
 * These tasks can be chained in two ways :
 * <ul>
 * <li> The protocol assumes that tasks are cancellable. Thus, if an {@link IMergeableEvent event} is post-processed
 *  within a queue waiting to be processed, it should then cancel all underlying tasks.
 * </li>
 *
 * <li>If for some reason we should accept cancellation of tasks but not of the events they are associated to,
 * we have a system for handling the completion of tasks on handlers.
 * </li>
 *
 * </ul>
 */
public interface IAsyncProcessedEvent {

	/**
	 * Sets the task on processing this event.
	 * In the default implementation, we will execute the task asynchronously and in most of
	 * cases should entail its own duplication when a subclass inherit-merge.
	 * <p>
	 * Programmers should thus be wary of mixing in several async processing tasks in the same event.
	 *
	 * @param processingTask
	 * 		task on processing the event. Can be null is there is no such task.
	 */
	void setProcessingTask(ForkJoinTask<?> processingTask);

	/**
	 * Notifies the completion of a processing task of an {@link IAsyncProcessedEvent asynchronously processed event}.
	 * <p>
	 * This will generally be called by the processing task on the origin of an e.vent.
	 * DO NOT CALL/USE WITHOUT KNOWING WHAT YOU ARE DOING!
	 * <p>
	 * A wrapping class treating the underlying task will typically override this method and only leave
	 * treatment of the event to a finisher task once the generic task is completed.
	 * By just overriding the protocol of this method, we will cover the {@link OuterMerge} merge policy, and
	 * keep the {@link InnerMerge} merge policy on the original handler that wrapped the event that was merged
	 * and put this finisher task in charge of the final treatment.
	 *
	 * @param processingTask
	 * 		task that completed
	 */
	void notifyProcessingTaskCompletion(ForkJoinTask<?> processingTask);
}
