package com.syvirel.tech.streaming.impl;

import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.StreamingServiceException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The streaming service. It creates the streams from the stream plugin (the key of a stream is
 * the type of its query), gives them the services they need, starts or pauses them as their
 * properties say and closes them. It is also the default publisher of their events: each event
 * goes to the listeners of the domain of its stream. Clients follow a domain by long polling:
 * they open a listener, then each poll returns what the listener received since the last one,
 * waiting until something comes or the time runs out.
 */
public class StreamingService implements IStreamingService, ILongPollingService, IStreamPublisher {

	private static final Logger LOGGER = Logger.getLogger(StreamingService.class.getName());

	/** The streams, by id */
	protected final Map<String, IStream<?>> streams = new ConcurrentHashMap<>();

	/** The listeners, by domain */
	protected final Map<String, List<IStreamListener>> listeners = new ConcurrentHashMap<>();

	/** The long polling listeners, by id */
	protected final Map<String, PollingListener> pollingListeners = new ConcurrentHashMap<>();

	/** Generator of the ids of the long polling listeners */
	protected final AtomicLong listenerIds = new AtomicLong();

	/** The services given to the streams (and to each other) through their setters */
	protected final List<Object> dependencies = new CopyOnWriteArrayList<>();

	/** The properties given to the streams at initialization */
	protected Properties streamInitProperties = new Properties();

	/** The maximum result size of the get aggregates streams (-1: none) */
	protected volatile int maxResultSize = -1;

	/** The publisher of the service */
	protected final ServicePublisher defaultPublisher = new ServicePublisher(this, this);

	/**
	 * Adds a service that the streams (and the other services) get through their setters: each
	 * public setter of one argument whose type the service has receives it.
	 *
	 * @param dependency the service
	 */
	public void addDependency(Object dependency) {
		// Each new service is injected into every earlier one and each earlier one into it, so the
		// order of addition does not matter. A service is never injected into itself.
		for (Object other : dependencies) {
			inject(other, dependency);
			inject(dependency, other);
		}
		dependencies.add(dependency);
	}

	/**
	 * Adds services that the streams get through their setters.
	 *
	 * @param dependencies the services
	 */
	public void setDependencies(List<?> dependencies) {
		// The services add to those already present. None are replaced.
		for (Object dependency : dependencies) {
			addDependency(dependency);
		}
	}

	/**
	 * @param properties the properties given to the streams at initialization
	 */
	public void setStreamInitProperties(Properties properties) {
		// All streams receive this same Properties object at init, so a change to it is seen by
		// every stream.
		this.streamInitProperties = properties == null ? new Properties() : properties;
	}

	/**
	 * Sets the maximum result size of the get aggregates streams created from now on.
	 *
	 * @param maxResultSize the maximum size (-1: none)
	 */
	public void setMaxResultSize(int maxResultSize) {
		// Only streams created afterwards get the new value. Existing streams keep theirs.
		this.maxResultSize = maxResultSize;
	}

	/** @return the maximum result size of the get aggregates streams */
	public int getMaxResultSize() {
		return maxResultSize;
	}

	/**
	 * Gives a stream the services it needs.
	 *
	 * @param stream the stream
	 */
	protected void injectDependencies(IStream<?> stream) {
		// This runs from the constructor of AStream, before the stream is registered or
		// initialized.
		for (Object dependency : dependencies) {
			inject(stream, dependency);
		}
	}

	/**
	 * Calls each public setter of the target whose single argument accepts the value.
	 */
	protected static void inject(Object target, Object value) {
		for (Method method : target.getClass().getMethods()) {
			// getMethods lists public methods only, inherited ones included, so a protected or
			// private setter never receives a service.
			if (!method.getName().startsWith("set") || method.getParameterCount() != 1 || Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			final Class<?> type = method.getParameterTypes()[0];
			// Setters taking Object or a primitive are skipped. Every other matching setter is
			// called for every service it accepts, so with two services of one type the last one
			// added wins.
			if (type == Object.class || type.isPrimitive() || !type.isInstance(value)) {
				continue;
			}
			try {
				// A setter that throws is logged and injection goes on, because
				// InvocationTargetException is a ReflectiveOperationException.
				method.invoke(target, value);
			} catch (ReflectiveOperationException e) {
				LOGGER.log(Level.WARNING, "Cannot call " + method + " on " + target, e);
			}
		}
	}

	/**
	 * @param query a query
	 * @return the key of the stream plugin for the query
	 */
	protected String getStreamPluginKey(IQuery<?> query) {
		// These two query kinds use fixed keys whatever their getType says. A query of both kinds
		// gets MAP_GET_AGGREGATES.
		if (query instanceof IMapGetAggregatesQuery) {
			return "MAP_GET_AGGREGATES";
		} else if (query instanceof IMapDrillthroughQuery) {
			return "MAP_DRILLTHROUGH";
		}
		return query.getType();
	}

	@Override
	public IStream<?> createStream(IQuery<?> query, IStreamProperties streamProperties) throws StreamingServiceException {
		return doCreateStream(query, streamProperties, defaultPublisher);
	}

	@Override
	public IStream<?> createStream(IQuery<?> query, IStreamProperties streamProperties, IStreamPublisher publisher) throws StreamingServiceException {
		// A given publisher is wrapped so the stream still sees a ServicePublisher and gets its
		// services. Its events go to that publisher and not to the listeners of the service.
		return doCreateStream(query, streamProperties, publisher == null ? defaultPublisher : new ServicePublisher(this, publisher));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected IStream<?> doCreateStream(IQuery<?> query, IStreamProperties streamProperties, ServicePublisher publisher) throws StreamingServiceException {
		if (query == null) {
			throw new StreamingServiceException("Query could not be null");
		}
		if (streamProperties == null || streamProperties.getStreamId() == null) {
			throw new StreamingServiceException("A stream needs properties with a stream id");
		}
		final String streamId = streamProperties.getStreamId();
		// Ids only have to be unique among open streams. A closed stream's id can be used again.
		if (streams.containsKey(streamId)) {
			throw new StreamingServiceException("A stream already exists with the id " + streamId);
		}

		final String key = getStreamPluginKey(query);
		final IStream<?> stream;
		try {
			final IExtendedPlugin<IStream> plugin = Registry.getExtendedPlugin(IStream.class);
			final IFactoryValue<IStream> factory = (IFactoryValue<IStream>) plugin.valueOf(key);
			if (factory == null) {
				throw new StreamingServiceException("No stream for the query type " + key);
			}
			stream = factory.create(query, streamProperties, publisher);
		} catch (StreamingServiceException e) {
			// The missing-factory error is rethrown as it is, not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new StreamingServiceException("Cannot create the stream " + streamId + " of type " + key, e);
		}

		// Any negative value means no limit, but 0 is applied. Only streams with a public
		// setMaxResultSize(int) receive it.
		if (maxResultSize >= 0) {
			try {
				stream.getClass().getMethod("setMaxResultSize", int.class).invoke(stream, maxResultSize);
			} catch (NoSuchMethodException e) {
				// Only the get aggregates streams have a result size
			} catch (ReflectiveOperationException e) {
				LOGGER.log(Level.WARNING, "Cannot set the maximum result size of " + stream, e);
			}
		}

		// The stream is registered before init, so getStream finds it while it starts. If init,
		// pause or start fails, it is unregistered.
		streams.put(streamId, stream);
		try {
			stream.init(streamInitProperties);
			// Only PAUSED pauses the stream. Any other initial state, null included, starts it.
			if (streamProperties.getInitialState() == IStreamProperties.InitialState.PAUSED) {
				stream.pause();
			} else {
				stream.start();
			}
		} catch (AgentException | RuntimeException e) {
			streams.remove(streamId);
			throw new StreamingServiceException("Cannot start the stream " + streamId, e);
		}
		return stream;
	}

	@Override
	public IStream<?> getStream(String streamId) {
		return streams.get(streamId);
	}

	@Override
	public Map<String, IStream<?>> getStreams() {
		return Collections.unmodifiableMap(streams);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void updateQuery(String streamId, String queryId, IQuery<?> query) throws StreamingServiceException {
		final IStream stream = streams.get(streamId);
		if (stream == null) {
			throw new StreamingServiceException("Unknown stream: " + streamId);
		}
		stream.updateQuery(queryId, query);
	}

	@Override
	public boolean closeStream(String streamId) throws StreamingServiceException {
		// The stream is forgotten before it is stopped, so it is gone even when stop fails and the
		// error is thrown. A stream in NONE or STOPPED is only forgotten.
		final IStream<?> stream = streams.remove(streamId);
		if (stream == null) {
			return false;
		}
		final IAgent.State state = stream.getStatus();
		if (state == IAgent.State.STARTED || state == IAgent.State.PAUSED || state == IAgent.State.INIT) {
			try {
				stream.stop();
			} catch (AgentException e) {
				throw new StreamingServiceException("Cannot stop the stream " + streamId, e);
			}
		}
		return true;
	}

	// ////////////////////////// PUBLICATION //////////////////////////

	@Override
	public void publish(String domain, List<IStreamEvent> events) {
		// Events for a domain nobody listens to are dropped. A listener that throws is logged and
		// the others still receive the events.
		final List<IStreamListener> domainListeners = listeners.get(domain);
		if (domainListeners == null) {
			return;
		}
		for (IStreamListener listener : domainListeners) {
			try {
				listener.onEvent(domain, events);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "A listener of the domain " + domain + " failed", e);
			}
		}
	}

	@Override
	public void addListener(String domain, IStreamListener listener) {
		// The copy-on-write list lets publish iterate while listeners come and go. A listener
		// added twice gets each event twice, and a domain's list stays in the map when it becomes
		// empty.
		listeners.computeIfAbsent(domain, d -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public boolean removeListener(String domain, IStreamListener listener) {
		final List<IStreamListener> domainListeners = listeners.get(domain);
		return domainListeners != null && domainListeners.remove(listener);
	}

	// ////////////////////////// LONG POLLING //////////////////////////

	@Override
	public String openListener(String domain) {
		// Ids run listener_1, listener_2, and so on. The listener is registered before it starts
		// receiving events.
		final String id = "listener_" + listenerIds.incrementAndGet();
		final PollingListener listener = new PollingListener(domain);
		pollingListeners.put(id, listener);
		addListener(domain, listener);
		return id;
	}

	@Override
	public List<IStreamEvent> poll(String listenerId, long timeout) throws StreamingServiceException, InterruptedException {
		final PollingListener listener = pollingListeners.get(listenerId);
		if (listener == null) {
			throw new StreamingServiceException("Unknown listener: " + listenerId);
		}
		return listener.poll(timeout);
	}

	@Override
	public boolean closeListener(String listenerId) {
		final PollingListener listener = pollingListeners.remove(listenerId);
		if (listener == null) {
			return false;
		}
		// Events still queued are dropped along with the listener.
		removeListener(listener.domain, listener);
		return true;
	}

	/**
	 * Listener that queues the events it receives until they are polled.
	 */
	protected static class PollingListener implements IStreamListener {

		private static final long serialVersionUID = 1L;

		protected final String domain;

		/**
		 * The queue is unbounded, so events pile up until they are polled or the listener is
		 * closed.
		 */
		protected final transient LinkedBlockingQueue<IStreamEvent> queue = new LinkedBlockingQueue<>();

		public PollingListener(String domain) {
			this.domain = domain;
		}

		@Override
		public void onEvent(String domain, List<IStreamEvent> events) {
			queue.addAll(events);
		}

		/**
		 * @param timeout the longest time to wait, in milliseconds
		 * @return the queued events, waiting for one if there are none
		 */
		public List<IStreamEvent> poll(long timeout) throws InterruptedException {
			final List<IStreamEvent> result = new ArrayList<>();
			// Only the first event is waited for, and a negative timeout means no wait. The rest
			// is drained at once, so with 3 events queued and a 5000 ms timeout the call returns
			// all 3 immediately. If the time runs out, the list is empty.
			final IStreamEvent first = queue.poll(Math.max(0L, timeout), TimeUnit.MILLISECONDS);
			if (first != null) {
				result.add(first);
				queue.drainTo(result);
			}
			return result;
		}
	}

	/**
	 * The publisher the service gives to its streams. It hands the events to a publisher (the
	 * service itself by default) and lets the streams that the streams create reach the service.
	 */
	public static class ServicePublisher implements IStreamPublisher {

		protected final StreamingService service;

		protected final IStreamPublisher delegate;

		public ServicePublisher(StreamingService service, IStreamPublisher delegate) {
			this.service = service;
			this.delegate = delegate;
		}

		/** @return the streaming service */
		public StreamingService getService() {
			return service;
		}

		@Override
		public void publish(String domain, List<IStreamEvent> events) {
			delegate.publish(domain, events);
		}

		@Override
		public void addListener(String domain, IStreamListener listener) {
			delegate.addListener(domain, listener);
		}

		@Override
		public boolean removeListener(String domain, IStreamListener listener) {
			return delegate.removeListener(domain, listener);
		}
	}
}
