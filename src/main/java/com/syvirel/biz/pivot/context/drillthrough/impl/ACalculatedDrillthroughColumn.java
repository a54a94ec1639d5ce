package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;

import gnu.trove.map.TObjectIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Base class for calculated drillthrough fields.
 */
public abstract class ACalculatedDrillthroughColumn implements ICalculatedDrillthroughColumn {
	private static final long serialVersionUID = -2740723163151059923L;

	/** The name of this column. */
	protected final String name;

	/** This column properties. */
	protected final Properties properties;

	/** The fields needed for this calculated column. */
	protected final Collection<String> fields;

	/**
	 * The index associated to all the fields that makes this calculated column.<br>
	 * This his to be able to set and then re-associate a value (the result
	 * of {@link #computeUnderlyingField(Object[], String)}) to the right field in
	 * the underlying fields array in {@link #compute(Object[])}.<br>
	 * If {@link #fields} is null, then so is this index object.
	 */
	protected final TObjectIntMap<String> indexedFields;

	/** Available columns for this calculated column computation. */
	protected Map<String, IDrillthroughColumn> availableColumns;

	/**
	 * Constructs a {@link #ACalculatedDrillthroughColumn(String, String, Properties)}.
	 *
	 * @param name The name of this column.
	 * @param fields The list of fields (comma separated) needed for the default calculation.
	 * @param properties This column properties.
	 */
	public ACalculatedDrillthroughColumn(String name, String fields, Properties properties) {
		this.name = name;
		this.properties = properties;

		if(fields != null) {
			// Names are split on "," with no trimming. The set drops duplicates and keeps
			// first-seen order, so "a,b,a" gives [a, b] with indices 0 and 1.
			final String[] split = fields.split(",");

			this.fields = new LinkedHashSet<String>(Arrays.asList(split));

			// -1 is the value returned for a field name that is not in the map.
			indexedFields = new QObjectIntMap<String>(-1);

			int index = 0;

			for (String field : this.fields) {
				indexedFields.put(field, index++);
			}
		}
		else {
			this.fields = null;
			indexedFields = null;
		}
	}

	public Object compute(Object[] tuple) {
		// No underlying field => no need to compute them.
		if(fields != null && indexedFields != null) {
			// The array length equals the number of distinct fields, so every index taken from
			// indexedFields fits in it.
			final Object[] underlyingFields = new Object[fields.size()];

			for(String field : fields) {
				underlyingFields[indexedFields.get(field)] = computeUnderlyingField(tuple, field);
			}

			return evaluate(underlyingFields);
		} else {
			// With no fields, evaluate still gets an empty array and never null.
			return evaluate(new Object[0]);
		}
	}

	/**
	 * Computes the given underlying field from its name <code>name</code>
	 * with the specified <code>tuple</code>.
	 * <br>
	 * The default implementation gets the right {@link IDrillthroughColumn}
	 * from {@link #availableColumns} and call {@link #compute(Object[])} from it.<br>
	 * It can be overridden if another behavior is expected.
	 *
	 * @param tuple The tuple on which to extract the field.
	 * @param name The name of the field to compute.
	 * @return The field computed from <code>tuple</code>.
	 */
	protected Object computeUnderlyingField(Object[] tuple, String name) {
		try {
			// A missing name or an unset availableColumns surfaces as an exception here. When
			// suppression is on, it becomes a null for this field only, and the other fields are
			// still computed.
			return availableColumns.get(name).compute(tuple);
		} catch(Exception e) {
			if(suppressErrorOnComputation()) {
				return null;
			} else {
				// Only unchecked exceptions can reach this rethrow, since the try body declares
				// none.
				throw e;
			}
		}
	}

	/**
	 * Can be used if certain important errors must be handled and not suppressed.
	 *
	 * @return Whether or not the errors are suppressed on computation in case
	 *         {@link #compute(Object[])} is throwing an exception.
	 */
	protected boolean suppressErrorOnComputation() {
		return true;
	}

	/**
	 * Evaluates a list of objects (Calculated Drillthrough Column properties)
	 * and returns a single value result.
	 *
	 * @param values The value of each calculated drillthrough column property
	 * @return A single property for a calculated drillthrough column.
	 */
	public abstract Object evaluate(Object[] values);

	public INFO getInfo() {
		return INFO.CALCULATED;
	}

	@Override
	public void setComputeHelper(Map<String, IDrillthroughColumn> availableColumns) {
		this.availableColumns = availableColumns;
	}

	@Override
	public Map<String, IDrillthroughColumn> getComputeHelper() {
		return availableColumns;
	}

	@Override
	public String getColumnName() {
		return name;
	}

	@Override
	public Collection<String> getUnderlyingFields() {
		return fields;
	}

	@Override
	public int hashCode() {
		// Hash uses the name only, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two different subclasses with the same name are never equal.
		if (getClass() != obj.getClass())
			return false;
		ACalculatedDrillthroughColumn other = (ACalculatedDrillthroughColumn) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
			": [" +
			"name=" + name +
			", underlyingFields=" + fields +
			", properties=" + properties +
			"]";
	}

	/**
	 * Builds a string containing all <code>fields</code> separated by a comma.
	 *
	 * @param fields <code>String</code> fields used to build a <code>String</code> joining them with a comma.
	 * @return a <code>String</code> with <code>fields</code> in it separated by a comma; Null if <code>fields</code> is null; An empty String if <code>fields</code> is empty.
	 */
	public static String buildFieldProperty(String... fields) {
		// Check fields has elements
		if (fields == null) {
			return null;
		}
		// iMax of -1 means an empty array, which yields "".
		int iMax = fields.length - 1;
		if (iMax == -1) {
			return "";
		}

		// Building a string with fields in it
		StringBuilder b = new StringBuilder();
		// The loop ends by returning after the last element, so there is no trailing comma; ("a",
		// "b") gives "a,b".
		for (int i = 0; ; i++) {
			b.append(fields[i]);
			if (i == iMax) {
				return b.toString();
			}
			b.append(",");
		}
	}

	/**
	 * Checks whether errors should be suppressed from the <code>column</code>
	 * availableColumns.
	 *
	 * @param column which availableColumns will be checked.
	 * @return false only if there is an import available columns which has error suppress
	 *         disabled in its sub-hierarchy.
	 */
	public static boolean deduceSupressErrorOnComputationFromAvailableColumns(ACalculatedDrillthroughColumn column) {
		// Starts true, so a column whose available columns include no calculated ones suppresses
		// errors.
		boolean suppressErrorOnComputation = true;

		// availableColumns must already be set through setComputeHelper; otherwise this
		// dereference fails.
		for (IDrillthroughColumn col : column.availableColumns.values()) {
			if(col instanceof ACalculatedDrillthroughColumn) {
				// Non-calculated columns are ignored. A calculated column answers through its own
				// override, which may itself call this method on its own available columns.
				suppressErrorOnComputation = ((ACalculatedDrillthroughColumn)col).suppressErrorOnComputation();
				// The first calculated column that does not suppress decides the result: false.
				if(!suppressErrorOnComputation) {
					suppressErrorOnComputation = false;
					break;
				}
			} else {
				continue;
			}
		}

		return suppressErrorOnComputation;
	}

}
