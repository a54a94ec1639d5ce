package com.syvirel.fwk.util.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of records that can be carried as one value (for example in a map of properties).
 *
 * @param <T> the type of the records
 */
public class GenericList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected List<T> records;

	public GenericList() {
		this(new ArrayList<T>());
	}

	public GenericList(List<T> records) {
		// The list passed in is stored as is, not copied, so changes made through the caller's
		// reference show here too.
		this.records = records;
	}

	/** @return the records */
	public List<T> getRecords() {
		return records;
	}

	public void setRecords(List<T> records) {
		this.records = records;
	}

	@Override
	public String toString() {
		// When no list is set this prints "null" rather than throwing.
		return String.valueOf(records);
	}

}
