package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check periodically the last activity time of the monitored pivots and trigger a {@link Runnable}
 * when nothing has happened for some time.
 */
public class ActivePivotInactivityDetector implements Runnable {

	/** logger */
	private static final transient Logger LOGGER = MessagesCore.getLogger(ActivePivotInactivityDetector.class);

	/** The pivots to be monitored */
	protected final Collection<? extends IMultiVersionActivePivot> monitoredPivots;
	/** The delay in ms defining the inactivity time span before the callback gets called */
	protected final long delayMs;
	/** The callback to trigger when the given {@link #delayMs delay} ms has elapsed */
	protected final Runnable inactivityCallback;

	/** The last activity time seen by the detector. Starts as construction time. */
	protected volatile long lastActivityTimeMs = System.currentTimeMillis();

	/**
	 * Constructor.
	 * 
	 * @param monitoredPivots The pivots to be monitored for inactivity
	 * @param delay The delay in <code>delayUnit</code> unit defining the inactivity time span before the callback gets called
	 * @param delayUnit The {@link TimeUnit unit} of the <code>delay</code>
	 * @param inactivityCallback The callback to call after <code>delay</code> <code>delayUnit</code> of inactivity
	 */
	public ActivePivotInactivityDetector(Collection<? extends IMultiVersionActivePivot> monitoredPivots, long delay, TimeUnit delayUnit, Runnable inactivityCallback) {
		this.monitoredPivots = monitoredPivots;
		// The delay is converted once; for example, 5 MINUTES becomes 300000 ms.
		this.delayMs = delayUnit.toMillis(delay);
		this.inactivityCallback = inactivityCallback;
	}

	/**
	 * Constructor.
	 * 
	 * @param manager The manager to be monitored
	 * @param delay The delay in <code>delayUnit</code> unit defining the inactivity time span before the callback gets called
	 * @param delayUnit The {@link TimeUnit unit} of the <code>delay</code>
	 * @param inactivityCallback The callback to call after <code>delay</code> <code>delayUnit</code> of inactivity
	 */
	public ActivePivotInactivityDetector(IActivePivotManager manager, long delay, TimeUnit delayUnit, Runnable inactivityCallback) {
		// Monitors the pivots reachable through the manager's getActivePivots().values().
		this(manager.getActivePivots().values(), delay, delayUnit, inactivityCallback);
	}

	@Override
	public void run() {
		// Each call is one check. The detector is meant to be scheduled periodically.
		long currentLastActivityTime = getLastActivityTime();

		// The volatile field is read once so the comparison and the inactivity computation use the
		// same value.
		long lastActivityTimeMs = this.lastActivityTimeMs;

		// Has an activity been seen since last time?
		if (currentLastActivityTime > lastActivityTimeMs) {
			this.lastActivityTimeMs = currentLastActivityTime; // Keep the latest activity time
			lastActivityTimeMs = currentLastActivityTime;
		} 

		final long inactivityTime = System.currentTimeMillis() - lastActivityTimeMs;
		// The test is strict. lastActivityTimeMs is not reset after the callback, so the callback
		// fires on every run while inactivity lasts.
		if (inactivityTime > this.delayMs) {
			LOGGER.severe("The ActivePivot manager has been inactive for " + inactivityTime + "ms (delay=" + this.delayMs + "ms). Invoking the callback!");
			try {
				this.inactivityCallback.run();
			} catch (Throwable t) {
				LOGGER.log(Level.INFO, "Unexpected exception when invoking the user callback", t);
			}
		} else {
			LOGGER.info("The ActivePivot manager has been inactive for " + inactivityTime + "ms (delay=" + this.delayMs + "ms).");
		}
	}

	/**
	 * Compute the last time for any activity related to any {@link #monitoredPivots pivot} handled by this monitor.
	 * 
	 * @return the latest activity time, or -1 if no pivot is monitored
	 */
	protected long getLastActivityTime() {
		long lastTime = -1L;

		for (IMultiVersionActivePivot pivot : this.monitoredPivots) {
			final long pivotLastTime = pivot.getLastActivityTime();
			// The first pivot's time is taken unconditionally; after that, the maximum is kept.
			if (lastTime == -1L || pivotLastTime > lastTime) {
				lastTime = pivotLastTime;
			}
		}

		return lastTime;
	}

}
