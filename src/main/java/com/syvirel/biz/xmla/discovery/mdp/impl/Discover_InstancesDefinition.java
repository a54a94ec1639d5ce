package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_INSTANCES schema rowset: returns the instances of the server.
 */
public class Discover_InstancesDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 115346093944344337L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_INSTANCES";

	/**
	 * INSTANCE_NAME is the only required column and the only one a request can restrict on.
	 */
	public static final RowsetColumn INSTANCE_NAME = new RowsetColumn("INSTANCE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "instance name");

	public static final RowsetColumn INSTANCE_DESCRIPTION = new RowsetColumn("INSTANCE_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "instance description");

	public static final RowsetColumn INSTANCE_TYPE = new RowsetColumn("INSTANCE_TYPE", XmlaTypes.String, Restriction.No, Optional.Yes, "instance type");

	/**
	 * The port number is typed String, not a numeric type.
	 */
	public static final RowsetColumn INSTANCE_PORT_NUMBER = new RowsetColumn("INSTANCE_PORT_NUMBER", XmlaTypes.String, Restriction.No, Optional.Yes, "instance port number");

	/**
	 * INSTANCE_STATE is a signed Integer, so any state code fits without an unsigned conversion.
	 */
	public static final RowsetColumn INSTANCE_STATE = new RowsetColumn("INSTANCE_STATE", XmlaTypes.Integer, Restriction.No, Optional.Yes, "instance state");

	/** Constructor */
	public Discover_InstancesDefinition() {
		// Null identifier, columns in declaration order.
		super(NAME, null, "Returns the instances of the server.",
				INSTANCE_NAME, INSTANCE_DESCRIPTION, INSTANCE_TYPE, INSTANCE_PORT_NUMBER, INSTANCE_STATE);
	}

}
