package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;

import java.util.Properties;

/**
 * {@link ICalculatedDrillthroughColumn} implementation displaying the caption value
 * of one column, given a formatter.
 */
@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = CaptionDrillthroughColumn.TYPE)
public class CaptionDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {
	private static final long serialVersionUID = 5487043657123167793L;

	/** The formatter property. */
	public static final String FORMATTER = "formatter";
	/** The CaptionColumn property type. */
	public static final String TYPE = "CaptionDrillthroughColumn";

	/** The formatter property used to format the caption (value of the field). */
	protected final IFormatter formatter;

	/**
	 * Constructor.
	 *
	 * @param name The name of this column.
	 * @param fields The list of fields (comma separated) needed for the default calculation.
	 * @param properties must contain the {@link IFormatter} formatter property
	 * which will be called to format the caption (which is the value of the field).
	 */
	public CaptionDrillthroughColumn(String name, String fields, Properties properties) {
		super(name, fields, properties);

		// The formatter is looked up under the "formatter" key, so properties must not be null. A
		// value of another type fails the cast here, and a missing one fails later in evaluate.
		this.formatter = (IFormatter) properties.get(FORMATTER);
	}

	@Override
	protected Object evaluate(Object value) {
		return formatter.format(value);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean suppressErrorOnComputation() {
		// Errors are suppressed unless some calculated column among the available ones disables
		// suppression.
		return deduceSupressErrorOnComputationFromAvailableColumns(this);
	}

}
