package com.syvirel.biz.pivot.source;

import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.impl.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The selections of the datastore a schema reads: the fact selection (all the selected fields,
 * which feeds the measures and the hierarchies on the base store) and one selection for each
 * factless hierarchy, with the filter condition of each cube.
 */
public class ActivePivotSchemaSelectionMapping implements IActivePivotSchemaSelectionMapping, Serializable {
	private static final long serialVersionUID = -3166402219575713006L;

	/** The listener key of the fact selection. */
	public static final IPair<String, Integer> FACT_LISTENER_KEY = new Pair<>("FACT", -1);

	/** The selections and their listeners (cube, hierarchy ordinal). */
	protected final ISourceMapping<ISelection, IPair<String, Integer>> sourceMapping;

	/** The index of the fact selection. */
	protected final int factSourceIndex;

	/** The filter condition of each cube, by cube id. */
	protected final Map<String, ICondition> conditions;

	/**
	 * Builds a mapping.
	 *
	 * @param sourceMapping the selections and their listeners
	 * @param factSourceIndex the index of the fact selection
	 * @param conditions the filter condition of each cube, by cube id
	 */
	public ActivePivotSchemaSelectionMapping(ISourceMapping<ISelection, IPair<String, Integer>> sourceMapping, int factSourceIndex,
			Map<String, ICondition> conditions) {
		this.sourceMapping = sourceMapping;
		this.factSourceIndex = factSourceIndex;
		// The map is kept as given, not copied. The constructor does not check factSourceIndex
		// against getSourceCount; an index out of range fails only when a selection is read.
		this.conditions = conditions;
	}

	@Override
	public int getFactSourceIndex() {
		return factSourceIndex;
	}

	@Override
	public ISelection getFactSource() {
		return sourceMapping.getSource(factSourceIndex);
	}

	@Override
	public int getHierarchySourceIndex(String hierarchy, int level) {
		// The listener of a hierarchy is its cube and its ordinal.
		return sourceMapping.getSourceIndex(new Pair<>(hierarchy, level));
	}

	@Override
	public ICondition getCondition(int sourceIndex) {
		// The int overload reads the condition of a selection from the source mapping; the String
		// overload reads the per-cube map.
		return sourceMapping.getCondition(sourceIndex);
	}

	@Override
	public ICondition getCondition(String column) {
		// A key with no entry in the map gives null.
		return conditions.get(column);
	}

	@Override
	public int getSourceCount() {
		return sourceMapping.getSourceCount();
	}

	@Override
	public ISelection getSource(int sourceIndex) {
		return sourceMapping.getSource(sourceIndex);
	}

	@Override
	public Map<String, IField> getAccessors(int sourceIndex) {
		return sourceMapping.getAccessors(sourceIndex);
	}

	/**
	 * @param sourceIndex the index of a selection
	 * @return its listeners
	 */
	public List<IPair<String, Integer>> getListeners(int sourceIndex) {
		return sourceMapping.getListeners(sourceIndex);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ActivePivotSchemaSelectionMapping [");
		// The fact selection is prefixed with "fact ", for example "fact 0=... for [...]; 1=...
		// for [...]; conditions={...}".
		for (int i = 0; i < getSourceCount(); i++) {
			sb.append(i == factSourceIndex ? "fact " : "").append(i).append('=').append(getSource(i)).append(" for ")
					.append(getListeners(i)).append("; ");
		}
		return sb.append("conditions=").append(conditions).append(']').toString();
	}
}
