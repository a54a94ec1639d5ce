package com.syvirel.biz.xmla.discovery.dmp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DMSCHEMA_MINING_MODELS schema rowset: returns the data mining models.
 */
public class DMSchema_Mining_ModelsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 183530475244682280L;

	/** Name of the rowset */
	public static final String NAME = "DMSCHEMA_MINING_MODELS";

	public static final RowsetColumn MODEL_CATALOG = new RowsetColumn("MODEL_CATALOG", XmlaTypes.String, Restriction.Yes, Optional.Yes, "model catalog");

	public static final RowsetColumn MODEL_SCHEMA = new RowsetColumn("MODEL_SCHEMA", XmlaTypes.String, Restriction.Yes, Optional.Yes, "model schema");

	/**
	 * MODEL_NAME, MODEL_TYPE and SERVICE_NAME are the only columns built with Optional.No.
	 */
	public static final RowsetColumn MODEL_NAME = new RowsetColumn("MODEL_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "model name");

	public static final RowsetColumn MODEL_TYPE = new RowsetColumn("MODEL_TYPE", XmlaTypes.String, Restriction.Yes, Optional.No, "model type");

	/**
	 * MODEL_GUID, DESCRIPTION, CREATED_ON and LAST_UPDATED are built with Restriction.No; all
	 * other columns use Restriction.Yes.
	 */
	public static final RowsetColumn MODEL_GUID = new RowsetColumn("MODEL_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "model guid");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn SERVICE_NAME = new RowsetColumn("SERVICE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "service name");

	public static final RowsetColumn CREATED_ON = new RowsetColumn("CREATED_ON", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "created on");

	public static final RowsetColumn LAST_UPDATED = new RowsetColumn("LAST_UPDATED", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "last updated");

	/** Constructor */
	public DMSchema_Mining_ModelsDefinition() {
		// All nine column constants are passed here, in declaration order.
		super(NAME, null, "Returns the data mining models.",
				MODEL_CATALOG, MODEL_SCHEMA, MODEL_NAME, MODEL_TYPE, MODEL_GUID, DESCRIPTION, SERVICE_NAME, CREATED_ON, LAST_UPDATED);
	}

}
