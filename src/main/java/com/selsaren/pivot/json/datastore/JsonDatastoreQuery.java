package com.selsaren.pivot.json.datastore;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * JSON query of a store: a condition, the fields returned, a maximum of results, and the branch
 * and epoch queried.
 * <p>
 * The condition is a JSON object: {@code {"field": value}} for equality,
 * {@code {"field": {"$gt": value}}} for the comparisons ($lt, $lte, $gt, $gte, $eq, $in, $like),
 * {@code {"$and": [...]}}, {@code {"$or": [...]}}, {@code {"$not": {...}}}.
 *
 */
public class JsonDatastoreQuery {

	/** The maximum number of results when none is given */
	public static final int DEFAULT_MAX_RESULTS = 100;

	/**
	 * Kept as a raw JSON tree. Setting it checks nothing about its shape or operators.
	 */
	protected JsonNode conditions;
	protected List<String> fields;
	/**
	 * Starts at DEFAULT_MAX_RESULTS, 100. The setter does not bound it, so zero or negative values
	 * pass through unchanged.
	 */
	protected int maxResults = DEFAULT_MAX_RESULTS;
	protected String branch;
	/**
	 * A Long, so it stays null until set, unlike maxResults and timeout, which start with
	 * defaults.
	 */
	protected Long epoch;
	/** In milliseconds, negative for the service's default */
	protected long timeout = -1;

	public JsonNode getConditions() {
		return conditions;
	}

	public void setConditions(JsonNode conditions) {
		this.conditions = conditions;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public Long getEpoch() {
		return epoch;
	}

	public void setEpoch(Long epoch) {
		this.epoch = epoch;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

}
