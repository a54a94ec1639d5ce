/*
 * Presents drillthrough headers and rows as an XMLA rowset. The nested definition turns each
 * header into a String-typed column named by passing the header name through
 * XmlaUtil.encodeElementName. Callers get column metadata from getDefinition and cell values from
 * read, which converts each value to a string. Sorting is a no-op, and the definition reports no
 * restrictions, GUID, catalog or cube column.
 */
package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.impl.XmlaUtil;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.fwk.types.IPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * {@link IRowset} implementation for an XMLA drillthrough result.
 *
 */
public class XmlaDrillthroughRowset implements IRowset {

	/** Drillthrough headers */
	protected final List<IDrillthroughHeader> headers;

	/** Drillthrough rows */
	protected final List<IDrillthroughRow> rows;

	/** Rowset definition */
	protected final IRowsetDefinition def;

	/**
	 * Drill result rowset
	 * @param headers
	 * @param rows
	 */
	public XmlaDrillthroughRowset(
			List<IDrillthroughHeader> headers,
			List<IDrillthroughRow> rows) {
		this.headers = headers;
		// The lists are stored as given. headers must be non-null because the definition iterates
		// it, while rows may be null for counting.
		this.rows = rows;
		this.def = new XmlaDrillthroughRowsetDefinition(headers);
	}

	/** {@inheritDoc} */
	public int getRowCount() {
		// A null rows list reports zero rows.
		return rows == null ? 0 : rows.size();
	}

	/** {@inheritDoc} */
	public int getColumnCount() {
		return headers.size();
	}

	/** {@inheritDoc} */
	public IDrillthroughHeader getHeader(int column) {
		return headers.get(column);
	}

	/** {@inheritDoc} */
	public IRowsetDefinition getDefinition() {
		return def;
	}

	/** {@inheritDoc} */
	public void sort(IRowsetColumn... cols) {
		// Nothing to sort
	}

	/** {@inheritDoc} */
	public Object read(int row, int column) {
		// Content is indexed by column position, which matches header order because the columns
		// are built in that order. A null cell becomes "" and other values use toString, so 42
		// reads as "42".
		Object v = rows.get(row).getContent()[column];
		return v == null ? "" : v.toString();
	}

	/** Implementation of {@link IRowsetDefinition} for a drillthrough result */
	protected static class XmlaDrillthroughRowsetDefinition implements IRowsetDefinition {

		/** serialVersionUID */
		private static final long serialVersionUID = 1840903196216887224L;

		/** Result headers */
		protected final List<IDrillthroughHeader> drillthroughHeaders;

		/** Columns */
		protected final List<IRowsetColumn> columns;

		/**
		 * Constructor
		 * @param drillthroughHeaders
		 */
		public XmlaDrillthroughRowsetDefinition(List<IDrillthroughHeader> drillthroughHeaders) {
			super();
			this.drillthroughHeaders = drillthroughHeaders;

			this.columns = new ArrayList<>();
			for (int i = 0; i < drillthroughHeaders.size(); i++) {
				// The header name is encoded to fit an XML element name, and the same string
				// serves as both the column name and the final constructor argument.
				String columnName = XmlaUtil.encodeElementName(drillthroughHeaders.get(i).getName());
				columns.add(new RowsetColumn(columnName, XmlaTypes.String, RowsetColumn.Restriction.No,
						RowsetColumn.Optional.No, columnName));
			}

		}

		/** {@inheritDoc} */
		@Override
		public UUID getGuid() {
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public List<IRowsetColumn> getColumns() {
			// Callers get a read-only view, so the column list can change only through this
			// constructor.
			return Collections.unmodifiableList(columns);
		}

		/** {@inheritDoc} */
		public int getColumnOrdinal(String name) {
			// This is a linear search on encoded names, so callers must pass the encoded form. The
			// first match wins, and -1 means no column has that name.
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).getName().equals(name)) {
					return i;
				}
			}
			return -1;
		}

		/** {@inheritDoc} */
		@Override
		public long getRestrictionsMask() {
			// A zero mask declares that no column accepts restrictions.
			return 0;
		}

		/** {@inheritDoc} */
		@Override
		public IRowsetColumn getCatalogNameColumn() {
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public IRowsetColumn getCubeNameColumn() {
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public void sortRestrictions(List<IRowsetColumn> restrictedColumns) {
			// Nothing to sort
		}

		/** {@inheritDoc} */
		@Override
		public void sort(IRowset rowset) {
			// Nothing to sort
		}

		/** {@inheritDoc} */
		@Override
		public String description() {
			return "Drillthrough";
		}

		/** {@inheritDoc} */
		@Override
		public Object key() {
			// The key and the description are the same constant, so every drillthrough definition
			// shares one key.
			return "Drillthrough";
		}

		/** {@inheritDoc} */
		public IPlugin getPlugin() {
			return null;
		}

		/** {@inheritDoc} */
		public void setPlugin(IPlugin p) {
			// nothing to set
		}

		/** {@inheritDoc} */
		@Override
		public boolean isVisible() {
			return true;
		}
	}
}
