package com.syvirel.biz.xmla.servlet.impl;

import com.syvirel.biz.xmla.IXmlaType;
import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;

/**
 * The columns of a tabular result (an MDX result flattened into rows).
 */
public class TabularRowSetDefinition {

	/**
	 * A column of a tabular result: named after the members of its tuple, of any type, never a
	 * restriction.
	 */
	public static class TabularRowSetColumn implements IRowsetColumn {

		/** Name of the column */
		protected final String name;

		/**
		 * Constructor
		 * 
		 * @param name the name of the column
		 */
		public TabularRowSetColumn(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IXmlaType getType() {
			// Unknown, because a column of a tabular result can hold values of any type.
			return XmlaTypes.Unknown;
		}

		@Override
		public boolean getNullable() {
			return true;
		}

		@Override
		public String getDescription() {
			// The name doubles as the description.
			return name;
		}

		@Override
		public boolean isRestricted() {
			// Never restricted, so such a column never sets a bit in a restrictions mask.
			return false;
		}

		@Override
		public boolean isInSchema() {
			return true;
		}

		@Override
		public Object defaultValue() {
			return null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

}
