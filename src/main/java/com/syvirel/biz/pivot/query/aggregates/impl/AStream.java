package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a Stream.
 *
 * @param <EventType> type of the events sent by this stream
 */
public abstract class AStream<EventType> implements IStream<EventType> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	protected final IMultiVersionActivePivot pivot;
	/**
	 * Is this topic enabled.
	 */
	public boolean enabled = false;
	/**
	 * IStreamListener instances attached to this topic.
	 */
	protected final List<IStreamListener> listeners;
	/**
	 * Cache of the latest state of the listeners.
	 */
	protected IStreamListener[] cachedListeners = new IStreamListener[0];
	/**
	 * Cache timestamp.
	 */
	protected long cachedStamp = 0;
	/**
	 * Current timestamp.
	 */
	protected long listenersStamp = 0;

	/**
	 * Constructor without engine nor pivot.
	 */
	public AStream() {
		this(null, null);
	}

	/**
	 * Default constructor.
	 *
	 * @param engine the continuous query engine (not used)
	 * @param pivot the pivot of this stream
	 */
	public AStream(final IAggregatesContinuousQueryEngine engine, final IMultiVersionActivePivot pivot) {
		// The engine argument is ignored. The no-argument constructor leaves pivot null.
		this.pivot = pivot;
		listeners = new ArrayList<IStreamListener>();
	}

	/**
	 * Sends an event to all listeners in a synchronous way.
	 *
	 * Also calls {@link IStreamListener#onEvent(IStream, Object, IEpoch)}.
	 *
	 * @param result the event to send
	 * @param epoch the epoch of the event
	 */
	protected void sendEvent(final EventType result, final IEpoch epoch) {
		IStreamListener[] listenersSnapshot;
		synchronized (listeners) {
			// Update the cache.
			if (listenersStamp > cachedStamp) {
				cachedListeners = listeners.toArray(new IStreamListener[listeners.size()]);
			}
			// Take a snapshot of the listeners.
			listenersSnapshot = cachedListeners;
		}

		IAggregatesContinuousQueryEngine engine = null;
		for (IStreamListener listener : listenersSnapshot) {
			// Engine listeners are held back and notified after all others. If several are
			// engines, only the last one found is notified.
			if (listener instanceof IAggregatesContinuousQueryEngine) {
				engine = (IAggregatesContinuousQueryEngine) listener;
			} else {
				// A false return unregisters the listener. removeListener throws
				// QuartetRuntimeException if the listener is no longer registered.
				if (!listener.onEvent(this, result, epoch)) {
					// The listener has to be disabled
					removeListener(listener);
				}
			}
		}
		// Handle the engine last
		if ((engine != null) && !engine.onEvent(this, result, epoch)) {
			// The listener has to be disabled
			removeListener(engine);
		}
	}

	/**
	 * Registers a new {@link IStreamListener}.
	 *
	 * @param listener
	 *            {@link IStreamListener} to notify on changes.
	 */
	@Override
	public void addListener(final IStreamListener listener) {
		synchronized (listeners) {
			// A listener can be registered only once, as judged by its equals method.
			if (listeners.contains(listener)) {
				throw new QuartetRuntimeException("Cannot register the following listener twice: " + listener);
			}
			listeners.add(listener);
			// Every change bumps the stamp, which sendEvent compares with cachedStamp before
			// copying the list.
			listenersStamp++;
			// The stream is enabled when it goes from zero to one listener, and removeListener
			// disables it when it goes back to zero.
			if (listeners.size() == 1) {
				// This is the first listener.
				this.enable();
			}
		}
	}

	/**
	 * Remove a registered {@link IStreamListener}.
	 *
	 * @param listener
	 *            {@link IStreamListener} that should no longer be notified.
	 */
	@Override
	public void removeListener(final IStreamListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				throw new QuartetRuntimeException("Cannot unregister the following listener that has never been registered: " + listener);
			}
			listeners.remove(listener);
			listenersStamp++;
			if (listeners.isEmpty()) {
				// This was the last listener.
				this.disable();
			}
		}

	}

	/**
	 * Disables this stream.
	 */
	public void disable() {
		enabled = false;
	}

	/**
	 * Enables this stream.
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * @return <code>true</code> if the stream is currently enabled.
	 */
	public boolean getIsEnabled() {
		return enabled;
	}

}
