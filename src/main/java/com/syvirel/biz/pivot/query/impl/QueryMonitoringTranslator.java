/*
 * Moves query-monitoring settings between a QueryMonitoring value and a shared string map, using a
 * StringMapRepositoryAdapter scoped to the key "monitoring" in both directions. It also lists the
 * settable properties with their value type, building that list once per instance on first
 * request.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.impl.MultipleContextValueTranslator;
import com.syvirel.biz.pivot.context.impl.StringMapRepositoryAdapter;
import com.syvirel.biz.pivot.query.IQueryMonitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which handles {@link QueryMonitoring} serialization and deserialization. 
 * 
 *
 */
public class QueryMonitoringTranslator extends MultipleContextValueTranslator<IQueryMonitoring> {

	private static final long serialVersionUID = -566968657313100157L;

	/** Query monitoring context value key */
	public static final String KEY = "monitoring";

	/** Available properties */
	protected volatile Map<String, String> availableProperties;

	/**
	 * Constructor for {@link QueryMonitoringTranslator}.
	 */
	public QueryMonitoringTranslator() {
		super(KEY);
	}

	@Override
	public Class<IQueryMonitoring> getContextInterface() {
		return IQueryMonitoring.class;
	}

	@Override
	public void encode(IQueryMonitoring value, Map<String, String> repository) {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
		for(final Map.Entry<String, String> e : value.entrySet()) {
			codec.putInRepository(e.getKey(), e.getValue(), 0);
		}
	}

	@Override
	public IQueryMonitoring decode(Map<String, String> repository) {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
		// When the adapter finds nothing to decode, null is returned rather than an empty
		// QueryMonitoring.
		if(!codec.needToDecode()) {
			return null;
		}
		final IQueryMonitoring result = new QueryMonitoring();
		result.putAll(codec.getAll());
		return result;
	}

	public Map<String, String> getAvailableProperties() {
		// Double-checked locking: the volatile field lets other threads see a fully built map, and
		// the second null check inside the lock stops two threads from both computing it.
		if(null == this.availableProperties) {
			synchronized(this) {
				if(null == this.availableProperties) {
					this.availableProperties = this.computeAvailableProperties();
				}
			}
		}
		return this.availableProperties;
	}

	/**
	 * Compute all the available properties.
	 * 
	 * @return Available query monitoring properties.
	 */
	protected Map<String, String> computeAvailableProperties() {
		final Map<String, String> properties = new HashMap<>(QueryMonitoring.availablePropertySuffixes.size());
		// Each suffix becomes a prefixed name, so executionPlanPrint is listed as
		// monitoring.executionPlanPrint with type BOOL.
		final String prefix = KEY + ".";
		for(final String prop : QueryMonitoring.availablePropertySuffixes) {
			final String propVal = prefix + prop;
			switch (prop) {
			case QueryMonitoring.EXECUTION_PLAN_PRINT:
			case QueryMonitoring.EXECUTION_TIMING_PRINT:
				properties.put(propVal, "BOOL");
				break;
			default:
				// Fails loudly for any suffix in QueryMonitoring that has no case here.
				throw new Error("Unknown query monitoring property: " + prop);
			}
		}
		return properties;
	}

}
