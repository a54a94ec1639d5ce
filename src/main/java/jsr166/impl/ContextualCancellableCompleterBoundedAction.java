/*
 * Runs an index-range action in parallel as a context-carrying counted completer. The root task
 * covers [0, size) of a CompletableBoundedAction. Each task forks off upper halves of its range
 * until its own slice is at most the threshold, then runs the action on that slice. Each child is
 * added before it is forked, and every compute ends with tryComplete.
 */
package jsr166.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

public class ContextualCancellableCompleterBoundedAction extends ContextualCancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 1L;
	protected final int from;
	protected final int to;
	protected final CompletableBoundedAction action;


	public ContextualCancellableCompleterBoundedAction(CountedCompleter<?> parent, IContext contextToSet, CompletableBoundedAction action) {
		super(parent, contextToSet);
		this.from = 0;
		this.to = action.getSize();
		this.action = action;
	}
	
	protected ContextualCancellableCompleterBoundedAction(ContextualCancellableCompleterBoundedAction parent, int from, int to, CompletableBoundedAction action) {
		super(parent);
		this.from = from; 
		this.to = to; 
		this.action = action;
	}
	
	
	protected void computeSafely() throws Throwable {
		CompletableBoundedAction action = this.action;
		int thr = action.getThreshold(), from = this.from, to = this.to;
		// Fork the upper halves until the remaining range fits within the threshold
		while (to - from > thr) {
			// The unsigned shift keeps the midpoint correct even if from + to overflows int. With
			// size 10 and threshold 3, this task forks [5,10) and [2,5), then runs [0,2) itself.
			int mid = (from + to) >>> 1;
			ContextualCancellableCompleterBoundedAction subAction = new ContextualCancellableCompleterBoundedAction(this, mid, to, action);
			addChild(subAction); // Register child before it is forked
			subAction.fork();
			to = mid;
		}
		if (to > from) {
			try {
				action.execute(this, from, to);
			} catch (Exception ex) {
				// A checked or runtime failure from execute completes this task exceptionally
				// instead of propagating.
				completeExceptionally(ex);
				return;
			}
		}
	}
	
	protected void afterCompute(Throwable t) {
		tryComplete(); 
	}
	
	
	public static abstract class CompletableBoundedAction {
		
		/**
		 * With the no-arg constructor, both stay -1 unless the getters are overridden, and a size
		 * of -1 leaves the root range empty, so execute is never called.
		 */
		protected int size = -1;
		protected int threshold = -1;
		
		public CompletableBoundedAction() {
			
		}
		
		public CompletableBoundedAction(int size, int threshold) {
			this.size = size;
			this.threshold = threshold;
		}
		
		
		public int getSize() {
			return size;
		}
		
		public int getThreshold() {
			return threshold;
		}
		
		
		
		public abstract void execute(ContextualCancellableCountedCompleter<?> completer, int from, int to) throws Exception;
		
		
	}

}
