package com.syvirel.biz.pivot.query.aggregates;

/**
 * Interface declaring that the queue must be reset.
 * In this case, all events in the queue are meaningless, and the engine can simply
 * dequeue and do nothing until it reaches the event preceeding the reset.
 */
public interface IResettingEvent {

	/**
	 * @return true if the engine should reset the queue, false otherwise
	 */
	boolean shouldReset();

	/** @return if the pivot schema has changed (resolve in a {@link SchemaResolutionBehavior#RESET reset}). */
	boolean hasSchemaChanged();

}
