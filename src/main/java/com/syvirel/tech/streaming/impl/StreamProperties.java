package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IStreamProperties;

import java.util.Properties;

/**
 * Basic implementation of {@link IStreamProperties}.
 */
public class StreamProperties implements IStreamProperties {

	/** serialVersionUID */
	private static final long serialVersionUID = -1263590587427396148L;

	protected String streamId;
	protected String queryId;
	protected String domain;
	/**
	 * These defaults, STARTED, SYNC, pushed data and no strict mode, hold only for the
	 * serialization constructor and apply until the setters run.
	 */
	protected InitialState initialState = InitialState.STARTED;
	protected InitialPublicationMode initialPublicationMode = InitialPublicationMode.SYNC;
	protected boolean pushData = true;
	protected Properties properties;
	protected boolean strictMode;

	/** Constructor for serialization */
	public StreamProperties() {
	}

	/**
	 * @param streamId the id of the stream
	 * @param queryId the id of the query of the stream
	 * @param domain the domain where the stream publishes
	 * @param initialState the state of the stream once created
	 * @param initialPublicationMode how the first view is published (null: SYNC, as a snapshot of
	 *        streams keeps none)
	 * @param pushData true if the events carry the data
	 * @param properties the custom properties
	 * @param strictMode true if the stream fails on a part of its query it cannot resolve
	 */
	public StreamProperties(String streamId, String queryId, String domain, InitialState initialState,
			InitialPublicationMode initialPublicationMode, boolean pushData, Properties properties, boolean strictMode) {
		this.streamId = streamId;
		this.queryId = queryId;
		this.domain = domain;
		// A null initial state is kept as null. The streaming service pauses only on PAUSED, so
		// null acts as STARTED.
		this.initialState = initialState;
		// Only the constructor turns null into SYNC. The setter stores null as given.
		this.initialPublicationMode = initialPublicationMode == null ? InitialPublicationMode.SYNC : initialPublicationMode;
		this.pushData = pushData;
		// The custom properties may stay null, and the stream then reports them as "null".
		this.properties = properties;
		this.strictMode = strictMode;
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	@Override
	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public InitialState getInitialState() {
		return initialState;
	}

	public void setInitialState(InitialState initialState) {
		this.initialState = initialState;
	}

	@Override
	public InitialPublicationMode getInitialPublicationMode() {
		return initialPublicationMode;
	}

	public void setInitialPublicationMode(InitialPublicationMode initialPublicationMode) {
		this.initialPublicationMode = initialPublicationMode;
	}

	@Override
	public boolean getPushData() {
		return pushData;
	}

	public void setPushData(boolean pushData) {
		this.pushData = pushData;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public boolean getStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	@Override
	public String toString() {
		// The custom properties are left out of the description.
		return "StreamProperties [streamId=" + streamId + ", queryId=" + queryId + ", domain=" + domain
				+ ", initialState=" + initialState + ", initialPublicationMode=" + initialPublicationMode
				+ ", pushData=" + pushData + ", strictMode=" + strictMode + "]";
	}
}
