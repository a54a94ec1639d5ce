/*
 * Exposes a multi-version pivot over JMX as a dynamic MBean with five read-only attributes: its
 * hierarchies with member counts per level, its aggregated measures, the aggregate provider's
 * plugin key, and the license info and status. The constructor works out once, from the schema's
 * selection mapping, which hierarchies are factless and which base store feeds each one.
 * retrieveHierarchies then adds that to each hierarchy line. Hierarchies and measures are read
 * from the head version each time the attribute is requested, and continuous query engine children
 * get their own MBean type.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.activeviam.lic.impl.Licensing;
import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.monitoring.impl.DynamicContinuousQueryEngineMBean;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * DynamicActivePivot MBean
 * 
 */
public class DynamicActivePivotMBean extends ADynamicMonitoring<IMultiVersionActivePivot> {

	public static final String HIERARCHIES = "Hierarchies";
	public static final String MEASURES = "Measures";
	public static final String AGGREGATOR_STORAGE = "AggregatorStorage";
	public static final String LICENSE_INFO = "License Info";
	public static final String LICENSE_STATUS = "License Status";
	
	/**
	 * Holds one slot per hierarchy except the first, in getHierarchies() order; a slot is true
	 * when that hierarchy is fed by a different selection source than the facts. It is null for
	 * distributed pivots or when there is no selection mapping, and then no factless suffix is
	 * printed.
	 */
	final boolean[] isFactless;
	/**
	 * Holds the base store of each hierarchy's selection source, indexed like isFactless and null
	 * in the same cases.
	 */
	final String[] baseStores;

	public DynamicActivePivotMBean(String name, DynamicActivePivotSchemaMBean schema, IMultiVersionActivePivot activePivot) {
		super(name, schema, activePivot);
		
		if (!activePivot.isDistributed()) {
			
			IPair<String[], boolean[]> pair = getBaseStoresAndIsFactless(activePivot, (IActivePivotSchema) schema.getUnderlying());
			this.baseStores = pair.getLeft();
			this.isFactless = pair.getRight();
		} else {
			this.baseStores = null;
			this.isFactless = null;
		}

		// Attributes
		attributes.put(HIERARCHIES, new MBeanAttributeInfo(HIERARCHIES, "[Ljava.lang.String;", "ActivePivot's Hierarchies with related levels and cardinalities", true, false, false));
		attributes.put(MEASURES, new MBeanAttributeInfo(MEASURES, "[Ljava.lang.String;", "ActivePivot's Measures with related aggregation functions", true, false, false));
		attributes.put(AGGREGATOR_STORAGE, new MBeanAttributeInfo(AGGREGATOR_STORAGE, "java.lang.String;", "ActivePivot's underlying aggregator storage ", true, false, false));
		attributes.put(LICENSE_INFO, new MBeanAttributeInfo(LICENSE_INFO, "java.lang.String;", "ActivePivot's license info ", true, false, false));
		attributes.put(LICENSE_STATUS, new MBeanAttributeInfo(LICENSE_STATUS, "java.lang.String;", "ActivePivot's license status ", true, false, false));
	}

	/**
	 * Returns a pair whose left element is the base stores and whose right element is the factless
	 * flags, or two nulls when there is no mapping or the pivot is distributed.
	 */
	protected static IPair<String[], boolean[]> getBaseStoresAndIsFactless(
			IMultiVersionActivePivot mPivot,
			IActivePivotSchema underlyingSchema) {
		final boolean[] isFactless;
		final String[] baseStores;
		final IActivePivotSchemaSelectionMapping mapping = underlyingSchema
				.getDatastoreSession()
				.getSelectionMapping();
		// We have a selection mapping
		if (null != mapping && !(mPivot instanceof IMultiVersionDistributedActivePivot)) {
			// The arrays are one shorter than the hierarchy count because the first hierarchy is
			// skipped; for example, 4 hierarchies give arrays of length 3.
			final String[] hierarchies = new String[mPivot.getHierarchies().size() -1];
			isFactless = new boolean[hierarchies.length];
			baseStores = new String[hierarchies.length];
			final String pivotName = mPivot.getId();
			// Starting at -1 skips the first hierarchy and writes hierarchy n into slot n-1.
			int index = -1;
			for (final IHierarchy h : mPivot.getHierarchies()) {
				if (index > -1) {
					final int selectionId = mapping.getHierarchySourceIndex(pivotName, h.getOrdinal());
					// A hierarchy whose source index equals the fact source index is fed by the
					// facts, so it is not factless.
					isFactless[index] = !(mapping.getFactSourceIndex() == selectionId);
					// The cast requires the mapped source to be an ISelection.
					baseStores[index] = ((ISelection) mapping.getSource(selectionId)).getBaseStore();
				}
				index++;
			}
		} else {
			isFactless = null;
			baseStores = null;
		}

		return new Pair<>(baseStores, isFactless);
	}
	
	/**
	 * Dispatches on the attribute name; any unknown name returns null rather than throwing.
	 */
	protected synchronized Object doGetAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// IActivePivot attributes
		if (HIERARCHIES.equals(attribute)) {
			return retrieveHierarchies(((IMultiVersionActivePivot) getUnderlying()).getHead());
		} else if (MEASURES.equals(attribute)) {
			return retrieveMeasures(((IMultiVersionActivePivot) getUnderlying()).getHead());
		} else if(AGGREGATOR_STORAGE.equals(attribute)){
			IAggregateProviderDefinition provider = ((IMultiVersionActivePivot) getUnderlying()).getDescription().getAggregateProvider();
			// Returns null when the pivot description declares no aggregate provider.
			return (provider != null) ? provider.getPluginKey() : null;
		} else if (LICENSE_INFO.equals(attribute)) {  
			return Licensing.getLicense().toString(); 
		} else if (LICENSE_STATUS.equals(attribute)) {
			return Licensing.getLicense().getLicenseStatus(); 
		}
		// Else
		return null;
	}

	/**
	 * Produces one line per hierarchy outside dimension 0, for example "3: Time.Date [Year(5),
	 * Month(60)] factless=true (base store=Dates)", where each number in parentheses is the member
	 * count of that level.
	 */
	protected String[] retrieveHierarchies(IActivePivotVersion pivot) {
		// Dim 0 is the measures dimension
		String[] hierarchies = new String[pivot.getHierarchies().size() - 1];

		// hierIndex runs across dimensions 1 onward and indexes both the result and the factless
		// arrays, so this dimension-then-hierarchy order must match the getHierarchies() order
		// used to build them.
		int hierIndex = 0;
		for (int i = 1; i < pivot.getDimensions().size(); i++) {
			IDimension<? extends IHierarchy> dim = pivot.getDimensions().get(i);
			for (int j = 0; j < dim.getHierarchies().size(); j++) {
				IHierarchy hier = dim.getHierarchies().get(j);
				StringBuilder hierarchyText = new StringBuilder();
				hierarchyText.append(hier.getOrdinal()).append(": ");
				hierarchyText.append(dim.getName()).append(".").append(hier.getName());
				hierarchyText.append(" [");

				for (int k = 0; k < hier.getLevels().size(); k++) {
					hierarchyText.append(hier.getLevels().get(k).getName());
					hierarchyText.append("(");
					hierarchyText.append(hier.retrieveMembers(k).size());
					hierarchyText.append(")");
					// The separator goes only between levels, never after the last one.
					if (k != hier.getLevels().size() - 1) {
						hierarchyText.append(", ");
					}
				}

				hierarchyText.append("]");
				// Check if this hierarchy is factless
				if (null != isFactless) {
					final boolean factless = isFactless[hierIndex];
					hierarchyText.append(" factless=").append(factless);
					if (factless) {
						hierarchyText.append(" (base store=").append(baseStores[hierIndex]).append(")");
					}
				}
				hierarchies[hierIndex++] = hierarchyText.toString();
			}

		}

		return hierarchies;
	}

	/**
	 * Lists each aggregated measure as its name followed by its preprocessed aggregation in
	 * brackets, or by a fixed placeholder when it has none.
	 */
	private String[] retrieveMeasures(IActivePivot pivot) {

		List<IAggregatedMeasureDescription> measureDescriptions = pivot.getDescription().getMeasuresDescription().getAggregatedMeasuresDescription();
		String[] measures = new String[measureDescriptions.size()];
		for (int i = 0; i < measureDescriptions.size(); i++) {
			IAggregatedMeasureDescription measureDescription = measureDescriptions.get(i);
			StringBuilder buffer = new StringBuilder();
			if (measureDescription.getPreProcessedAggregation() != null) {
				buffer.append("[");
				buffer.append(measureDescription.getPreProcessedAggregation());
				buffer.append("]");
			} else {
				buffer.append("[no PreProcessedAggregation function]");
			}
			measures[i] = measureDescription.getName() + " " + buffer.toString();
		}

		return measures;
	}

  /**
   * Returns the same fixed message for any action name and parameters; nothing is executed here.
   */
  protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return "operation executed successfully";
  }
	
	@Override
    protected IDynamicMonitoring<?> buildChild(String name, ADynamicMonitoring<?> parent, Object underlying) {
		// Continuous query engines get their own MBean; any other child falls back to the parent's
		// builder.
		if(underlying instanceof IAggregatesContinuousQueryEngine){
			return new DynamicContinuousQueryEngineMBean(name, parent, (IAggregatesContinuousQueryEngine) underlying);
		}
	    return super.buildChild(name, parent, underlying);
    }
	
}
