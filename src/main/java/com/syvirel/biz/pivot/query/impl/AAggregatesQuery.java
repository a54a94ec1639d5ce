package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class of the queries for the aggregates of a cube: the id of the cube, the measures and the
 * context values the query runs with. Two queries are equal when they are of the same class and
 * their {@link #fields() fields} are equal.
 */
@XmlTransient
public abstract class AAggregatesQuery extends AQuery<ICellSet> {
	private static final long serialVersionUID = -2290378712506143985L;

	/** The id of the cube. */
	protected String pivotId;

	/** The measures. */
	protected Collection<String> measureSelections;

	/** The context values the query runs with. */
	protected List<? extends IContextValue> contextValues;

	/** Builds an empty query. */
	protected AAggregatesQuery() {
	}

	/**
	 * Builds a query.
	 *
	 * @param pivotId the id of the cube
	 * @param measureSelections the measures
	 * @param contextValues the context values
	 */
	protected AAggregatesQuery(String pivotId, Collection<String> measureSelections, List<? extends IContextValue> contextValues) {
		// The arguments are stored as given, not copied, so later changes to these collections by
		// the caller also change this query and its hash.
		this.pivotId = pivotId;
		this.measureSelections = measureSelections;
		this.contextValues = contextValues;
	}

	/** @return the id of the cube */
	public String getPivotId() {
		return pivotId;
	}

	/** @param pivotId the id of the cube */
	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	/** @return the measures */
	public Collection<String> getMeasureSelections() {
		return measureSelections;
	}

	/** @param measureSelections the measures */
	public void setMeasureSelections(Collection<String> measureSelections) {
		this.measureSelections = measureSelections;
	}

	/** @return the context values */
	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	/** @param contextValues the context values */
	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	/** @return the fields that make the query, for its equality and its hash */
	protected abstract Object[] fields();

	@Override
	public int hashCode() {
		// Subclasses must return the same fields, in the same order, here and in equals. A null
		// element is allowed and hashes as 0.
		return Arrays.hashCode(fields());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing classes rather than using instanceof keeps equality symmetric: a subclass is
		// never equal to its parent, even with equal fields.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// The cast cannot fail because both classes are equal. Arrays.equals compares each field
		// with equals, so an array nested in the fields is compared by reference.
		return Arrays.equals(fields(), ((AAggregatesQuery) obj).fields());
	}
}
