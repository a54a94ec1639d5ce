package com.syvirel.biz.pivot.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.IFieldInformation;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.query.ILocationInterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Default {@link ILocationInterpreter} implementation.
 * @see ILocationInterpreter
 */
public class DefaultLocationInterpreter implements ILocationInterpreter {
	
	/** Field informations */
	protected final IFieldInformation fieldInformations;

	/** Datastore properties */
	protected final Properties properties;
	
	/**
	 * Constructor. 
	 * 
	 * @param pivotVersion The {@link IActivePivotVersion}
	 * @param fieldInformations The fields informations
	 * @param properties The datastore properties
	 */
	public DefaultLocationInterpreter(IActivePivotVersion pivotVersion, IFieldInformation fieldInformations, Properties properties) {
		this.fieldInformations = fieldInformations;
		this.properties = properties;
	}
	
	/**
	 * Builds one condition per location by ANDing its level conditions, then ORs across locations.
	 * Returns null when no location yields a condition, including for an empty collection.
	 */
	@Override
	public ICondition buildCondition(IActivePivot pivot, Collection<ILocation> locations, Collection<String> measures) {
		List<ICondition> allLocationConditions = new ArrayList<>();
		
		for(final ILocation location : locations) {
			List<ICondition> ops = this.locationConditions(pivot.getHierarchies(), location);

			if(ops != null && !ops.isEmpty()) {
				// A single operand is used directly rather than wrapped in a one-element And.
				if(ops.size() == 1) {
					allLocationConditions.add(ops.get(0));
				} else {
					allLocationConditions.add(BaseConditions.And(ops));
				}
			}
		}
		
		// Null rather than True is returned, so callers must handle a null condition.
		if (allLocationConditions.isEmpty()) {
			return null;
		}
		
		if (allLocationConditions.size() == 1) {
			return allLocationConditions.get(0);
		}

		return BaseConditions.Or(allLocationConditions);
	}
	
	/**
	 * Default implementation to build a {@link List} of {@link ICondition} for each location.
	 *  
	 * @param hierarchies The list of {@link IHierarchy hierarchies}
	 * @param location The {@link ILocation location} to build conditions for
	 * 
	 * @return The {@link List} of {@link ICondition operands} for the location.
	 */
	protected List<ICondition> locationConditions(List<? extends IHierarchy> hierarchies, ILocation location) {
		List<ICondition> operands = new ArrayList<ICondition>();
		
		// Hierarchy d of the location maps to hierarchies.get(d + 1), so list entry 0 is never
		// read. For example, d = 0 reads the second hierarchy. Operands come out deepest hierarchy
		// and level first.
		for (int d = location.getHierarchyCount() - 1; d >= 0; --d) {
			List<? extends ILevel> levels = hierarchies.get(d + 1).getLevels();
			// For a level depth of 2, levels 1 then 0 are visited.
			for (int l = location.getLevelDepth(d) - 1; l >= 0; --l) {
				ILevel level = levels.get(l);
				// Levels whose classification cannot be in the provider add no operand.
				if(level.getLevelInfo().getClassificationType().canBeInProvider()) {
					Object value = location.getCoordinate(d, l);
					String fieldName = level.getProperty().getName();
					
					// If the property name has no entry in the field map, field is null and the
					// data type call below throws a NullPointerException.
					IField field = fieldInformations.getFieldMap().get(fieldName);

					String fieldExpression = fieldInformations.getFieldExpressions().get(fieldName);
					
					ICondition cond;
					
					if(Types.isDictionary(field.getDataType())) {
						if (value == null) {
							// Level without a value: no restriction on this field
							cond = BaseConditions.True();
						} else if (value instanceof Collection) {
							// A collection coordinate, meaning several members, becomes an In
							// condition on the field expression.
							cond = BaseConditions.In(fieldExpression, (Collection<?>) value);
						} else {
							cond = BaseConditions.Equal(fieldExpression, value);
						}
					} else {
						// One non-dictionary field aborts the condition for every location.
						throw new UnsupportedOperationException("All fields must be dictionarized: " + field);
					}
					operands.add(cond);
				}
			}
		}
		
		return operands;
	}
}
