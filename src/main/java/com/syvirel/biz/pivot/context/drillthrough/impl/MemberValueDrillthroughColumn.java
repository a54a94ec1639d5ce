package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.Properties;

/**
 * Implementation of IDrillthroughColumn that consists of returning the
 * value of a single member as is.
 * 
 *
 */
@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = MemberValueDrillthroughColumn.TYPE)
public class MemberValueDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

	private static final long serialVersionUID = 5419405115472175410L;

	/** Plugin key used to register this calculated drillthrough column Mdx function */
	public static final String TYPE = "MemberValueDrillthroughColumn";

	/**
	 * Constructor.
	 * 
	 * @param columnName
	 * @param objectFields
	 * @param properties
	 */
	public MemberValueDrillthroughColumn(String columnName, String objectFields, Properties properties) {
		super(columnName, objectFields, properties);
	}

	@Override
	protected Object evaluate(Object value) {
		// Identity mapping: the member value reaches the drillthrough result unchanged, null
		// included, with no formatting.
		return value;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected boolean suppressErrorOnComputation() {
		// Error suppression is not fixed per class; it is derived from the columns available to
		// this instance.
		return deduceSupressErrorOnComputationFromAvailableColumns(this);
	}
}
