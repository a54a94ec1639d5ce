package com.syvirel.biz.pivot.security.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.impl.TimeStampedContextSnapshot;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The context value manager backed by a memory {@link ConcurrentHashMap} containing the {@link IContextValue} of the
 * user's session. A clean-up task runs periodically and removes the snapshots which are too old.
 *
 * <p>
 * <table>
 * <tr>
 * <td width="75"><em><b>Project</b></em></td>
 * <td>ActivePivot Core</td>
 * </tr>
 * </table>
 *
 */
public abstract class AContextValueManager implements IContextValueManager {

	static final Logger logger = MessagesCore.getLogger(AContextValueManager.class);

	/**
	 * Keyed by pivot id first, then by session id.
	 */
	protected final ConcurrentMap<String, Map<String, TimeStampedContextSnapshot>> sessionContextValues = new ConcurrentHashMap<String, Map<String, TimeStampedContextSnapshot>>();

	/**
	 * In seconds; only the constructor without arguments uses it for the schedule.
	 */
	protected long timerPeriod = 60;

	/**
	 * In seconds: 10 * 60 = 600 s, which is 600000 ms of inactivity before removal.
	 */
	protected long setLifeTime = 10 * 60;

	protected final Timer scheduler;

	public AContextValueManager(final long timerPeriod, final long setLifeTime) {
		// new Timer() uses a non-daemon thread, so shutdown must be called for it to stop.
		scheduler = new Timer();
		// Assigned before the timer starts so the first cleanup run uses it. The timerPeriod field
		// keeps its default; only the argument sets the schedule.
		this.setLifeTime = setLifeTime;
		startScheduler(timerPeriod);
	}

	public AContextValueManager() {
		scheduler = new Timer();
		startScheduler(timerPeriod);
	}

	public void startScheduler(final long timerPeriod) {
		// First run after 10 ms, then every timerPeriod seconds, for example 60 becomes 60000 ms.
		// Timer rejects a period of zero or less.
		scheduler.schedule(new SetRemoverTask(), 10, timerPeriod * 1000);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeStampedContextSnapshot getSessionContextValues(final String sessionId, final String pivotId,
			long timeStamp) {
		final Map<String, TimeStampedContextSnapshot> pivotContextValues = this.sessionContextValues.get(pivotId);

		// A null sessionId returns null without a lookup.
		if (pivotContextValues != null && sessionId != null) {
			final TimeStampedContextSnapshot sessionCV = pivotContextValues.get(sessionId);
			if (sessionCV != null) {
				// Reading refreshes the timestamp, so snapshots in use are not expired by the
				// cleanup task.
				sessionCV.setTimeStamp(timeStamp);
			}
			return sessionCV;
		} else {
			return null;
		}
	}

	/**
	 * Merges the given context value into the snapshot stored for this session and pivot.
	 */
	public void setSessionContextValues(final String sessionId, final String pivotId, final IContextValue contextValue) {
		final long timeStamp = System.currentTimeMillis();
		Map<String, TimeStampedContextSnapshot> currentContext = sessionContextValues.get(pivotId);
		if (currentContext == null) {
			currentContext = new ConcurrentHashMap<String, TimeStampedContextSnapshot>();
			final Map<String, TimeStampedContextSnapshot> existingContext = sessionContextValues.putIfAbsent(pivotId,
					currentContext);
			if (existingContext != null) {
				currentContext = existingContext;
			}
		}

		IContextSnapshot sessionCV = currentContext.get(sessionId);
		if (sessionCV == null) {
			// An empty snapshot gives the merge a base when the session has none yet.
			sessionCV = new TimeStampedContextSnapshot();
		}
		Map<Class<? extends IContextValue>, IContextValue> map = new ConcurrentHashMap<>();
		map.put(contextValue.getContextInterface(), contextValue);

		Map<Class<? extends IContextValue>, IContextValue> result = ContextUtils.mergeIntersectable(
				map,
				sessionCV.getContextValues());
		// Replaces the stored snapshot and restarts its lifetime from now.
		currentContext.put(sessionId, new TimeStampedContextSnapshot(result, timeStamp));
	}

	/**
	 * This method is used to remove calculated members and named sets when they are dropped.
	 *
	 * @param pivotId the Id of the pivot from which the elements are dropped.
	 * @param elementName the name of the drop element.
	 * @param type type of the drop element ("member" for a calculated member, otherwise a named set).
	 * @throws QuartetRuntimeException
	 */
	public void dropElement(final String pivotId, final String elementName, final String type) {
		final Map<String, TimeStampedContextSnapshot> pivotContextValues = this.sessionContextValues.get(pivotId);
		if (pivotContextValues == null) {
			// A pivot with no stored snapshots is treated as missing the element.
			throw new QuartetRuntimeException(type + " " + elementName + " should have existed in " + pivotId);
		}
		// Applies to every session of the pivot. A session lacking the element throws, and
		// sessions already processed keep the removal.
		for (IContextSnapshot snapshot : pivotContextValues.values()) {
			IMdxContext mdxContext = (IMdxContext) snapshot.get(IMdxContext.class);
			// The type is compared ignoring case; any other value means a named set.
			if ("member".equalsIgnoreCase(type)) {
				if (!MdxContextUtil.removeCalculatedMember(mdxContext, elementName)) {
					throw new QuartetRuntimeException("Unknown calculated member: " + elementName);
				}
			} else {
				if (!MdxContextUtil.removeNamedSet(mdxContext, elementName)) {
					throw new QuartetRuntimeException("Unknown named set: " + elementName);
				}
			}
		}
	}

	/**
	 * Gracefully shutdown the scheduler
	 *
	 */
	public void shutdown() {
		// No further cleanup runs after this; a run already in progress finishes.
		scheduler.cancel();
	}

	/**
	 * Removes the snapshots which have not been used for longer than {@link #setLifeTime} seconds.
	 */
	class SetRemoverTask extends TimerTask {
		@Override
		public void run() {
			final long currentTime = System.currentTimeMillis();

			for (final Map<String, TimeStampedContextSnapshot> entry : sessionContextValues.values()) {
				for (final Iterator<Map.Entry<String, TimeStampedContextSnapshot>> it = entry.entrySet().iterator(); it
						.hasNext();) {
					final Map.Entry<String, TimeStampedContextSnapshot> value = it.next();
					// Expiry is strict: a snapshot idle exactly setLifeTime seconds survives this
					// run.
					if (currentTime - value.getValue().getTimeStamp() > setLifeTime * 1000) {
						logger.log(
								Level.INFO,
								"Removed  snapshot " + value.getValue().toString() + " beacause it is too old "
										+ (currentTime - value.getValue().getTimeStamp()));
						// The inner maps built in setSessionContextValues are ConcurrentHashMap,
						// so removing through the iterator does not conflict with concurrent
						// writers.
						it.remove();
					}
				}
			}

		}
	}

}
