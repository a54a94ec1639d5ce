package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.aggregates.IAdvancedAggregatesRetriever;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The post processor interface. A post processor is a "calculated member" in
 * OLAP terms. It is intended to provide auto-refreshed values computed on
 * aggregates taken at a lower level. Post processors are used for example
 * to compute the percentage of a parent, the minimum value among children,
 * but also the ratio of two siblings underlying measures (at different levels).
 */
public interface IPostProcessor<OutputType> extends IExtendedPluginValue {

	/**
	 * Separator used in between postProcessor dependency parameters. 
	 */
	static final public String SEPARATOR =",";
	
	/**
	 * The key of the underlying measures parameter.
	 */
	static final public String UNDERLYING_MEASURES = "underlyingMeasures";
	
	/**
	 * The key of the continuous query handler keys parameter.
	 */
	static final public String CONTINUOUS_QUERY_HANDLER_KEYS = "continuousQueryHandlerKeys";
	
	/**
	 * Gets the name of the output measure produced by the post processor.
	 * The order of the output name within the schema of the cube determines
	 * the order of its aggregated value in the context of the cellset.
	 * 
	 * @return The post processor name
	 */
	public String getName();
	
	/**
	 * Initializes the post processor based on relevant properties.
	 * Users should bind the post processor in this method to the output name necessary fields, measures and levels.
	 * @param properties The initialization properties
	 * @throws QuartetException Thrown when for any reason the post-processor creation is not authorized, for instance when you misuse
	 * the post-processor API.
	 */
	public void init(Properties properties) throws QuartetException; // no runtime exception
	

	
	/**
	 * @return the properties used to initialize this post processor.
	 */
	public Properties getProperties();

	/**
	 * Computes from the aggregated result of the specified slice of a leaf list
	 * of aggregates.
	 * <p>
	 * This is a low level API, which allows to take advantage of already computed
	 * underlying aggregates, requires partial knowledge of the internal aggregates storage,
	 * and requires additional care in dead-lock avoidance.
	 *
	 * @param location The location of the post processor in the cellset, also describes the underlying locations to retrieve
	 * @param retriever A retriever you can use to retrieve on-demand underlying or tuple aggregates, especially for
	 * intermediary levels between children(above leaves).
	 *   
	 * @throws QuartetException Any exception you could throw so runtime may log a message. This is not supposed to happen.
	 */
	public void compute(
			ILocation location,
			IAdvancedAggregatesRetriever retriever) throws QuartetException ;
	
	
	
	/**
	 * @return The names of the local continuous query handlers used by the post processor
	 */
	public List<String> getContinuousQueryHandlerKeys();
	
	/**
	 * Prefetchers give access to low level tools to speed up retrieval of the underlying aggregates for post processing.
	 * They submit retrieval descriptions for underlying measures, distributed among the distributed aggregate providers,
	 * so the designers of a post processor can take full advantage of the distribution of aggregation.
	 * <p>
	 * Runtime will apply {@link IPrefetcher#computeRetrievals(java.util.Collection)} for each prefetcher on the post processor.
	 * 
	 * @return The prefetchers
	 */
	public List<IPrefetcher> getPrefetchers();
	
	/**
	 * Context dependencies ensure that context values are retrieved for the specified computation locations.
	 * 
	 * @return The context dependencies(classes of context values) or an empty set
	 */
	public Set<Class<? extends IContextValue>> getContextDependencies();
	
	/**
	 * Post processor output underlying type {@link IAggregateProvider#getDataType()}.
	 * @see #compute(ILocation, IAdvancedAggregatesRetriever)
	 * 
	 * @return The output measure representation
	 */
	public int getOutputType();
}
