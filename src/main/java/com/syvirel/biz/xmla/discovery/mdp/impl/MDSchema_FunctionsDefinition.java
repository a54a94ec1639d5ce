package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_FUNCTIONS schema rowset: returns the functions of the MDX language.
 */
public class MDSchema_FunctionsDefinition extends ARowsetDefinition {

	/**
	 * Java serialization compares this value. Changing it stops previously serialized instances
	 * from loading.
	 */
	private static final long serialVersionUID = 84870870685317894L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_FUNCTIONS";

	/**
	 * This rowset has no catalog or cube column. Restriction.Yes is set only on FUNCTION_NAME,
	 * ORIGIN, INTERFACE_NAME and LIBRARY_NAME.
	 */
	public static final RowsetColumn FUNCTION_NAME = new RowsetColumn("FUNCTION_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "function name");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn PARAMETER_LIST = new RowsetColumn("PARAMETER_LIST", XmlaTypes.String, Restriction.No, Optional.No, "parameter list");

	public static final RowsetColumn RETURN_TYPE = new RowsetColumn("RETURN_TYPE", XmlaTypes.Integer, Restriction.No, Optional.No, "return type");

	public static final RowsetColumn ORIGIN = new RowsetColumn("ORIGIN", XmlaTypes.Integer, Restriction.Yes, Optional.No, "origin");

	public static final RowsetColumn INTERFACE_NAME = new RowsetColumn("INTERFACE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "interface name");

	public static final RowsetColumn LIBRARY_NAME = new RowsetColumn("LIBRARY_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "library name");

	public static final RowsetColumn DLL_NAME = new RowsetColumn("DLL_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "dll name");

	public static final RowsetColumn HELP_FILE = new RowsetColumn("HELP_FILE", XmlaTypes.String, Restriction.No, Optional.Yes, "help file");

	public static final RowsetColumn HELP_CONTEXT = new RowsetColumn("HELP_CONTEXT", XmlaTypes.Integer, Restriction.No, Optional.Yes, "help context");

	public static final RowsetColumn OBJECT = new RowsetColumn("OBJECT", XmlaTypes.String, Restriction.No, Optional.Yes, "object");

	public static final RowsetColumn CAPTION = new RowsetColumn("CAPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "caption");

	/** Constructor */
	public MDSchema_FunctionsDefinition() {
		// Unlike the cube-scoped definitions, this constructor sets none of catalogNameColumn,
		// cubeNameColumn or sortColumns. Those keep whatever ARowsetDefinition leaves in them.
		super(NAME, "A07CCD07-8148-11D0-87BB-00C04FC33942", "Returns the functions of the MDX language.",
				FUNCTION_NAME, DESCRIPTION, PARAMETER_LIST, RETURN_TYPE, ORIGIN, INTERFACE_NAME, LIBRARY_NAME, DLL_NAME, HELP_FILE, HELP_CONTEXT, OBJECT, CAPTION);
	}

}
