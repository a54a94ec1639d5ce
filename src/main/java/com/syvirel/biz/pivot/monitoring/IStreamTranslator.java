package com.syvirel.biz.pivot.monitoring;

import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.tech.streaming.IStream;

import java.util.Map;

/**
 * Translates the streams of a type to and from the map a stream snapshot stores. The key of the
 * translator is the type of the streams.
 *
 * @param <StreamType> the type of the streams
 */
public interface IStreamTranslator<StreamType extends IStream<?>> extends IPluginValue {

	/** @return the interface (or class) of the translated streams */
	Class<StreamType> getStreamInterface();

	/**
	 * @param source a stream
	 * @return the map that describes the stream
	 */
	Map<String, Object> encode(IStream<?> source);

	/**
	 * @param repository the map that describes a stream
	 * @return what is needed to create the stream again
	 */
	IStreamInfoHolder decode(Map<String, Object> repository);
}
