/*
 * Translates drillthrough properties to and from a flat map of string properties grouped under the
 * "drillthrough" key. encode writes each non-null property into the caller's map through a
 * StringMapRepositoryAdapter built on the translator key. decode reads the same names back into a
 * new DrillthroughProperties. Calculated columns and column sets are carried only as plugin keys
 * and are rebuilt as description objects on decode. getAvailableProperties builds, once per
 * instance, the map of property names to their accepted values or formats.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumnSet;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties.DrillthroughBehavior;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnSetDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * {@link IContextValue} translator class for {@link DrillthroughProperties}.
 *
 */
@SuppressWarnings("deprecation")
public class DrillthroughPropertiesTranslator extends MultipleContextValueTranslator<IDrillthroughProperties>{

	/** Serial Version UID */
	private static final long serialVersionUID = -4759043944147749229L;

	/**
	 * Shared instance; the constructor stays public, so other instances can still be created.
	 */
	public final static DrillthroughPropertiesTranslator INSTANCE = new DrillthroughPropertiesTranslator();

	/** Drillthrough first-level property. */
	public static final String KEY = "drillthrough";
	/** Drillthrough second-level hiddencolumns property. */
	public static final String HIDDEN_COLUMNS = "hiddencolumns";
	/** Drillthrough second-level calculatedcolumns property. */
	public static final String CALCULATED_COLUMNS = "calculatedcolumns";
	/** Drillthrough second-level calculatedcolumnsets property. */
	public static final String CALCULATED_COLUMN_SET = "calculatedcolumnsets";
	/** Drillthrough second-level maxrows property. */
	public static final String MAX_ROWS = "maxrows";
	/** Drillthrough second-level behavior property. */
	public static final String BEHAVIOR = "behavior";
	/** Drillthrough second-level unknowncolumnbehavior property. */
	public static final String UNKNOWN_COLUMN_BEHAVIOR = "unknowncolumnbehavior";
	/** Drillthrough second-level ignorequeriedmeasure property. */
	public static final String IGNORE_QUERIED_MEASURE = "ignorequeriedmeasure";

	/** Available second-level properties : filled by {@link #getAvailableProperties()} method */
	protected volatile Map<String,String> availableProperties;
	
	public DrillthroughPropertiesTranslator() {
		// The superclass keeps KEY as the key field that both encode and decode hand to their
		// adapters.
		super(KEY);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.impl.MultipleContextValueTranslator#getContextInterface()
	 */
	@Override
	public Class<IDrillthroughProperties> getContextInterface() {
		return IDrillthroughProperties.class;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.impl.MultipleContextValueTranslator#encode(com.syvirel.biz.pivot.context.IContextValue, java.util.Map)
	 */
	@Override
	public void encode(IDrillthroughProperties value, Map<String, String> repository) {

		// The adapter writes straight into the caller's repository, so entries are added to that
		// map rather than to a copy.
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		List<String> hiddenColumns = value.getHiddenColumns();
		// A null property is skipped and leaves no entry, which decode then reads back as unset.
		// An empty list is still written, so it comes back as an empty list rather than as unset.
		if(hiddenColumns!=null) {
			codec.putInRepository(HIDDEN_COLUMNS, codec.flattenList(hiddenColumns));
		}
		List<ICalculatedDrillthroughColumnDescription> calculatedColumns = value.getCalculatedColumns();
		if(calculatedColumns!=null) {
			// Only each description's plugin key is kept, so anything else a description holds is
			// not encoded.
			List<String> calculatedColumnsPluginKeys = new LinkedList<String>();
			for(ICalculatedDrillthroughColumnDescription pd : calculatedColumns) {
				calculatedColumnsPluginKeys.add(pd.getPluginKey());
			}
			codec.putInRepository(CALCULATED_COLUMNS, codec.flattenList(calculatedColumnsPluginKeys));
		}

		List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets = value.getCalculatedColumnSets();
		if(calculatedColumnSets!=null) {
			List<String> calculatedColumnSetPluginKeys = new LinkedList<String>();
			for(ICalculatedDrillthroughColumnSetDescription pd : calculatedColumnSets) {
				calculatedColumnSetPluginKeys.add(pd.getPluginKey());
			}
			codec.putInRepository(CALCULATED_COLUMN_SET, codec.flattenList(calculatedColumnSetPluginKeys));
		}

		Integer maxRows = value.getMaxRows();
		if(maxRows!=null) {
			codec.putInRepository(MAX_ROWS, maxRows);
		}

		DrillthroughBehavior behavior = value.getBehavior();
		if(behavior!=null) {
			// The enum constant's name() is stored so that DrillthroughBehavior.valueOf in decode
			// can reverse it exactly.
			codec.putInRepository(BEHAVIOR, behavior.name());
		}
		
		DrillthroughBehavior unknownColumnBehavior = value.getUnknownColumnBehavior();
		if(unknownColumnBehavior!=null) {
			codec.putInRepository(UNKNOWN_COLUMN_BEHAVIOR, unknownColumnBehavior.name());
		}
		
		Boolean ignoreQueriedMeasure = value.getIgnoreQueriedMeasure();
		if(ignoreQueriedMeasure!=null) {
			codec.putInRepository(IGNORE_QUERIED_MEASURE, ignoreQueriedMeasure);
		}

	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.impl.MultipleContextValueTranslator#decode(java.util.Map)
	 */
	@Override
	public IDrillthroughProperties decode(Map<String, String> repository) {

		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		// When the adapter reports nothing to decode, the result is null rather than an empty
		// DrillthroughProperties, so callers can tell the two apart.
		if(!codec.needToDecode()) {
			return null;
		}

		DrillthroughProperties dp = new DrillthroughProperties();
		
		String hiddenColumnsFlat = codec.getString(HIDDEN_COLUMNS);
		if(hiddenColumnsFlat!=null) {
			// An empty string is mapped directly to an empty list instead of being expanded, so an
			// encoded empty list round-trips as empty.
			if(hiddenColumnsFlat.isEmpty()) {
				dp.setHiddenColumns(Collections.<String>emptyList());
			} else {
				dp.setHiddenColumns(codec.expandList(hiddenColumnsFlat));
			}
		}

		String calculatedColumnsFlat = codec.getString(CALCULATED_COLUMNS);
		if(calculatedColumnsFlat!=null) {
			List<ICalculatedDrillthroughColumnDescription> calculatedColumns = new LinkedList<ICalculatedDrillthroughColumnDescription>();
			// An empty value produces an empty list, while a missing value leaves calculated
			// columns unset.
			if(!calculatedColumnsFlat.isEmpty()) {
				for(String s : codec.expandList(calculatedColumnsFlat)) {
					calculatedColumns.add(new CalculatedDrillthroughColumnDescription(s));
				}
			}
			// The list is set even when empty, which keeps "no calculated columns" distinct from
			// unset.
			dp.setCalculatedColumns(calculatedColumns);
		}

		String calculatedColumnSetsFlat = codec.getString(CALCULATED_COLUMN_SET);
		if(calculatedColumnSetsFlat!=null) {
			List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets = new LinkedList<ICalculatedDrillthroughColumnSetDescription>();
			if(!calculatedColumnSetsFlat.isEmpty()) {
				for(String s : codec.expandList(calculatedColumnSetsFlat)) {
					calculatedColumnSets.add(new CalculatedDrillthroughColumnSetDescription(s));
				}
			}
			dp.setCalculatedColumnSets(calculatedColumnSets);
		}

		// The adapter parses the integer text here, so encode's putInRepository(MAX_ROWS, maxRows)
		// and this read must agree on the format.
		Integer maxRows = codec.getInteger(MAX_ROWS);
		if(maxRows!=null) {
			dp.setMaxRows(maxRows);
		}

		String behavior = codec.getString(BEHAVIOR);
		if(behavior!=null) {
			// Enum valueOf is case-sensitive and throws IllegalArgumentException for a name that
			// is not a DrillthroughBehavior constant, so a bad value fails the whole decode.
			dp.setBehavior(DrillthroughBehavior.valueOf(behavior));
		}

		String unknownColumnBehavior = codec.getString(UNKNOWN_COLUMN_BEHAVIOR);
		if(unknownColumnBehavior!=null) {
			dp.setUnknownColumnBehavior(DrillthroughBehavior.valueOf(unknownColumnBehavior));
		}
		
		Boolean ignoreQueriedMeasure = codec.getBoolean(IGNORE_QUERIED_MEASURE);
		if(ignoreQueriedMeasure!=null) {
			dp.setIgnoreQueriedMeasure(ignoreQueriedMeasure);
		}

		return dp;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValueTranslator#getAvailableProperties()
	 */
	public Map<String,String> getAvailableProperties() {
		
		// Initialize the properties map
		if(null==availableProperties){
			// Double-checked locking: the volatile field lets unsynchronized readers see a fully
			// built map, and the second null check inside the lock keeps concurrent first callers
			// from computing it twice.
			synchronized(this){
				if(null==availableProperties){
					availableProperties = computeAvailableProperties();
				}
			}
		}

		// The same map instance is returned on every later call, so anything a caller changes in
		// it stays visible to other callers.
		return availableProperties;
	}
	
	/**
	 * Compute the complete map of available properties (key/possible value) and their format.
	 * @return the {@link Map} of all available properties.
	 */
	protected Map<String,String> computeAvailableProperties() {
		// Keys are the full dotted names, for example "drillthrough.maxrows", unlike the short
		// names encode and decode use through the adapter.
		Map<String,String> properties = new HashMap<String,String>();
		final String prefix = KEY + ".";

		properties.put(prefix + HIDDEN_COLUMNS, "ALL"); // Specific constant "ALL", means all columns
		// The accepted values for calculated columns and column sets are derived from the
		// registered plugin keys of the matching plugin interfaces.
		properties.put(prefix + CALCULATED_COLUMNS, ContextValueTranslatorUtil.computeExtendedPluginValueKeys(ICalculatedDrillthroughColumn.class));
		properties.put(prefix + CALCULATED_COLUMN_SET, ContextValueTranslatorUtil.computeExtendedPluginValueKeys(ICalculatedDrillthroughColumnSet.class));
		properties.put(prefix + MAX_ROWS, "INTEGER");
		// Both behavior properties accept the same DrillthroughBehavior constant names.
		properties.put(prefix + BEHAVIOR, ContextValueTranslatorUtil.computeEnumKeys(DrillthroughBehavior.class));
		properties.put(prefix + UNKNOWN_COLUMN_BEHAVIOR, ContextValueTranslatorUtil.computeEnumKeys(DrillthroughBehavior.class));
		properties.put(prefix + IGNORE_QUERIED_MEASURE, "BOOL");

		return properties;
	}

}
