package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.monitoring.IStreamInfoHolder;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A holder for a stream. It could be used to retrieve the information about a stream.<br>
 * The query on which the stream is running could be stored within this holder. See {@link #setQuery(IQuery)} and
 * {@link #getQuery()}.<br>
 * All the other properties of the stream are stored in a simple {@link Map gathered together} under the method
 * {@link #getRepository()}.
 */
public class StreamInfoHolder implements IStreamInfoHolder {

	protected IQuery<?> query;
	/**
	 * Keys used here are "username", "state", "initial publication mode", "push data", "strict
	 * mode" and "Prop-" followed by a custom property name.
	 */
	protected Map<String, Object> repository;

	/**
	 * Leaves both fields null, so every accessor that reads the repository throws
	 * NullPointerException until a map is supplied.
	 */
	public StreamInfoHolder() {
		super();
	}

	/**
	 * Create a {@link StreamInfoHolder} for {@link IQuery query} contained in map {@link Map repository}
	 * 
	 * @param query Query on which the stream is running
	 * @param repository Properties of the stream
	 */
	public StreamInfoHolder(IQuery<?> query, Map<String, Object> repository) {
		super();
		this.query = query;
		// The given map is kept as is, so later writes through this holder are visible to its
		// owner and the reverse.
		this.repository = repository;
	}

	public StreamInfoHolder(IStream<?> stream) {
		super();
		// Throws NullPointerException when stream is null.
		this.query = stream.getQuery();
		// The map is created before extraction because every setter below writes into it.
		this.repository = new HashMap<String, Object>();
		extractStreamProperties(stream);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getQuery()
	 */
	@Override
	public IQuery<?> getQuery() {
		return query;
	}

	/**
	 * Set this holder query.
	 * @param query Query on which the stream is running
	 */
	public void setQuery(IQuery<?> query) {
		this.query = query;
	}

	/* copy all stream properties into the given holder repository. */
	protected void extractStreamProperties(IStream<?> stream) {
		// Throws NullPointerException below if the stream has no properties, since push data and
		// strict mode are read without a null check.
		final IStreamProperties streamProperties = stream.getStreamProperties();
		final String username = stream.getUserName();
		if (username != null) {
			setUsername(username);
		}

		final IAgent.State state = stream.getStatus();
		if (state != null) {
			setState(state);
		}
		// The initial publication mode is never copied here, so a holder built from a stream
		// returns null for it.
		setPushData(streamProperties.getPushData());
		setStrictMode(streamProperties.getStrictMode());
		// Properties
		final Properties properties = streamProperties.getProperties();
		if (properties != null) {
			setCustomProperties(properties);
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getUsername()
	 */
	@Override
	public String getUsername() {
		return (String) repository.get("username");
	}

	/**
	 * @param username The username at the origin of the stream's creation.
	 */
	public void setUsername(String username) {
		repository.put("username", username);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getState()
	 */
	@Override
	public IStreamProperties.InitialState getState() {
		// Stored as the name of an IAgent.State: a paused stream is created again paused, a stream
		// in any other state (or with none stored) started, as the streaming service does.
		return IAgent.State.PAUSED.name().equals(repository.get("state")) ? IStreamProperties.InitialState.PAUSED : IStreamProperties.InitialState.STARTED;
	}

	/**
	 * @param state The stream's state when the {@link #extractStreamProperties(IStream)} method has been called.
	 */
	public void setState(IAgent.State state) {
		repository.put("state", state.name());
	}

	public void setInitialPublicationMode(IStreamProperties.InitialPublicationMode initialPublicationMode) {
		repository.put("initial publication mode", initialPublicationMode);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getInitialPublicationMode()
	 */
	@Override
	public IStreamProperties.InitialPublicationMode getInitialPublicationMode() {
		return (IStreamProperties.InitialPublicationMode) repository.get("initial publication mode");
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getPushData()
	 */
	@Override
	public boolean getPushData() {
		// Unboxing throws NullPointerException when the key was never set.
		return (Boolean) repository.get("push data");
	}

	public void setPushData(boolean pushData) {
		repository.put("push data", pushData);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getStrictMode()
	 */
	@Override
	public boolean getStrictMode() {
		return (Boolean) repository.get("strict mode");
	}

	public void setStrictMode(boolean strictMode) {
		repository.put("strict mode", strictMode);
	}

	/**
	 * Gets the custom properties of the source stream.
	 * 
	 * @return The properties stored in the repository under the "Prop-" prefix, with the prefix removed.
	 */
	@Override
	public Properties getCustomProperties() {
		Properties customProperties = new Properties();
		for (Map.Entry<String, Object> entry : repository.entrySet()) {
			String key = entry.getKey();
			// Matches the prefix anywhere in the key, not only at its start.
			if (key.contains("Prop-")) {
				// remove prefix
				key = key.replaceAll("Prop-", "");
				customProperties.put(key, entry.getValue());
			}
		}
		return customProperties;
	}

	/**
	 * Set the custom properties of this holder.
	 * @param customProperties Properties whose values are stored converted to strings.
	 */
	public void setCustomProperties(Properties customProperties) {
		// Null or empty input leaves existing entries untouched; entries are only added, never
		// removed.
		if (customProperties == null || customProperties.isEmpty()) {
			return;
		}
		for (Map.Entry<Object, Object> prop : customProperties.entrySet()) {
			// Throws NullPointerException on a null key or value; non-string keys and values are
			// stored as their toString form.
			repository.put("Prop-" + prop.getKey().toString(), prop.getValue().toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.monitoring.IStreamInfoHolder#getRepository()
	 */
	@Override
	public Map<String, Object> getRepository() {
		// Returns the live map, so callers can change this holder's state through it.
		return repository;
	}

	@Override
	public String toString() {
		return "StreamInfoHolder [query=" + query + ", repository=" + repository + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		// Both hashCode and equals use only the query and the repository, so two holders with
		// equal maps are equal even if filled differently.
		result = prime * result + ((repository == null) ? 0 : repository.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		StreamInfoHolder other = (StreamInfoHolder) obj;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		if (repository == null) {
			if (other.repository != null)
				return false;
		} else if (!repository.equals(other.repository))
			return false;
		return true;
	}

}
