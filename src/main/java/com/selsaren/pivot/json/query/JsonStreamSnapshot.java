package com.selsaren.pivot.json.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the streams: the streams of each type (stream plugin key).
 */
public class JsonStreamSnapshot {

	/** The streams, by type */
	protected Map<String, JsonStreams> streamsByPluginKey = new LinkedHashMap<>();

	/** Constructor for serialization */
	public JsonStreamSnapshot() {
	}

	public Map<String, JsonStreams> getStreamsByPluginKey() {
		return streamsByPluginKey;
	}

	public void setStreamsByPluginKey(Map<String, JsonStreams> streamsByPluginKey) {
		this.streamsByPluginKey = streamsByPluginKey;
	}

	/**
	 * Adds a stream.
	 *
	 * @param pluginKey the type of the stream
	 * @param streamId the id of the stream
	 * @param encodedStream the map that describes the stream
	 */
	public void addStream(String pluginKey, String streamId, Map<String, Object> encodedStream) {
		// The first stream of a type creates its JsonStreams; the LinkedHashMap keeps the types in
		// the order their first stream was added.
		streamsByPluginKey.computeIfAbsent(pluginKey, k -> new JsonStreams()).addStream(streamId, encodedStream);
	}

	@Override
	public String toString() {
		return "JsonStreamSnapshot " + streamsByPluginKey;
	}
}
