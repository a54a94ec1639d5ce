package com.syvirel.biz.pivot.monitoring;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStreamProperties;

import java.util.Map;
import java.util.Properties;

/**
 * What a snapshot keeps of a stream to create it again: its query, the user who created it, its
 * state and its properties.
 */
public interface IStreamInfoHolder {

	/** @return the query of the stream */
	IQuery<?> getQuery();

	/** @return the name of the user who created the stream */
	String getUsername();

	/** @return the state the stream must be created in */
	IStreamProperties.InitialState getState();

	/** @return how the stream publishes its first view */
	IStreamProperties.InitialPublicationMode getInitialPublicationMode();

	/** @return true if the events of the stream carry the data */
	boolean getPushData();

	/** @return true if the stream fails on a part of its query it cannot resolve */
	boolean getStrictMode();

	/** @return the custom properties of the stream */
	Properties getCustomProperties();

	/** @return the properties of the stream, by key */
	Map<String, Object> getRepository();
}
