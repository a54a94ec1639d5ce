package com.syvirel.biz.pivot.monitoring.impl;

import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.logging.MessagesStreaming;
import com.selsaren.pivot.json.query.JsonStreamSnapshot;
import com.selsaren.pivot.json.query.JsonStreams;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.monitoring.IStreamInfoHolder;
import com.syvirel.biz.pivot.monitoring.IStreamSnapshotService;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.security.IContextValuePropagator;
import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.security.QuartetSecurityException;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingService;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service that takes a {@link File file} and get all streams within in order to create them.
 * <p>
 * The {@link File file}'s content has been created from a previous snapshot of streams sent to {@link File}.
 * <p>
 * It also does the reverse operation. I.e. the service could make a {@link #snapshotStreams(String) snapshot} of all
 * streams within the streaming service.
 * <p>
 * The service could also {@link #stopStream(String) stop} streams individually.
 * <br>
 * It can also {@link #pauseAllStreams() pause} and {@link #resumeAllPausedStreams() resume} all streams at once.
 * <br>
 * One can get the list of all the reloaded streams using the {@link #getReloadedStreams() getReloadedStreams} method.
 * <p>
 * Streams are encoded and decoded by the {@link IStreamTranslator stream translators} registered as plugins.
 */
public class StreamSnapshotService implements IStreamSnapshotService {

	/**
	 * Shared by every instance of the service.
	 */
	protected static final ContextValueAdapter contextValueAdapter = new ContextValueAdapter();

	protected static Logger LOGGER = MessagesStreaming.getLogger();

	/**
	 * Static counters keep ids unique across all instances within one JVM; they restart at 0 on
	 * each run.
	 */
	protected static final AtomicLong LOADED_STREAM_ID_GENERATOR = new AtomicLong();

	protected static final AtomicLong LOADED_QUERY_ID_GENERATOR = new AtomicLong();

	/** Domain of all stream created from a snapshot. */
	protected static final String LOADED_STREAM_DOMAIN = StreamSnapshotService.class.getSimpleName() + "_domain";

	/** User details service. */
	protected IUserDetailsService userDetailsService;

	/** Sets and clears the user context around the creation of streams. */
	protected IContextValuePropagator contextValuePropagator;

	/** Security facade used to authenticate the current thread. */
	protected final ISecurityFacade securityFacade;

	protected StreamingService streamingService;

	/** A stream publisher could be optionally injected for each created streams. */
	protected IStreamPublisher streamPublisher;

	public StreamSnapshotService() {
		this(null);
	}

	public StreamSnapshotService(IStreamPublisher streamPublisher) {
		this.streamPublisher = streamPublisher;
		// Security facade is resolved once from the registry at construction time.
		this.securityFacade = Registry.create(ISecurityFacade.class);
	}

	/** Sets the user details service. It will be used to create a stream for a specific user. */
	public void setUserDetailsService(IUserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	/** Sets the context value propagator */
	public void setContextValuePropagator(IContextValuePropagator contextValuePropagator) {
		this.contextValuePropagator = contextValuePropagator;
	}

	public void setStreamingService(IStreamingService streamingService) {
		// The cast throws ClassCastException for any other IStreamingService implementation.
		this.streamingService = (StreamingService) streamingService;
	}

	public void setStreamPublisher(IStreamPublisher loadedStreamPublisher) {
		this.streamPublisher = loadedStreamPublisher;
	}

	@Override
	public void createStream(IQuery<?> query, IStreamProperties streamProperties, String username) throws StreamingServiceException {
		if (query == null) {
			throw new StreamingServiceException("Query could not be null");
		}

		if (this.streamingService == null) {
			throw new StreamingServiceException("No streaming service to create stream");
		}

		// With a user details service, the stream runs as the stored user; a
		// contextValuePropagator must then be set or a NullPointerException follows.
		if (userDetailsService != null) {
			if (username == null) {
				throw new StreamingServiceException("Could not create a stream without a username");
			}
			// Authenticate before setting the user context, since the context is taken from the
			// current thread's security details.
			authenticateCurrentThreadWithUsername(username);

			// Set the user context for the stream creation.
			contextValuePropagator.setUserContext();

			try {
				// manage query
				doCreateStream(query, streamProperties);
			} finally {
				// Clear in reverse order of setup, in a finally block so a failed creation never
				// leaves the thread authenticated as another user.
				contextValuePropagator.clearUserContext();
				unauthenticateCurrentThread();
			}
		} else {
			// Without a user details service, the username is ignored and the caller's own
			// authentication is used.
			LOGGER.log(Level.WARNING,
					"No user details service is injected. The stream will be created using the current thread authentication: " + securityFacade.snapshotSecurityDetails());

			doCreateStream(query, streamProperties);
		}
	}

	protected void doCreateStream(IQuery<?> query, IStreamProperties streamProperties) throws StreamingServiceException {
		if (streamPublisher != null) {
			this.streamingService.createStream(query, streamProperties, streamPublisher);
		} else {
			this.streamingService.createStream(query, streamProperties);
		}
	}

	/**
	 * Gets and authenticates the current thread with the given username. This will be done using an
	 * {@link IUserDetailsService} which must be injected beforehand (see {@link #setUserDetailsService(IUserDetailsService)}.
	 * */
	protected void authenticateCurrentThreadWithUsername(String username) throws QuartetSecurityException {
		ISecurityDetails securityDetails = this.userDetailsService.loadByUserName(username);
		securityFacade.setSecurityDetails(securityDetails);
	}

	/** Un-authenticate current thread. */
	protected void unauthenticateCurrentThread() {
		securityFacade.clearSecurityDetails();
	}

	/** Create all the streams from the jsonStreams. */
	@Override
	public int createStreams(JsonStreamSnapshot jsonStreamSnapshot) {
		int count = 0;
		// Entries of an unknown type are skipped with a warning; other types are still loaded.
		for (final Map.Entry<String, JsonStreams> entry : jsonStreamSnapshot.getStreamsByPluginKey().entrySet()) {
			final String streamType = entry.getKey();
			final JsonStreams jsonStreams = entry.getValue();

			// get translator
			final IStreamTranslator<?> streamTranslator = getStreamTranslator(streamType);
			if (streamTranslator != null) {
				for (final Map<String, Object> encodedStream : jsonStreams.getStreams()) {
					// A failure on one encoded stream is logged and skipped, so one bad entry does
					// not stop the load; the returned count only includes created streams.
					try {
						final IStreamInfoHolder streamInfo = streamTranslator.decode(encodedStream);
						final IQuery<?> query = streamInfo.getQuery();
						final String username = streamInfo.getUsername();
						try {
							createStream(query, createStreamProperties(streamInfo), username);
							count++;
						} catch (StreamingServiceException e) {
							StreamSnapshotService.LOGGER.log(Level.WARNING, "Cannot create stream: " + streamInfo, e);
						}
					} catch (final QuartetRuntimeException e) {
						StreamSnapshotService.LOGGER.log(Level.WARNING,
								"Cannot decode stream from the JSON: " + encodedStream,
								e);
					}

				}
			} else {
				StreamSnapshotService.LOGGER.log(Level.WARNING,
						"The stream type: " + streamType + " is not supported. Supported stream types: "
								+ Registry.getPlugin(IStreamTranslator.class).values());
			}
		}
		return count;
	}

	/**
	 * Creates the stream properties for the snapshot streams. <br>
	 * The stream and query ids are generated within the loaded stream domain.
	 */
	protected StreamProperties createStreamProperties(IStreamInfoHolder streamInfo) {
		final IStreamProperties.InitialState initialState = streamInfo.getState();
		// The assertion only runs with assertions enabled; getState gives STARTED when no state
		// is stored.
		assert initialState != null;

		// Fresh ids are generated instead of reusing the snapshot ids, placing every reloaded
		// stream in the loaded domain.
		final StreamProperties streamProperties = new StreamProperties(
				generateStreamId(),
				generateQueryId(),
				LOADED_STREAM_DOMAIN,
				initialState,
				streamInfo.getInitialPublicationMode(),
				streamInfo.getPushData(),
				streamInfo.getCustomProperties(),
				streamInfo.getStrictMode());
		return streamProperties;
	}

	/** Create a unique stream's id. */
	protected static String generateStreamId() {
		// For example the first id is "StreamSnapshotService_domain_0", then "_1", and so on.
		return LOADED_STREAM_DOMAIN + "_" + LOADED_STREAM_ID_GENERATOR.getAndIncrement();
	}

	/** Create a unique query's id. */
	protected static String generateQueryId() {
		return LOADED_STREAM_DOMAIN + "_" + LOADED_QUERY_ID_GENERATOR.getAndIncrement();
	}

	/** Serialize the jsonStreams into a file. */
	public void serializeObjects(File file, JsonStreamSnapshot jsonStreams) throws Exception {
		try (final PrintWriter writer = new PrintWriter(file)) {
			JacksonSerializer.serialize(jsonStreams, writer);
		}
	}

	/**
	 * Do the job to take a snapshot of streams.
	 * 
	 * @param streamsById {@link Map streams} to serialize into {@link JsonStreamSnapshot}, indexed by their unique
	 *            {@link com.syvirel.tech.streaming.IStreamProperties.Property#Id id}.
	 * 
	 * @return the serialized streams
	 * 
	 * @throws QuartetRuntimeException When we fail to dump streams
	 */
	public JsonStreamSnapshot doSnapshotStreams(Map<String, IStream<?>> streamsById) throws QuartetRuntimeException {
		final JsonStreamSnapshot snapshot = new JsonStreamSnapshot();
		// Streams whose type has no translator are silently left out of the snapshot.
		for (final IStream<? extends IQuery<?>> stream : streamsById.values()) {
			final String streamType = stream.getType();
			final IStreamTranslator<?> streamTranslator = getStreamTranslator(streamType);

			if (streamTranslator != null) {
				try {
					snapshot.addStream(streamType, stream.getId(), streamTranslator.encode(stream));
				} catch (QuartetRuntimeException e) {
					StreamSnapshotService.LOGGER.log(Level.WARNING, "Could not snapshot stream: " + stream, e);
					// Unlike loading, one encoding failure aborts the whole snapshot.
					throw e;
				}
			}
		}
		return snapshot;
	}

	@SuppressWarnings("rawtypes")
	protected IStreamTranslator<?> getStreamTranslator(String streamType) {
		return Registry.getPlugin(IStreamTranslator.class).valueOf(streamType);
	}

	/** Read the file and return a {@link JsonStreamSnapshot}. */
	public JsonStreamSnapshot deserializeFile(String filePath) throws Exception {
		try (final FileReader reader = new FileReader(filePath)) {
			return JacksonSerializer.deserialize(JsonStreamSnapshot.class, reader);
		}
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.<IProperty> asList(new Property("Reloaded streams", "reloadedStreams"));
	}

	/** Available custom operations for streaming monitoring. */
	protected static final List<IOperationInfo> availableOperations;
	static {
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations.add(new OperationInfo("snapshotStreams", "Make a snapshot of all streams to file", new String[] { "filePath" }, new Class<?>[] { String.class }, String.class));
		_availableOperations.add(new OperationInfo("loadStreams", "Load streams from file", new String[] { "filePath" }, new Class<?>[] { String.class }, String.class));
		_availableOperations.add(new SimpleCallOperationInfo("stopAllStreams", "Stop all reloaded streams", String.class));
		_availableOperations.add(new OperationInfo("stopStream", "Stop stream", new String[] { "stream" }, new Class<?>[] { String.class }, String.class));
		_availableOperations.add(new SimpleCallOperationInfo("pauseAllStreams", "Pause all reloaded streams", String.class));
		_availableOperations.add(new OperationInfo("pauseStream", "Pause stream", new String[] { "stream" }, new Class<?>[] { String.class }, String.class));
		_availableOperations.add(new SimpleCallOperationInfo("resumeAllPausedStreams", "Resume all paused streams", String.class));
		_availableOperations.add(new OperationInfo("resumeStream", "Resume a paused stream", new String[] { "stream" }, new Class<?>[] { String.class }, String.class));
		availableOperations = Collections.<IOperationInfo> unmodifiableList(_availableOperations);
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return StreamSnapshotService.availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		// No statistics or children are exposed for this component.
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}
	// OPERATIONS

	public String loadStreams(String filePath) {
		try {
			final JsonStreamSnapshot jsonStreamSnapshot = deserializeFile(filePath);
			// A null result is reported as an undeserializable file rather than an exception.
			if (jsonStreamSnapshot != null) {
				return "Loaded " + createStreams(jsonStreamSnapshot) + " streams";
			}

			return "Cannot deserialize the given file " + filePath;
		} catch (Exception e) {
			StreamSnapshotService.LOGGER.log(Level.WARNING, "Cannot load from file " + filePath, e);
			return "Cannot load from file " + filePath + ": " + e;
		}
	}

	/** Gets all the streams managed by the {@link IStreamingService streaming service}. */
	protected Map<String, IStream<?>> getAllStreamsInStreamingService() {
		if (this.streamingService == null) {
			return Collections.emptyMap();
		}
		return this.streamingService.getStreams();
	}

	public String snapshotStreams(String filePath) {
		final Map<String, IStream<?>> allStreams = getAllStreamsInStreamingService();
		// Returns early so no empty file is written.
		if (allStreams.isEmpty()) {
			StreamSnapshotService.LOGGER.info("No stream to dump.");
			return "No stream to dump.";
		}

		final JsonStreamSnapshot jsonStreams = doSnapshotStreams(allStreams);
		final File file = new File(filePath);
		final String absolutePath = file.getAbsolutePath();
		try {
			serializeObjects(file, jsonStreams);
			StreamSnapshotService.LOGGER.info("Dumped to file: " + absolutePath);
			return "Dumped to file: " + absolutePath;
		} catch (Exception e) {
			StreamSnapshotService.LOGGER.log(Level.WARNING, "Error writing to " + absolutePath, e);
			return "Error writing to " + absolutePath + ": " + e;
		}
	}

	@Override
	public String[] getReloadedStreams() {
		if (this.streamingService != null) {
			final Map<String, IStream<?>> streams = getAllReloadedStreams();
			final String[] res = new String[streams.size()];
			// Sorted so the ids are listed in a stable, alphabetical order; "_10" sorts before
			// "_2".
			final TreeSet<String> sortedStream = new TreeSet<String>();
			for (final String streamId : streams.keySet()) {
				sortedStream.add(streamId);
			}

			int index = 0;
			for (final String streamId : sortedStream) {
				res[index++] = streamId + " - " + streams.get(streamId).getType();
			}

			return res;
		}
		return new String[0];
	}

	/** Get all streams that have been reloaded. */
	protected Map<String, IStream<?>> getAllReloadedStreams() {
		if (this.streamingService == null) {
			return Collections.emptyMap();
		}

		final Map<String, IStream<?>> streams = this.streamingService.getStreams();
		final Map<String, IStream<?>> reloadedStreams = new HashMap<>();

		for (final Map.Entry<String, IStream<?>> entry : streams.entrySet()) {
			final String streamId = entry.getKey();
			// Reloaded streams are recognised only by the domain text inside their id, so any
			// stream whose id contains it is also included.
			if (streamId.contains(LOADED_STREAM_DOMAIN)) {
				reloadedStreams.put(streamId, entry.getValue());
			}
		}
		return reloadedStreams;
	}

	@Override
	public String stopAllStreams() throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		int count = 0;
		for (final IStream<?> stream : streams.values()) {
			if (doStopStream(stream)) {
				count++;
			}
		}
		return count + " streams have been stopped.";
	}

	/** Stop individual stream. */
	protected boolean doStopStream(IStream<?> stream) throws AgentException {
		// Only started streams are stopped; paused or already stopped ones are not counted.
		if (stream.getStatus() == IAgent.State.STARTED) {
			stream.stop();
			return true;
		}
		return false;
	}

	@Override
	public String stopStream(String streamName) throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		// Only reloaded streams can be controlled by name; other ids are reported as unknown.
		final IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doStopStream(stream)) {
				return "Stream " + streamName + " is successfully stopped.";
			}
			return "The stream " + streamName + " is not successfully stopped.";
		}
		return "Unknown stream: " + streamName;
	}

	@Override
	public String pauseAllStreams() throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		int count = 0;
		for (final IStream<?> stream : streams.values()) {
			if (doPauseStream(stream)) {
				count++;
			}
		}
		return count + " streams have been paused.";
	}

	/** Pause individual stream. */
	protected boolean doPauseStream(IStream<?> stream) throws AgentException {
		// Only started streams can be paused.
		if (stream.getStatus() == IAgent.State.STARTED) {
			stream.pause();
			return true;
		}
		return false;
	}

	@Override
	public String pauseStream(String streamName) throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		final IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doPauseStream(stream)) {
				return "Stream " + streamName + " is successfully paused.";
			}
			return "The stream " + streamName + " is not successfully paused.";
		}
		return "Unknown stream: " + streamName;
	}

	@Override
	public String resumeAllPausedStreams() throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		int count = 0;
		for (final IStream<?> stream : streams.values()) {
			if (doResumeStream(stream)) {
				count++;
			}
		}
		return count + " streams have been resumed.";
	}

	/** Resume individual stream. */
	protected boolean doResumeStream(IStream<?> stream) throws AgentException {
		// Only paused streams are resumed.
		if (stream.getStatus() == IAgent.State.PAUSED) {
			stream.resume();
			return true;
		}
		return false;
	}

	@Override
	public String resumeStream(String streamName) throws AgentException {
		final Map<String, IStream<?>> streams = getAllReloadedStreams();
		final IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doResumeStream(stream)) {
				return "Stream " + streamName + " is successfully resumed.";
			}
			return "The stream " + streamName + " is not successfully resumed.";
		}
		return "Unknown stream: " + streamName;
	}
}
