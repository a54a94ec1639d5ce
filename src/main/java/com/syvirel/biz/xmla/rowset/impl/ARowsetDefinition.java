package com.syvirel.biz.xmla.rowset.impl;

import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Base of the schema rowset definitions: the rowset's name (its key), GUID, description, columns,
 * the columns that hold the catalog and the cube, and the columns rows are sorted on.
 */
public abstract class ARowsetDefinition implements IRowsetDefinition {

	private static final long serialVersionUID = -6183870451389758128L;

	/** Name of the rowset, e.g. MDSCHEMA_CUBES */
	protected final String name;

	/** GUID of the rowset */
	protected final UUID guid;

	/** Description */
	protected final String description;

	/** Columns, in their order in the rowset */
	protected final List<IRowsetColumn> columns;

	/** Column of the catalog name, null when the rowset does not depend on catalogs */
	protected IRowsetColumn catalogNameColumn;

	/** Column of the cube name, null when the rowset does not depend on cubes */
	protected IRowsetColumn cubeNameColumn;

	/** Columns the rows are sorted on */
	protected IRowsetColumn[] sortColumns = new IRowsetColumn[0];

	/**
	 * Constructor
	 * 
	 * @param name the name of the rowset
	 * @param guid the GUID of the rowset, null to derive one from the name
	 * @param description the description
	 * @param columns the columns in their order in the rowset
	 */
	public ARowsetDefinition(String name, String guid, String description, IRowsetColumn... columns) {
		this.name = name;
		// A null GUID gives a name-based (version 3) UUID, so the same rowset name always yields
		// the same GUID across runs.
		this.guid = guid == null ? UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8))
				: UUID.fromString(guid);
		this.description = description;
		// Copied before wrapping, so later changes to the array the caller passed cannot reach the
		// list, and callers of getColumns cannot modify it.
		this.columns = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(columns)));
	}

	@Override
	public Object key() {
		return name;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public UUID getGuid() {
		return guid;
	}

	@Override
	public List<IRowsetColumn> getColumns() {
		return columns;
	}

	/**
	 * @return the ordinal of the column with this name, -1 when there is none
	 */
	@Override
	public int getColumnOrdinal(String columnName) {
		// Linear scan: with two columns of the same name the first wins, and a null name matches
		// none and gives -1.
		for (int i = 0; i < columns.size(); ++i) {
			if (columns.get(i).getName().equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Bit n is set when the column of ordinal n can restrict the rowset.
	 */
	@Override
	public long getRestrictionsMask() {
		long mask = 0L;
		// Only the first 64 columns can set a bit. A restricted column at ordinal 64 or beyond is
		// left out, since 1L << 64 would wrap back to bit 0.
		for (int i = 0; i < columns.size() && i < Long.SIZE; ++i) {
			if (columns.get(i).isRestricted()) {
				mask |= 1L << i;
			}
		}
		return mask;
	}

	@Override
	public IRowsetColumn getCatalogNameColumn() {
		return catalogNameColumn;
	}

	@Override
	public IRowsetColumn getCubeNameColumn() {
		return cubeNameColumn;
	}

	@Override
	public void sort(IRowset rowset) {
		rowset.sort(sortColumns);
	}

	/**
	 * Puts the restrictions in the order of their columns in the rowset.
	 */
	@Override
	public void sortRestrictions(List<IRowsetColumn> restrictions) {
		restrictions.sort(Comparator.comparingInt(c -> {
			int ordinal = getColumnOrdinal(c.getName());
			// Restrictions on columns this rowset lacks go last. List.sort is stable, so they keep
			// their relative order.
			return ordinal < 0 ? Integer.MAX_VALUE : ordinal;
		}));
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public String toString() {
		return name;
	}

}
