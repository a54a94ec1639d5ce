package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;

import java.io.Serializable;
import java.util.Objects;

/**
 * A location and a measure a continuous query listens to. An entry of a measure the query
 * describes itself belongs to that query alone; the other entries are shared by all the queries
 * that listen to the same location and measure.
 */
public class AggregatesEntry implements Serializable {
	private static final long serialVersionUID = -7096811734263409346L;

	/** The location. */
	protected final ILocation location;

	/** The measure. */
	protected final String measure;

	/** The query of a measure it describes itself, null for a shared entry. */
	protected final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery;

	/**
	 * Builds a shared entry.
	 *
	 * @param location the location
	 * @param measure the measure
	 */
	public AggregatesEntry(ILocation location, String measure) {
		// A null query makes the entry shared.
		this(location, measure, null);
	}

	/**
	 * Builds the entry of a measure a query describes itself.
	 *
	 * @param location the location
	 * @param measure the measure
	 * @param registeredContinuousQuery the query
	 */
	public AggregatesEntry(ILocation location, String measure, IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery) {
		this.location = location;
		this.measure = measure;
		this.registeredContinuousQuery = registeredContinuousQuery;
	}

	/** @return the location */
	public ILocation getLocation() {
		return location;
	}

	/** @return the measure */
	public String getMeasure() {
		return measure;
	}

	/** @return the query of a measure it describes itself, null for a shared entry */
	public IRegisteredGetAggregatesContinuousQuery getRegisteredContinuousQuery() {
		return registeredContinuousQuery;
	}

	/**
	 * Describes the entry with the names of the hierarchies of its location.
	 *
	 * @param mapping the mapping of the hierarchies of the cube
	 * @return the description
	 */
	public String toHumanMessage(IHierarchicalMapping mapping) {
		final StringBuilder sb = new StringBuilder();
		sb.append(measure).append(" at {");
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			// Hierarchy ordinal 0 is the measure hierarchy, so location hierarchy i is ordinal i + 1.
			sb.append(i + 1 < mapping.getHierarchyCount() ? mapping.getHierarchy(i + 1).getName() : String.valueOf(i)).append("=[");
			for (int j = 0; j < location.getLevelDepth(i); j++) {
				if (j > 0) {
					sb.append(", ");
				}
				sb.append(location.getCoordinate(i, j));
			}
			sb.append(']');
		}
		sb.append('}');
		if (null != registeredContinuousQuery) {
			sb.append(" for ").append(registeredContinuousQuery);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, measure, registeredContinuousQuery);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class comparison: an instance of a subclass never equals an AggregatesEntry.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AggregatesEntry other = (AggregatesEntry) obj;
		return Objects.equals(location, other.location) && Objects.equals(measure, other.measure)
				&& registeredContinuousQuery == other.registeredContinuousQuery;
	}

	@Override
	public String toString() {
		return "AggregatesEntry [location=" + location + ", measure=" + measure
				+ (registeredContinuousQuery == null ? "" : ", query=" + registeredContinuousQuery) + "]";
	}
}
