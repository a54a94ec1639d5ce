/*
 * Builds cube formatters from label dictionaries kept as one JSON document at the content service
 * root. A TTL cache loads and reshapes that document on demand into a map of named dictionaries.
 * The cache is reloaded either when its time runs out or, if chosen, when the content service
 * reports any change through a registered listener. stop unregisters that listener.
 */
package com.selsaren.pivot.builder.discovery.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaren.content.service.IContentEntry;
import com.selsaren.content.service.IContentListener;
import com.selsaren.content.service.IContentService;
import com.selsaren.content.service.impl.ContentUpdate;
import com.selsaren.fwk.cache.impl.SingleValueTTLCache;
import com.syvirel.biz.pivot.cube.formatter.impl.ACubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.impl.ACubeFormatterFactory;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CubeFormatterFactory extends  ACubeFormatterFactory {

	private static final long serialVersionUID = 5882123565155812306L;

	protected final SingleValueTTLCache<Map<String, Map<String, String>>> cachedDictionaries;

	protected final String listenerId;
	protected final IContentService contentService;
	protected final ObjectMapper serializer;

	/**
	 * Constructor
	 *
	 * @param pluginKey
	 * @param contentService
	 * @param cacheTimeMs
	 * @param invalidateOnUpdate
	 */
	public CubeFormatterFactory(String pluginKey, IContentService contentService, long cacheTimeMs, boolean invalidateOnUpdate) {
		super(pluginKey);

		this.contentService = contentService;

		this.serializer = new ObjectMapper().
				configure(JsonParser.Feature.ALLOW_COMMENTS, true); // Allow comments in JSON dictionary files.

		// Timed reload and reload on update cannot be combined. With invalidateOnUpdate set,
		// cacheTimeMs must be negative, or construction fails before the cache or listener exist.
		if (invalidateOnUpdate && cacheTimeMs >= 0L) {
			throw new IllegalArgumentException("Should not use both periodically reload and real time notification");
		}

		this.cachedDictionaries = new SingleValueTTLCache<Map<String, Map<String, String>>>(() -> {
			IContentEntry content = contentService.get(IContentService.ROOT_DIRECTORY);

			// If there is no root entry, the map is empty and the loader returns an empty
			// dictionary map.
			Map<String, Object> values = null == content ? Collections.emptyMap() : deserialize(content.getContent());

			final Map<String, Map<String, String>> dictionaries = new HashMap<>();

			// A string at the top level of the document joins the GENERAL dictionary. For example,
			// {GENERAL: {"a":"A"}, "b":"B", "x": {...}} gives GENERAL = {"a":"A","b":"B"} and x =
			// {...}. Values that are neither maps nor strings, such as numbers or lists, are
			// ignored. The nested maps are stored without checking that their values are strings.
			Map<String, String> general = (Map) values.get(ACubeFormatter.Type.GENERAL.getType());
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				final Object value = entry.getValue();
				if (value instanceof Map) {
					dictionaries.put(entry.getKey(), (Map)value);
				} else if (value instanceof String) {
					// General dictionary at the root
					if (general == null) {
						general = new HashMap<>();
					}
					general.put(entry.getKey(), (String) entry.getValue());
				}
			}

			// GENERAL is stored again after the loop so that it exists even when it was built only
			// from top-level strings.
			if (general != null) {
				dictionaries.put(ACubeFormatter.Type.GENERAL.getType(), general);
			}

			return dictionaries;
		}, cacheTimeMs);

		if(invalidateOnUpdate) {
			// The id is kept for stop; when no listener was registered it stays null, and stop
			// does nothing.
			this.listenerId = contentService.register(IContentService.ROOT_DIRECTORY, null, new ContentListener());
		}
		else {
			// No content listener to register
			this.listenerId = null;
		}
	}

	public void stop() {
		if(listenerId != null) {
			this.contentService.unregister(listenerId, false);
		}
	}

	/**
	 * Clear all caches to force a reload on next access.
	 */
	public synchronized void invalidate() {
		cachedDictionaries.invalidate();
	}

	/**
	 * Returns the cached dictionaries.
	 */
	protected Map<String, Map<String, String>> getDictionaries() {
		return this.cachedDictionaries.get();
	}

	/**
	 * Deserializes the given string into a map.
	 *
	 * @param content
	 */
	protected Map<String, Object> deserialize(String content) {
		try {
			// A malformed document raises an IOException, which is wrapped in a runtime exception
			// and thrown out of the cache load that called this.
			return this.serializer.readValue(content, Map.class);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * Listener that invalidate the dictionary cache if something changes in the content service.
	 */
	protected class ContentListener implements IContentListener {

		@Override
		public void onDisconnection() {
			// Nothing
		}

		@Override
		public void onContentUpdates(List<? extends ContentUpdate> updates) {
			// Every update batch clears the whole cache, whatever its content. The next
			// getDictionaries call reloads from the root.
			CubeFormatterFactory.this.invalidate();
		}

		@Override
		public void onConnection(String id) {
			// Nothing
		}
	}
}
