package com.selsaren.pivot.json.datastore;

import com.selsaren.pivot.json.JsonTabularData;

/**
 * The result of a JSON query of a store: the rows and the epoch they were read at.
 *
 */
public class JsonDatastoreQueryResult {

	protected JsonTabularData data;
	/**
	 * A primitive long, so it is 0 until set and never null, unlike the query's epoch.
	 */
	protected long epoch;

	public JsonTabularData getData() {
		return data;
	}

	public void setData(JsonTabularData data) {
		this.data = data;
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

}
