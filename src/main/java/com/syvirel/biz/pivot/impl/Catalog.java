/*
 * Holds named cubes under a catalog id and resolves a name by exact match first, then ignoring
 * case through a second map keyed by the upper-cased names.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@com.syvirel.fwk.QuartetType(intf = ICatalog.class, description = "Catalog of cubes")
public class Catalog implements ICatalog {

	protected final String id;
	protected final Map<String, IMultiVersionActivePivot> activePivots;
	protected final Map<String, IMultiVersionActivePivot> caseInsensitivePivots;

	public Catalog(String id, Map<String, IMultiVersionActivePivot> activePivots) {
		super();
		this.id = id;
		this.activePivots = activePivots;
		// This map is filled once, here, while activePivots is kept by reference, so entries added
		// to it later are found by exact lookup only. Names differing only in case collide, and
		// the last one in iteration order wins.
		this.caseInsensitivePivots = new LinkedHashMap<>(activePivots.size());
		for (final Map.Entry<String, IMultiVersionActivePivot> entry : activePivots.entrySet()) {
			this.caseInsensitivePivots.put(entry.getKey().toUpperCase(), entry.getValue());
		}
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public Set<String> getActivePivots() {
		return activePivots.keySet();
	}

	@Override
	public IMultiVersionActivePivot getActivePivot(String id) {
		IMultiVersionActivePivot pivot = this.activePivots.get(id);
		if (pivot == null) {
			// For example, "sales" misses the exact key "Sales" but matches its upper-cased key
			// "SALES".
			pivot = this.caseInsensitivePivots.get(id.toUpperCase());
		}

		return pivot;
	}
	
	/**
	 * @return a string representation of the catalog
	 */
	@Override
	public String toString() {
		return "Catalog: " + id + "\n ActivePivots: " + getActivePivots();
	}

}
