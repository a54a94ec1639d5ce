package com.selsaren.pivot.json.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The streams of one type in a snapshot: the map that describes each stream, by stream id.
 */
public class JsonStreams {

	/** The streams, by stream id */
	protected Map<String, Map<String, Object>> streamsById = new LinkedHashMap<>();

	/** Constructor for serialization */
	public JsonStreams() {
	}

	public Map<String, Map<String, Object>> getStreamsById() {
		return streamsById;
	}

	public void setStreamsById(Map<String, Map<String, Object>> streamsById) {
		this.streamsById = streamsById;
	}

	/**
	 * @return the maps that describe the streams
	 */
	@JsonIgnore
	public Collection<Map<String, Object>> getStreams() {
		// Ignored by JSON so the streams are written once, under streamsById; values() is a live
		// view of the map.
		return streamsById.values();
	}

	/**
	 * Adds a stream.
	 *
	 * @param streamId the id of the stream
	 * @param encodedStream the map that describes the stream
	 */
	public void addStream(String streamId, Map<String, Object> encodedStream) {
		// A stream id seen before replaces its map but keeps its first position in the
		// LinkedHashMap.
		streamsById.put(streamId, encodedStream);
	}

	@Override
	public String toString() {
		return "JsonStreams " + streamsById;
	}
}
