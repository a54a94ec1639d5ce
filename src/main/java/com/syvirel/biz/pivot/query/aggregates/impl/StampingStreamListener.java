package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * @hidden
 */
public class StampingStreamListener implements IStreamListener {
	/** The stream */
	protected final IStream<?> stream;

	/** Whether or not this listener is subscribed  */
	protected volatile boolean isSubscribed = false;

	/** A stamp that is incremented every time an event occurs on the listened Stream */
	protected final AtomicLong stamp = new AtomicLong(1);

	/**
	 * Constructor
	 * @param stream the stream to be listens to
	 */
	public StampingStreamListener(IStream<?> stream) {
		this.stream = stream;
	}

	/**
	 * Subscribes this listener to its stream
	 */
	public void subscribe() {
		// Already subscribed, in progress, or done
		if(!isSubscribed) {
			// Double-checked on the volatile flag, so concurrent callers register this listener at
			// most once per subscription.
			synchronized (this) {
				if(!isSubscribed)  {
					stream.addListener(this);
					isSubscribed = true;
				}
			}
		}
	}

	@Override
	public synchronized <EventType> boolean onEvent(IStream<EventType> stream,
			EventType event, IEpoch epoch) {
		// Each event bumps the stamp and clears the subscription. subscribe() must be called again
		// to hear the next event.
		stamp.getAndIncrement();
		isSubscribed = false;
		return false;
	}


	/**
	 * @return the current stamp
	 */
	public long getStamp() {
		// Starts at 1. A different value than on an earlier read means at least one event arrived
		// in between.
		return stamp.get();
	}

	/**
	 * @return whether this listener is currently subscribed to its stream
	 */
	public boolean isSubscribed() {
		return isSubscribed;
	}

	/**
	 * @return the stream
	 */
	public IStream<?> getStream() {
		return this.stream;
	}

}
