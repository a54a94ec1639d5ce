package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_MEMBERS schema rowset: returns the members of the hierarchies.
 */
public class MDSchema_MembersDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; keep it unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 843375534317512489L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_MEMBERS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension unique name");

	public static final RowsetColumn HIERARCHY_UNIQUE_NAME = new RowsetColumn("HIERARCHY_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "hierarchy unique name");

	public static final RowsetColumn LEVEL_UNIQUE_NAME = new RowsetColumn("LEVEL_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "level unique name");

	/**
	 * LEVEL_NUMBER is an UnsignedInteger restriction, so negative level numbers fall outside its
	 * declared type.
	 */
	public static final RowsetColumn LEVEL_NUMBER = new RowsetColumn("LEVEL_NUMBER", XmlaTypes.UnsignedInteger, Restriction.Yes, Optional.No, "level number");

	/**
	 * MEMBER_ORDINAL has the same type as LEVEL_NUMBER but is not a restriction column.
	 */
	public static final RowsetColumn MEMBER_ORDINAL = new RowsetColumn("MEMBER_ORDINAL", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "member ordinal");

	public static final RowsetColumn MEMBER_NAME = new RowsetColumn("MEMBER_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "member name");

	public static final RowsetColumn MEMBER_UNIQUE_NAME = new RowsetColumn("MEMBER_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "member unique name");

	public static final RowsetColumn MEMBER_TYPE = new RowsetColumn("MEMBER_TYPE", XmlaTypes.Integer, Restriction.Yes, Optional.No, "member type");

	public static final RowsetColumn MEMBER_GUID = new RowsetColumn("MEMBER_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "member guid");

	/**
	 * MEMBER_CAPTION is flagged Restriction.Yes here, unlike MEASURE_CAPTION in the measures
	 * rowset.
	 */
	public static final RowsetColumn MEMBER_CAPTION = new RowsetColumn("MEMBER_CAPTION", XmlaTypes.String, Restriction.Yes, Optional.No, "member caption");

	public static final RowsetColumn CHILDREN_CARDINALITY = new RowsetColumn("CHILDREN_CARDINALITY", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "children cardinality");

	/**
	 * PARENT_LEVEL and PARENT_COUNT are Optional.No, while PARENT_UNIQUE_NAME between them is
	 * Optional.Yes.
	 */
	public static final RowsetColumn PARENT_LEVEL = new RowsetColumn("PARENT_LEVEL", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "parent level");

	public static final RowsetColumn PARENT_UNIQUE_NAME = new RowsetColumn("PARENT_UNIQUE_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "parent unique name");

	public static final RowsetColumn PARENT_COUNT = new RowsetColumn("PARENT_COUNT", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "parent count");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn EXPRESSION = new RowsetColumn("EXPRESSION", XmlaTypes.String, Restriction.No, Optional.Yes, "expression");

	public static final RowsetColumn MEMBER_KEY = new RowsetColumn("MEMBER_KEY", XmlaTypes.String, Restriction.No, Optional.Yes, "member key");

	public static final RowsetColumn IS_PLACEHOLDERMEMBER = new RowsetColumn("IS_PLACEHOLDERMEMBER", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is placeholdermember");

	public static final RowsetColumn IS_DATAMEMBER = new RowsetColumn("IS_DATAMEMBER", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is datamember");

	public static final RowsetColumn SCOPE = new RowsetColumn("SCOPE", XmlaTypes.Integer, Restriction.No, Optional.Yes, "scope");

	/**
	 * TREE_OP carries Restriction.Yes but is Optional.Yes, unlike the required name columns
	 * declared before it.
	 */
	public static final RowsetColumn TREE_OP = new RowsetColumn("TREE_OP", XmlaTypes.Integer, Restriction.Yes, Optional.Yes, "tree op");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	/** Constructor */
	public MDSchema_MembersDefinition() {
		// The 25 columns are listed in declaration order. The name matches the MDSCHEMA_MEMBERS
		// key that the plug-in maps to MDSchema_MembersHandler.
		super(NAME, "C8B522DE-5CF3-11CE-ADE5-00AA0044773D", "Returns the members of the hierarchies.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME, LEVEL_UNIQUE_NAME, LEVEL_NUMBER, MEMBER_ORDINAL, MEMBER_NAME, MEMBER_UNIQUE_NAME, MEMBER_TYPE, MEMBER_GUID, MEMBER_CAPTION, CHILDREN_CARDINALITY, PARENT_LEVEL, PARENT_UNIQUE_NAME, PARENT_COUNT, DESCRIPTION, EXPRESSION, MEMBER_KEY, IS_PLACEHOLDERMEMBER, IS_DATAMEMBER, SCOPE, TREE_OP, CUBE_SOURCE);
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		// Sorting names CATALOG_NAME only, the same as the other MDSCHEMA definitions.
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
