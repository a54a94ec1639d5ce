/*
 * Turns a map-form drillthrough query into a plain drillthrough query for the delegating base
 * class. It supplies the pieces that class calls for: the conversion, using the given pivot
 * version and context values; the plugin key naming the underlying stream kind; and its own type
 * name. The continuous query name is read from the underlying stream, which must therefore be a
 * DrillthroughStream.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.pivot.services.impl.MapDrillthroughQueryConverter;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.List;

/**
 * Stream of drillthrough results for a map drillthrough query.
 *
 */
public class MapDrillthroughStream extends AMapDelegateStream<IMapDrillthroughQuery,IDrillthroughQuery> {
	
	/** serialVersionUID */
	private static final long serialVersionUID = -5848137870881580326L;
	
	/** Stream type*/
	public static final String MAP_TYPE = "MAP_DRILLTHROUGH";
	
	/**
	 * Constructor.
	 * @param query query
	 * @param streamProperties stream properties
	 * @param publisher stream publisher
	 */
	public MapDrillthroughStream(IMapDrillthroughQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}
	
	@Override
	protected IDrillthroughQuery doConvertQuery(IActivePivotVersion pivot, List<? extends IContextValue> contextValues, IMapDrillthroughQuery query) {
		// A fresh converter is built on each call, bound to this pivot version and these context
		// values.
		MapDrillthroughQueryConverter converter = new MapDrillthroughQueryConverter(pivot,contextValues);
		return converter.convert(query);
	}
	
	@Override
	protected String getUnderlyingStreamPluginKey() {
		// The underlying stream key differs from the MAP_DRILLTHROUGH value that getType reports
		// for this stream.
		return "DRILLTHROUGH";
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
		// The cast throws ClassCastException if the underlying stream is not a DrillthroughStream.
		return ((DrillthroughStream)this.underlyingStream).getContinuousQueryName();
	}
	
}
