package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Definition of asynchronous or synchronous stream of events.
 * 
 */
public interface IStream<EventType> extends IExtendedPluginValue {
    /** Activate the publication of the events to listeners */
    void enable();

    /** Deactivate the publication of the events to listeners */
    void disable();

    /** @return true if the stream is publishing events. */
    boolean getIsEnabled();

    /** Adds a listener to the stream */
    void addListener(IStreamListener listener);

    /** Removes a listener from the stream */
    void removeListener(IStreamListener listener);

    /**
	 * Returns the type of event enqueued in the stream.
	 * <p>
	 * This is done in order to subscribe to streams before we can actually resolve the
	 * context-dependant stream prefix dynamically and without having to solve listeners first.
	 * <p>
	 *
	 * @return type of event enqueued in the stream
	 */
    Class<EventType> getEventType();
}
