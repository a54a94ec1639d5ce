package com.selsaren.pivot.util.impl;

import com.selsaren.logging.MessagesDistribution;

import java.util.Queue;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes actions in parallel and publishes them in submission order.
 *
 */
public class OrderedPublisher<T extends OrderedPublisher.IPublishAction>{

	private static final Logger LOGGER = MessagesDistribution.getLogger(OrderedPublisher.class);

	/**
	 * Specifies in order processing to ensure.
	 */
	protected final Queue<OrderedPublisher<T>.Node> actionQueue;

	protected final ForkJoinPool pool;

	/** Tag value signaling that processing is done. */
	public static final short PROCESSED = 1;
	/** Tag value signaling that publishing is on going. */
	public static final short RESERVED = 1 << 1;

	/**
	 * Constructor.
	 * @param pool pool used to process actions submitted from outside a fork-join pool
	 */
	public OrderedPublisher(ForkJoinPool pool) {
		this.pool = pool;
		this.actionQueue = new LinkedTransferQueue<>();
	}
	
	/**
	 * Creates the task wrapping the given action.
	 * @param action action to wrap
	 * @return the new node
	 */
	protected OrderedPublisher<T>.Node createNode(T action){
		return new Node(action);
	}
	public ForkJoinTask<Void>  submit(T action) {
		return this.doSubmit(action);
	}

	public void synchronousExecution(T action) {
		// Waits until the node is published or has failed, because completion is signalled only in
		// publish.
		this.doSubmit(action).join();
	}

	/**
	 * Queues the action and starts its processing.
	 * @param action action to submit
	 * @return the task processing the action
	 */
	protected OrderedPublisher<T>.Node doSubmit(T action) {
		final OrderedPublisher<T>.Node node = this.createNode(action);
		
		// The node joins the queue before it is forked, so its place is fixed at submission, even
		// if processing finishes at once.
		this.actionQueue.offer(node); // Join queue
		// Work
		if(ForkJoinTask.inForkJoinPool()) {
			// Inside a fork-join pool the task goes to the current pool; otherwise to the pool
			// given at construction.
			node.fork();
		} else {
			this.pool.submit(node);
		}
		return node;
	}

	protected void publish(){

		// Node must be processed && not yet accepted.
		OrderedPublisher<T>.Node n;
		short state;
		Queue<OrderedPublisher<T>.Node> queue = this.actionQueue;
		// Stops at the first head that is unprocessed or already reserved. A slow head holds back
		// all later nodes.
		while ((n = queue.peek()) != null
				&& isProcessedAndUnreserved(state = n.getState())
				&& n.compareAndSetState(state, (short) (state | RESERVED))) { // Mark as being published.

			if(n.isCompletedAbnormally()){
				// Failed nodes are dropped without publishing; they already completed
				// exceptionally in compute.
				queue.poll();
			} else {
				
				doPublish(n.action);
				// Polled only after publishing, so no other thread can reach the next node before
				// this one is published.
				queue.poll(); // Remove task from queue. Only the reserving thread does that!
				// Completing here releases join callers only once publishing is done.
				n.complete(null); // And mark the task as complete.
			}
		}
	}

	/**
	 * Publishes the action, logging any exception.
	 * @param action action to publish
	 */
	protected static final void doPublish(IPublishAction action) {
		// Exceptions are logged and not rethrown, so the node still completes and the queue keeps
		// moving.
		try {
			action.publish();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unexpected exception encountered during publishing of " + action, e);
		}
	}

	/**
	 * @param state node state
	 * @return whether the state is processed and not yet reserved for publishing
	 */
	protected static final boolean isProcessedAndUnreserved(short state) {
		// Example: state 1 is true; 0 (not processed) and 3 (already reserved) are false.
		return (state & (PROCESSED|RESERVED)) == PROCESSED;
	}

	public interface IPublishAction {
		public void process();

		public void publish();
	}
	
	protected class Node extends CountedCompleter<Void> {

		/** Serial Version UID */
		private static final long serialVersionUID = 1L;

		protected final T action;

		public Node(T action) {
			super();
			this.action = action;
		}

		@Override
		public void compute() {
			try {
				this.action.process();
			} catch (Exception e) {
				this.onException(e);
				// Marked failed before the finally block runs, so publish sees the failure and
				// only removes the node.
				this.completeExceptionally(e);
				return;
			} finally {
				// Runs even after the return above, so failed nodes are also marked processed and
				// still trigger publishing.
				this.addFlagToState(PROCESSED);
				OrderedPublisher.this.publish();
			}
		}

		/**
		 * Handles any exception thrown by {@link #compute()}.
		 * @param ex
		 */
		protected void onException(Exception ex) {
			LOGGER.log(Level.WARNING, "Unexpected exception encountered during processing of " + this.action, ex);
		}

		/**
		 * @param action action to process
		 */
		protected void doProcess(T action) {
			action.process();
		}

		public short getState() {
			return this.getForkJoinTaskTag();
		}

		public void addFlagToState(short flag) throws IllegalStateException {
			final short s = this.getState();
			// Throws if the tag changed between the read and the swap.
			if(!this.compareAndSetState(s, (short) (s | flag))) {
				throw new IllegalStateException();
			}
		}

		public boolean compareAndSetState(short expected, short updated) {
			return this.compareAndSetForkJoinTaskTag(expected, updated);
		}

	}

}
