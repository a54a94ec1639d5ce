package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.monitoring.IStreamInfoHolder;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.tech.streaming.IStream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract Streaming Translator. This class contains primitives for encoding
 * and decoding the stream information.
 */
public abstract class AStreamTranslator<StreamType extends IStream<?>> extends PluginValue implements IStreamTranslator<StreamType> {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3513159154819511075L;

	// Query
	
	/**
	 * Key in the repository for the {@link IQuery}
	 */
	protected static final String QUERY = "Query";

	/**
	 * {@link IContextValue}s in the {@link IQuery}
	 */
	protected static final String CONTEXT_VALUES = "ContextValues";

	/**
	 * Context Value Translator
	 */
	protected static final ContextValueAdapter contextValueAdapter = new ContextValueAdapter();

	
	/**
	 * Builds a flat map from the stream: the encoded query goes under QUERY, then every entry of
	 * the stream info holder is added beside it, so an info key equal to QUERY would overwrite the
	 * query.
	 */
	@Override
	public Map<String, Object> encode(IStream<?> source) {
		
		// Stream info holder
		IStreamInfoHolder streamInfo = new StreamInfoHolder(source);
		
		// Repository
		Map<String, Object> repository = new HashMap<String, Object>();
		
		// Query of the streaming info holder
		repository.put(QUERY, encodeQuery(source.getQuery()));
		
		// Stream info holder repository
		repository.putAll(streamInfo.getRepository());
		
		return repository;
	}
	
	/**
	 * Encodes a query into the repository of a Map
	 * @param query
	 * @return the encoded query
	 */
	public abstract Map<String, Object> encodeQuery(IQuery<?> query);
	
	/**
	 * Encodes the context values of a query into the repository of a Map
	 * @param query
	 * @param repository
	 */
	protected void doEncodeQueryContext(IContextualQuery<?> query, Map<String, Object> repository) {
		// Context Values Map
		Map<String, String> contextMap = new HashMap<String, String>();
		// Context values go under CONTEXT_VALUES as a map of strings; a null list writes no key,
		// and decoding then yields null rather than an empty list.
		List<? extends IContextValue> contextValues = query.getContextValues();
		if (contextValues != null) {
			contextValueAdapter.encode(contextValues, contextMap);
			repository.put(CONTEXT_VALUES, contextMap);
		}
	}
	
	/**
	 * Takes the query out of the repository before building the holder, so the holder receives
	 * only the stream information entries. The passed map is modified.
	 */
	@Override
	public IStreamInfoHolder decode(Map<String, Object> repository) {
		
		// Decoding query
		IQuery<?> query = decodeQuery((Map<String, Object>) repository.remove(QUERY));
		
		// Instantiating a new stream information holder
		return new StreamInfoHolder(query, repository);
	}

	/**
	 * Decodes a query from the repository of the source map.
	 * @param repository of the source map
	 * @return the decoded query
	 */
	public abstract IQuery<?> decodeQuery(Map<String, Object> repository);

	/**
	 * Decodes the {@link IContextValue}s of an {@link IContextualQuery} from the repository
	 * @param repository of the source map
	 * @return a List of {@link IContextValue}
	 * @throws QuartetRuntimeException
	 */
	protected List<IContextValue> doDecodeQueryContext(Map<String, Object> repository) throws QuartetRuntimeException {
		List<IContextValue> contextValues = null;
		// Removing the key leaves the remaining entries for the caller; an absent key returns null
		// and is not an error.
		Map<String, String> contextMap = (Map<String, String>) repository.remove(CONTEXT_VALUES);
		if (contextMap != null) {
			try {
				contextValues = contextValueAdapter.decode(contextMap);
			} catch (ContextValueTranslationException cvte) {
				// A translation failure becomes an unchecked exception carrying the raw map, so
				// callers of decode need not declare it.
				throw new QuartetRuntimeException("Could not deserialize context values in " + contextMap, cvte);
			}
		}
		return contextValues;
	}
}
