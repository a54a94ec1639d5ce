package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link ICalculatedDrillthroughColumnDescription}: a drillthrough
 * column computed by the calculated column its plugin key names, from underlying fields (comma
 * separated), which are datastore fields or other calculated columns.
 */
@XmlType(name = "calculatedDrillthroughColumn")
public class CalculatedDrillthroughColumnDescription extends PluginDefinition implements ICalculatedDrillthroughColumnDescription {
	private static final long serialVersionUID = 5850394960591616934L;

	/** The name of the column. */
	@XmlAttribute(name = "name")
	protected String name;

	/** The underlying fields, comma separated. */
	@XmlAttribute(name = "fields")
	protected String underlyingFields;

	/** Builds an empty description. */
	public CalculatedDrillthroughColumnDescription() {
	}

	/**
	 * Builds the description of a column of a plugin key.
	 *
	 * @param pluginKey the plugin key of the calculated column
	 */
	public CalculatedDrillthroughColumnDescription(String pluginKey) {
		super(pluginKey);
	}

	/**
	 * Builds the description of a column.
	 *
	 * @param pluginKey the plugin key of the calculated column
	 * @param name the name of the column
	 * @param underlyingFields the underlying fields, comma separated
	 * @param properties the properties of the column
	 */
	public CalculatedDrillthroughColumnDescription(String pluginKey, String name, String underlyingFields, Properties properties) {
		super(pluginKey, properties);
		this.name = name;
		this.underlyingFields = underlyingFields;
	}

	/**
	 * Checks that each underlying field of a calculated column is a native field or another
	 * calculated column, and that no calculated column depends on itself.
	 *
	 * @param column the column to check
	 * @param columns the calculated columns by name
	 * @param nativeFields the names of the native fields
	 * @param path the calculated columns being checked, from the first one to this one
	 * @throws QuartetRuntimeException for an unknown field or a cycle
	 */
	public static void checkDependencies(
			ICalculatedDrillthroughColumnDescription column,
			Map<String, ICalculatedDrillthroughColumnDescription> columns,
			Collection<String> nativeFields,
			Stack<String> path) throws QuartetRuntimeException {
		// The path holds the columns being expanded, from the first to this one, so meeting this
		// name again means a cycle. For example, if A uses B and B uses A, checking A reaches A
		// again with the path [A, B].
		if (path.contains(column.getName())) {
			throw new QuartetRuntimeException(CalculatedDrillthroughColumnDescription.class.getName()
					+ " --> The calculated column " + column.getName() + " depends on itself through " + path + ".");
		}
		// A column without underlying fields depends on nothing. It returns before the push, so
		// the path needs no pop.
		if (null == column.getUnderlyingFields()) {
			return;
		}
		// The name is pushed only while its fields are checked and popped afterwards. A column
		// reached twice through separate branches is therefore not reported as a cycle.
		path.push(column.getName());
		// Each piece is looked up exactly as split, without trimming.
		for (String field : column.getUnderlyingFields().split(SEPARATOR)) {
			// Native fields end the descent. Only calculated columns are checked further.
			if (nativeFields.contains(field)) {
				continue;
			}
			final ICalculatedDrillthroughColumnDescription underlying = columns.get(field);
			if (null == underlying) {
				throw new QuartetRuntimeException(CalculatedDrillthroughColumnDescription.class.getName()
						+ " --> The field " + field + " of the calculated column " + column.getName()
						+ " is neither a datastore field nor a calculated column.");
			}
			checkDependencies(underlying, columns, nativeFields, path);
		}
		path.pop();
	}

	@Override
	public String getName() {
		return name;
	}

	/** @param name the name of the column */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUnderlyingFields() {
		return underlyingFields;
	}

	/** @param underlyingFields the underlying fields, comma separated */
	public void setUnderlyingFields(String underlyingFields) {
		this.underlyingFields = underlyingFields;
	}

	@Override
	public CalculatedDrillthroughColumnDescription clone() {
		return (CalculatedDrillthroughColumnDescription) super.clone();
	}

	@Override
	public int hashCode() {
		// Only the name is hashed. Equal descriptions also have equal names, so this stays
		// consistent with equals.
		return 31 * super.hashCode() + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && java.util.Objects.equals(name, ((CalculatedDrillthroughColumnDescription) obj).name)
				&& java.util.Objects.equals(underlyingFields, ((CalculatedDrillthroughColumnDescription) obj).underlyingFields);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", name=" + name + ", underlyingFields="
				+ underlyingFields + ", properties=" + properties + "]";
	}
}
