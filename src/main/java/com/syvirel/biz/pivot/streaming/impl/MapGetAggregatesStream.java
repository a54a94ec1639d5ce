/*
 * Turns a map-form get-aggregates query into a plain get-aggregates query for the delegating base
 * class. It supplies the pieces that class calls for: the conversion, using the given pivot
 * version and context values; the plugin key naming the underlying stream kind; and its own type
 * name. The continuous query name is read from the underlying stream, which must therefore be a
 * GetAggregatesStream.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.pivot.services.impl.MapGetAggregatesQueryConverter;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.List;

/**
 * Stream of aggregates for a map get-aggregates query.
 *
 */
public class MapGetAggregatesStream extends AMapDelegateStream<IMapGetAggregatesQuery,IGetAggregatesQuery> {
	
	/** serialVersionUID */
	private static final long serialVersionUID = -7141261937158409278L;
	
	/** Stream type*/
	public static final String MAP_TYPE = "MAP_GET_AGGREGATES";
	
	/**
	 * Constructor.
	 * @param query query
	 * @param streamProperties stream properties
	 * @param publisher stream publisher
	 */
	public MapGetAggregatesStream(IMapGetAggregatesQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}
	
	@Override
	protected IGetAggregatesQuery doConvertQuery(IActivePivotVersion pivot, List<? extends IContextValue> contextValues, IMapGetAggregatesQuery query) {
		// A fresh converter is built on each call, bound to this pivot version and these context
		// values.
		MapGetAggregatesQueryConverter converter = new MapGetAggregatesQueryConverter(pivot,contextValues);
		return converter.convert(query);
	}
	
	@Override
	protected String getUnderlyingStreamPluginKey() {
		// The underlying stream key differs from the MAP_GET_AGGREGATES value that getType reports
		// for this stream.
		return "GET_AGGREGATES";
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.AStream#getType()
	 */
	@Override
	public String getType() {
		return MAP_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStream#getContinuousQueryName()
	 */
	public String getContinuousQueryName() {
		// The cast throws ClassCastException if the underlying stream is not a
		// GetAggregatesStream.
		return ((GetAggregatesStream)this.underlyingStream).getContinuousQueryName();
	}
	
}
