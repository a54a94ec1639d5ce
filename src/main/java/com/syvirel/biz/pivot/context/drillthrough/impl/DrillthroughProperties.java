/*
 * Holds optional drillthrough settings (hidden columns, header comparator, calculated columns and
 * column sets, error and unknown-column behaviors, row limit, and whether to ignore the queried
 * measure) as a context value in which null means "not set". Constructors and fluent setters fill
 * individual fields. intersect merges two instances: values set on this one win, unset ones are
 * taken from the other, and calculated columns and column sets are merged by key. Static helpers
 * turn a missing row limit or behavior into a default. equals compares lists ignoring order, and
 * hashCode uses only list sizes, so the two stay consistent.
 */
package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation for the interface {@link IDrillthroughProperties}.
 */
public class DrillthroughProperties extends AContextValue implements IDrillthroughProperties {
	private static final long serialVersionUID = 2L;

	/** Columns to hide when executing a drillthrough query. */
	protected List<String> hiddenColumns;

	/** Comparator of the drillthrough headers */
	protected IComparator<String> headersComparator;

	/** Calculated drillthrough columns */
	protected List<ICalculatedDrillthroughColumnDescription> calculatedColumns;

	/** Calculated drillthough column sets */
	protected List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets;

	/** The behavior when the query throws an exception */
	protected DrillthroughBehavior errorBehavior;

	/** The behavior when a column is unknown */
	protected DrillthroughBehavior unknownColumnBehavior;

	/** The maximum number of rows to display */
	protected Integer maxRows;

	/** True if the queried measure must not be included in the result. False otherwise. */
	protected Boolean ignoreQueriedMeasure;

	/**
	 * Default constructor.
	 */
	public DrillthroughProperties() { }

	/**
	 * Constructor.
	 *
	 * @param headersComparator
	 *            Comparator of the drillthrough headers.
	 * @param hiddenColumns
	 *            Columns to hide when executing a drillthrough query.
	 * @param calculatedColumns
	 *            Calculated drillthrough columns.
	 * @param calculatedColumnSets
	 *            Drillthrough column sets containing the implementation of the calculated columns.
	 */
	public DrillthroughProperties(
			IComparator<String> headersComparator,
			List<String> hiddenColumns,
			List<ICalculatedDrillthroughColumnDescription> calculatedColumns,
			List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets) {

		// Only these four fields are set here; maxRows, both behaviors and ignoreQueriedMeasure
		// stay null, so intersect fills them from the other instance.
		this.hiddenColumns = hiddenColumns;
		this.headersComparator = headersComparator;
		this.calculatedColumns = calculatedColumns;
		this.calculatedColumnSets = calculatedColumnSets;
	}

	/**
	 * Constructor with only a maximum number of rows.
	 *
	 * @param maxRows
	 *            The maximum number of rows to display
	 */
	public DrillthroughProperties(int maxRows) {
		// The int is boxed into the Integer field; every other field stays null, so an intersect
		// with this instance contributes only a row limit.
		this.maxRows = maxRows;
	}

	/**
	 * Constructor with only a specific error behavior.
	 *
	 * @param errorBehavior
	 *            The behavior when the query throws an exception
	 */
	public DrillthroughProperties(DrillthroughBehavior errorBehavior) {
		this.errorBehavior = errorBehavior;
	}

	/**
	 * Constructor with only {@link #ignoreQueriedMeasure} not null.
	 *
	 * @param ignoreQueriedMeasure
	 * 			  True if queried measures should not be set in drillthrough. False otherwise.
	 */
	public DrillthroughProperties(boolean ignoreQueriedMeasure) {
		// The boolean is boxed; this is the only non-null field, so this instance only contributes
		// the measure flag when intersected.
		this.ignoreQueriedMeasure = ignoreQueriedMeasure;
	}

	@Override
	public Class<IDrillthroughProperties> getContextInterface() {
		return IDrillthroughProperties.class;
	}

	@Override
	public List<String> getHiddenColumns() {
		return hiddenColumns;
	}

	@Override
	public IComparator<String> getHeadersComparator() {
		return headersComparator;
	}

	@Override
	public List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns() {
		return calculatedColumns;
	}

	@Override
	public List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets() {
		return calculatedColumnSets;
	}

	/**
	 * Returns the error behavior field; null means unset, and getBehaviorWithDefault resolves that
	 * to the default.
	 */
	@Override
	public DrillthroughBehavior getBehavior() {
		return errorBehavior;
	}

	@Override
	public DrillthroughBehavior getUnknownColumnBehavior() {
		return unknownColumnBehavior;
	}

	/**
	 * Null means no limit was set; getMaxRowsWithDefault maps that case to -1.
	 */
	@Override
	public Integer getMaxRows() {
		return maxRows;
	}

	@Override
	public Boolean getIgnoreQueriedMeasure() {
		return ignoreQueriedMeasure;
	}

	public DrillthroughProperties setHeadersComparator(IComparator<String> headersComparator) {
		this.headersComparator = headersComparator;
		return this;
	}

	public DrillthroughProperties setHiddenColumns(List<String> columns) {
		this.hiddenColumns = columns;
		return this;
	}

	public DrillthroughProperties setCalculatedColumns(List<ICalculatedDrillthroughColumnDescription> calculatedColumns) {
		this.calculatedColumns = calculatedColumns;
		return this;
	}

	/**
	 * Unlike the other setters this returns void, so it cannot be chained.
	 */
	public void setCalculatedColumnSets(List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets) {
		this.calculatedColumnSets = calculatedColumnSets;
	}

	public DrillthroughProperties setBehavior(DrillthroughBehavior behavior) {
		this.errorBehavior = behavior;
		return this;
	}

	public DrillthroughProperties setUnknownColumnBehavior(DrillthroughBehavior behavior) {
		this.unknownColumnBehavior = behavior;
		return this;
	}

	public DrillthroughProperties setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
		return this;
	}

	public DrillthroughProperties setIgnoreQueriedMeasure(Boolean ignore) {
		this.ignoreQueriedMeasure = ignore;
		return this;
	}

	@Override
	public IDrillthroughProperties intersect(IDrillthroughProperties toIntersect) {
		// Starting from a clone gives the result this instance's values and its own list copies,
		// so replacing lists on the result below leaves this instance unchanged.
		DrillthroughProperties result = clone();

		// Handle special case of calculated columns and calculated column sets

		if(result.getCalculatedColumns() != null || toIntersect.getCalculatedColumns()!= null) {
			// Columns are merged by name: the other instance's entries go in first, then this
			// instance's overwrite them. Example: this has A(x) and the other has A(y) and B, so
			// the result holds A(x) and B. Within one list, a repeated name keeps the last entry.
			Map<String, ICalculatedDrillthroughColumnDescription> ppColumns = new HashMap<String, ICalculatedDrillthroughColumnDescription>();
			if(toIntersect.getCalculatedColumns() != null) {
				for (final ICalculatedDrillthroughColumnDescription columnDescription : toIntersect.getCalculatedColumns()) {
					ppColumns.put(columnDescription.getName(), columnDescription);
				}
			}
			// Override with this context's values
			if(result.getCalculatedColumns() != null) {
				for (final ICalculatedDrillthroughColumnDescription columnDescription : result.getCalculatedColumns()) {
					ppColumns.put(columnDescription.getName(), columnDescription);
				}
			}
			// This runs when either side has columns, so a null list on this side still receives
			// the other side's columns. The order comes from HashMap iteration, not from either
			// input list.
			result.setCalculatedColumns(new ArrayList<ICalculatedDrillthroughColumnDescription>(ppColumns.values()));
		}

		if(result.getCalculatedColumnSets() != null || toIntersect.getCalculatedColumnSets()!=null) {
			// Same merge as for calculated columns, but keyed by plugin key instead of name, with
			// this instance's sets overriding the other's.
			Map<String, ICalculatedDrillthroughColumnSetDescription> ppColumns = new HashMap<String, ICalculatedDrillthroughColumnSetDescription>();
			if(toIntersect.getCalculatedColumnSets() != null) {
				for (final ICalculatedDrillthroughColumnSetDescription columnDescription : toIntersect.getCalculatedColumnSets()) {
					ppColumns.put(columnDescription.getPluginKey(), columnDescription);
				}
			}
			// Override with this context's values
			if(result.getCalculatedColumnSets() != null) {
				for (final ICalculatedDrillthroughColumnSetDescription columnDescription : result.getCalculatedColumnSets()) {
					ppColumns.put(columnDescription.getPluginKey(), columnDescription);
				}
			}
			result.setCalculatedColumnSets(new ArrayList<ICalculatedDrillthroughColumnSetDescription>(ppColumns.values()));
		}

		// Handle default case

		if(result.getHiddenColumns() == null && toIntersect.getHiddenColumns() != null) {
			result.setHiddenColumns(toIntersect.getHiddenColumns());
		}

		if(result.getHeadersComparator() == null && toIntersect.getHeadersComparator() != null) {
			result.setHeadersComparator(toIntersect.getHeadersComparator());
		}

		if(result.getMaxRows() == null && toIntersect.getMaxRows() != null) {
			result.setMaxRows(toIntersect.getMaxRows());
		}

		if(result.getBehavior() == null && toIntersect.getBehavior() != null) {
			result.setBehavior(toIntersect.getBehavior());
		}

		if(result.getUnknownColumnBehavior() == null && toIntersect.getUnknownColumnBehavior() != null) {
			result.setUnknownColumnBehavior(toIntersect.getUnknownColumnBehavior());
		}

		if(result.getIgnoreQueriedMeasure() == null && toIntersect.getIgnoreQueriedMeasure() != null) {
			result.setIgnoreQueriedMeasure(toIntersect.getIgnoreQueriedMeasure());
		}

		return result;
	}

	@Override
	public DrillthroughProperties clone() {
		// The lists are then replaced with new ArrayLists holding the same elements, so adding or
		// removing on the clone does not alter this instance's lists; the comparator, behaviors
		// and boxed values are shared.
		DrillthroughProperties clone = (DrillthroughProperties) super.clone();

		clone.hiddenColumns = hiddenColumns == null? null : new ArrayList<String>(hiddenColumns);
		clone.headersComparator = headersComparator;
		clone.calculatedColumns = calculatedColumns == null? null : new ArrayList<ICalculatedDrillthroughColumnDescription>(calculatedColumns);
		clone.calculatedColumnSets = calculatedColumnSets == null? null : new ArrayList<ICalculatedDrillthroughColumnSetDescription>(calculatedColumnSets);
		clone.errorBehavior = errorBehavior;
		clone.unknownColumnBehavior = unknownColumnBehavior;
		clone.maxRows = maxRows;
		clone.ignoreQueriedMeasure = ignoreQueriedMeasure;

		return clone;
	}

	/**
	 * @param dtProps the {@link IDrillthroughProperties}
	 * @return The correct maximum number of rows to return for drillthrough query.
	 */
	public static int getMaxRowsWithDefault(IDrillthroughProperties dtProps) {
		// Returns -1 when either the properties or their row limit is null. Example: null
		// properties give -1, and a maxRows of 500 gives 500.
		return dtProps != null && dtProps.getMaxRows() != null ? dtProps.getMaxRows() : -1;
	}

	/**
	 * @param dtProps the {@link IDrillthroughProperties}
	 * @return The correct {@link DrillthroughBehavior} of a {@link IDrillthroughProperties} if it exists. DEFAULT_BEHAVIOR
	 * otherwise.
	 */
	public static DrillthroughBehavior getBehaviorWithDefault(IDrillthroughProperties dtProps) {
		// Falls back to the DEFAULT_BEHAVIOR constant when the properties or their error behavior
		// are missing.
		return ( dtProps != null && dtProps.getBehavior() != null ) ? dtProps.getBehavior() : DEFAULT_BEHAVIOR;
	}

	/**
	 * @param dtProps the {@link IDrillthroughProperties}
	 * @return The correct {@link DrillthroughBehavior} of a {@link IDrillthroughProperties} if it exists. DEFAULT_UNKOWN_COLUMN_BEHAVIOR
	 * otherwise.
	 */
	public static DrillthroughBehavior getUnknownColumnBehaviorWithDefault(IDrillthroughProperties dtProps) {
		// Same fallback as getBehaviorWithDefault, but for the unknown-column behavior and its own
		// default constant.
		return (dtProps != null && dtProps.getUnknownColumnBehavior() != null ) ? dtProps.getUnknownColumnBehavior() : DEFAULT_UNKOWN_COLUMN_BEHAVIOR;
	}

	/**
	 * Order-insensitive comparison in which null and an empty collection count as size 0. Sizes
	 * must match; then each element of one side must be contained in the other. When c1 is a Set,
	 * c2 is iterated so that lookups go through the set. Example: [a, b] and [b, a] give true.
	 */
	protected static <T> boolean equals(Collection<T> c1, Collection<T> c2) {
		int size1 = c1!=null? c1.size() : 0;
		int size2 = c2!=null? c2.size() : 0;
		if(size1 != size2) {
			return false;
		} else if(size1 == 0) {
			return true;
		} else {
			if(c1 instanceof Set) {
				for(T elem : c2) {
					if(!c1.contains(elem)) {
						return false;
					}
				}
			} else {
				for(T elem : c1) {
					if(!c2.contains(elem)) {
						return false;
					}
				}
			}
			return true;
		}

	}

	/**
	 * List fields contribute only their sizes, because equals ignores element order; equal
	 * instances therefore always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((errorBehavior == null) ? 0 : errorBehavior.hashCode());
		result = prime * result + ((unknownColumnBehavior == null) ? 0 : unknownColumnBehavior.hashCode());
		result = prime * result + ((headersComparator == null) ? 0 : headersComparator.hashCode());
		result = prime * result + ((hiddenColumns == null) ? 0 : hiddenColumns.size());
		result = prime * result + ((ignoreQueriedMeasure == null) ? 0 : ignoreQueriedMeasure.hashCode());
		result = prime * result + ((maxRows == null) ? 0 : maxRows.hashCode());
		result = prime * result + ((calculatedColumns == null) ? 0 : calculatedColumns.size());
		result = prime * result + ((calculatedColumnSets == null) ? 0 : calculatedColumnSets.size());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DrillthroughProperties other = (DrillthroughProperties) obj;
		// Behaviors are compared by reference with != rather than with equals.
		if (errorBehavior != other.errorBehavior)
			return false;
		if (unknownColumnBehavior != other.unknownColumnBehavior)
			return false;
		if (headersComparator == null) {
			if (other.headersComparator != null)
				return false;
		} else if (!headersComparator.equals(other.headersComparator))
			return false;

		// The null check comes first, so a null list and an empty list are unequal here, even
		// though the collection helper alone would treat them as the same.
		if (hiddenColumns == null) {
			if (other.hiddenColumns != null)
				return false;
		} else if (!equals(hiddenColumns, other.hiddenColumns))
			return false;
		if (ignoreQueriedMeasure == null) {
			if (other.ignoreQueriedMeasure != null)
				return false;
		} else if (!ignoreQueriedMeasure.equals(other.ignoreQueriedMeasure))
			return false;
		if (maxRows == null) {
			if (other.maxRows != null)
				return false;
		} else if (!maxRows.equals(other.maxRows))
			return false;
		// Calculated columns and column sets use the same order-insensitive helper, so lists
		// rebuilt by intersect in a different order still compare equal.
		if (calculatedColumns == null) {
			if (other.calculatedColumns != null)
				return false;
		} else if (!equals(calculatedColumns, other.calculatedColumns))
			return false;
		if (calculatedColumnSets == null) {
			if (other.calculatedColumnSets != null)
				return false;
		} else if (!equals(calculatedColumnSets, other.calculatedColumnSets))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DrillthroughProperties [");
		builder.append("hiddenColumns=").append(hiddenColumns);
		builder.append(", headersComparator=").append(headersComparator);
		builder.append(", calculatedColumns=").append(calculatedColumns);
		builder.append(", calculatedColumnSets=").append(calculatedColumnSets);
		builder.append(", errorBehavior=").append(errorBehavior);
		builder.append(", unknownColumnBehavior=").append(unknownColumnBehavior);
		builder.append(", maxRows=").append(maxRows);
		builder.append(", ignoreQueriedMeasure=").append(ignoreQueriedMeasure);
		builder.append("]");
		return builder.toString();
	}

}
