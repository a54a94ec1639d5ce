package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IDropStatement;

/**
 * DROP MEMBER|SET|KPI [cube].name.
 */
public class DropStatement implements IDropStatement {

	protected final String dropType;

	protected final String cubeName;

	protected final String elementName;

	/**
	 * @param dropType member, set or kpi
	 * @param cubeName name of the cube
	 * @param elementName unique name of the element, without the cube
	 */
	public DropStatement(String dropType, String cubeName, String elementName) {
		this.dropType = dropType;
		this.cubeName = cubeName;
		this.elementName = elementName;
	}

	@Override
	public StatementType getType() {
		return StatementType.DROP;
	}

	@Override
	public String getDropType() {
		return dropType;
	}

	@Override
	public String getCubeName() {
		return cubeName;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String toString() {
		// The drop type is kept lower case and printed upper case. The cube is bracketed, but the
		// element name is printed as given, with no brackets added.
		return "DROP " + dropType.toUpperCase() + " " + CompoundIdentifier.quote(cubeName) + "." + elementName;
	}

}
