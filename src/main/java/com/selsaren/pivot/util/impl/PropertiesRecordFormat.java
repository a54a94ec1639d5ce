/*
 * Record format whose fields come from properties. From a pivot description, each aggregated
 * measure and each axis level yields an IProperty keyed by its name, and the fields are the
 * distinct expressions of those properties. From an array of properties, the expressions become
 * fields in array order. Only the field list, field count, name by index and a null default are
 * answered; every other format method throws UnsupportedOperationException.
 */
package com.selsaren.pivot.util.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PropertiesRecordFormat implements IRecordFormat {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the description constructor; stays null when built from a property array.
	 */
	protected IActivePivotDescription pivotDescription;
	List<String> fieldNames;
	/**
	 * Null when built from a property array, so getPropertiesMap then returns null.
	 */
	Map<String, IProperty> nativePropertiesMap;

	public PropertiesRecordFormat(IActivePivotDescription pivotDescription) {
		this.pivotDescription = pivotDescription;
		// Must run before getFieldNames, which reads the names from this map.
		this.nativePropertiesMap = createNativePropertiesMap();
		this.fieldNames = this.getFieldNames(this.nativePropertiesMap);
	}

	protected List<String> getFieldNames(Map<String, IProperty> nativePropertiesMap) {
		// The set drops duplicate expressions, and the list follows HashSet iteration order, not
		// the name order of the map, so a field's index is not sorted by name.
		final Set<String> fieldNames = new HashSet<>();
		for (final IProperty property : nativePropertiesMap.values()) {
			fieldNames.add(property.getExpression());
		}
		return new ArrayList<>(fieldNames);
	}

	/**
	 * Constructor from properties.
	 * 
	 * @param introspectingProperties properties whose expressions give the field names
	 */
	public PropertiesRecordFormat(IProperty[] introspectingProperties) {
		// Duplicates are kept here: two properties with the same expression give two fields.
		String[] fieldNames = new String[introspectingProperties.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = introspectingProperties[i].getExpression();
		}
		// Arrays.asList gives a fixed-size list backed by the array.
		this.fieldNames = Arrays.asList(fieldNames);
	}


	protected Map<String, IProperty> createNativePropertiesMap() {
		// Will get rid of duplicates, sorted by name
		final Map<String, IProperty> fieldNamesAndNativeProperties = new TreeMap<>();

		// Measures go in first, so a level with the same name as a measure replaces that measure's
		// entry.
		for (final IAggregatedMeasureDescription measure : this.pivotDescription.getMeasuresDescription()
				.getAggregatedMeasuresDescription()) {
			// Registry.create builds the property from the pair of measure name and field name.
			final IProperty nativeProperty = (IProperty) Registry.create(IProperty.class,
					new Object[] { measure.getName(), measure.getFieldName() });
			fieldNamesAndNativeProperties.put(measure.getName(), nativeProperty);
		}

		for (final IAxisDimensionDescription dimension : this.pivotDescription.getAxisDimensions().getValues()) {
			for (final IAxisHierarchyDescription hierarchy : dimension.getHierarchies()) {
				for (final IAxisLevelDescription level : hierarchy.getLevels()) {
					final IProperty nativeProperty = (IProperty) Registry.create(IProperty.class,
							new Object[] { level.getLevelName(), level.getPropertyName() });
					// Keyed by level name, so levels sharing a name across hierarchies keep only
					// the last one met.
					fieldNamesAndNativeProperties.put(level.getLevelName(), nativeProperty);
				}
			}
		}
		// TreeMap keeps entries sorted by name.
		return fieldNamesAndNativeProperties;
	}


	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, IProperty> getPropertiesMap() {
		return nativePropertiesMap;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getFieldNames()
	 */
	@Override
	public List<String> getFieldNames() {
		return fieldNames;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getFieldCount()
	 */
	@Override
	public int getFieldCount() {
		// Distinct expression count for the description path, array length for the array path.
		return fieldNames.size();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getFieldName(int)
	 */
	@Override
	public String getFieldName(int fieldIndex) {
		// List.get throws IndexOutOfBoundsException for an index outside zero to count minus one.
		return fieldNames.get(fieldIndex);
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getDefault(int)
	 */
	@Override
	public Object getDefault(int fieldIndex) {
		// Null for every index, even one out of range.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getContentClass(int)
	 */
	@Override
	public Class<?> getContentClass(int fieldIndex) {
		// Content types are not tracked, so this and the primitive and type queries below throw.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getPrimitiveFieldCount()
	 */
	@Override
	public int getPrimitiveFieldCount() {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getObjectFieldCount()
	 */
	@Override
	public int getObjectFieldCount() {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#isPrimitive(int)
	 */
	@Override
	public boolean isPrimitive(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#writeDefault(com.selsaren.store.record.IWritableRecord, int)
	 */
	@Override
	public void writeDefault(IWritableRecord record, int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#writeDefault(com.selsaren.store.record.IWritableRecordBlock, int, int[], int)
	 */
	@Override
	public int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] rowMask, int selectedRows) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getType(int)
	 */
	@Override
	public int getType(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#newRecord()
	 */
	@Override
	public IWritableRecord newRecord() {
		// This format cannot create records, with or without values.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#newRecord(java.lang.Object[])
	 */
	@Override
	public IRecord newRecord(Object... fieldsValue) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordFormat#getFieldIndex(java.lang.String)
	 */
	@Override
	public int getFieldIndex(String fieldName) {
		// Lookup by name is unsupported; an index can be found by scanning getFieldNames.
		throw new UnsupportedOperationException();
	}
}
