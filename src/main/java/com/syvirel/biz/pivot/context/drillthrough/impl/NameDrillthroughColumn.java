package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;

import java.util.Properties;

/**
 * Implementation of IDrillthroughColumn that consists of returning the string
 * representation of the name of a single member.
 * 
 *
 */
@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = NameDrillthroughColumn.TYPE)
public class NameDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

	private static final long serialVersionUID = 412754395542284084L;

	/** Plugin key used to register this calculated drillthrough column Mdx function */
	public static final String TYPE = "NameDrillthroughColumn";

	/** Formatter used to produce the result of this drillthrough column */
	private final IFormatter _formatter;

	/**
	 * Constructor. Uses by default a formatter whose formatted value
	 * corresponds to the member's symbolic name.
	 * 
	 * @param columnName
	 * @param objectFields
	 * @param properties
	 */
	public NameDrillthroughColumn(String columnName, String objectFields, Properties properties) {
		super(columnName, objectFields, properties);
		// The formatter is chosen once, at construction, so every evaluation of this column uses
		// the executor's default formatter.
		_formatter = DrillthroughExecutor.getDefaultFormatter();
	}

	@Override
	public Object evaluate(Object value) {
		// Unlike the member value column, the raw value goes through the formatter, so the column
		// holds whatever the default formatter produces.
		return _formatter.format(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean suppressErrorOnComputation() {
		// Same rule as the member value column: derived from the columns available to this
		// instance.
		return deduceSupressErrorOnComputationFromAvailableColumns(this);
	}
}
