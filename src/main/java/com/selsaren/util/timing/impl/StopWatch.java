package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.ITimer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named timers shared by the whole program.
 * <p>
 * A period is measured between {@link #start(String)} and {@link #stop(String)} called by the
 * same thread with the same name, and added to the timer of that name. A timer can be declared
 * the parent of others ({@link #setChild(String, String)}); a "pure sum" timer
 * ({@link #setPureSum(String)}) measures nothing itself and reports the sum of its children.
 */
public class StopWatch {

	/** The instance */
	protected static final StopWatch INSTANCE = new StopWatch();

	/** Timers by name */
	protected final Map<String, Timer> timers = new ConcurrentHashMap<>();

	/** Start times of the periods being measured by each thread, by timer name */
	protected final ThreadLocal<Map<String, Long>> starts = ThreadLocal.withInitial(java.util.HashMap::new);

	/**
	 * @return the stop watch
	 */
	public static StopWatch get() {
		return INSTANCE;
	}

	protected Timer getOrCreateTimer(String name) {
		// computeIfAbsent creates each timer only once even under concurrent calls, so all threads
		// add to the same instance.
		return timers.computeIfAbsent(name, Timer::new);
	}

	/**
	 * Starts measuring a period for the given timer, in the current thread.
	 *
	 * @param name the name of the timer
	 */
	public void start(String name) {
		// Created now so that getTimer finds the timer even before its first stop.
		getOrCreateTimer(name);
		// A second start of the same name in the same thread replaces the first start time, so
		// nested periods of one name are not summed.
		starts.get().put(name, System.nanoTime());
	}

	/**
	 * Ends the period started by {@link #start(String)} in the current thread, and adds its
	 * duration to the timer. Does nothing if no period was started.
	 *
	 * @param name the name of the timer
	 */
	public void stop(String name) {
		// Removing the start makes a repeated stop do nothing; a stop from another thread finds no
		// start.
		final Long start = starts.get().remove(name);
		if (start != null) {
			getOrCreateTimer(name).add(System.nanoTime() - start);
		}
	}

	/**
	 * Declares a timer as a child of another one.
	 *
	 * @param child the name of the child timer
	 * @param parent the name of the parent timer
	 */
	public void setChild(String child, String parent) {
		final Timer childTimer = getOrCreateTimer(child);
		final Timer parentTimer = getOrCreateTimer(parent);
		// A child declared twice is kept once, so a pure sum does not count it twice.
		if (!parentTimer.children.contains(childTimer)) {
			parentTimer.children.add(childTimer);
		}
	}

	/**
	 * Makes a timer report the sum of its children instead of its own periods.
	 *
	 * @param name the name of the timer
	 */
	public void setPureSum(String name) {
		// Periods already added stay in this timer's own total but are no longer reported.
		getOrCreateTimer(name).pureSum = true;
	}

	/**
	 * @param name the name of a timer
	 * @return the timer, null if no timer of that name was ever used
	 */
	public ITimer getTimer(String name) {
		return timers.get(name);
	}

	/**
	 * A named timer.
	 */
	protected static class Timer implements ITimer {

		/** Name of the timer */
		protected final String name;

		/** Sum of the measured periods, in nanoseconds */
		protected final AtomicLong cumulated = new AtomicLong();

		/** Child timers */
		protected final List<Timer> children = new CopyOnWriteArrayList<>();

		/** Whether the timer reports the sum of its children */
		protected volatile boolean pureSum = false;

		protected Timer(String name) {
			this.name = name;
		}

		protected void add(long duration) {
			cumulated.addAndGet(duration);
		}

		@Override
		public long getCumulatedDuration() {
			if (!pureSum) {
				return cumulated.get();
			}
			long sum = 0L;
			for (Timer child : children) {
				// Recursive through pure-sum children, so the parent links must not form a cycle.
				sum += child.getCumulatedDuration();
			}
			return sum;
		}

		@Override
		public void clearAccumulated() {
			// Clears only this timer; its children keep their values, so a pure-sum timer still
			// reports their total.
			cumulated.set(0L);
		}

		@Override
		public String toString() {
			return name + ": " + getCumulatedDuration() + " ns";
		}
	}

}
