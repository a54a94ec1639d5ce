package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.ADescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisLevelDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XML Adapter for the axis dimensions.
 * Handle default behavior on lack of hierarchies/levels
 */
public class DimensionsAdapter extends ABasicImportsAdapter<DimensionsWrapper, IAxisDimensionDescription> {

	@Override
	public DimensionsWrapper marshal(IDescriptionWithImports<IAxisDimensionDescription> v) throws Exception {
		final DimensionsWrapper wrapper = new DimensionsWrapper();
		// Each value must be an AxisDimensionDescription, or this cast throws ClassCastException.
		final List<AxisDimensionDescription> axisDimensions = new ArrayList<AxisDimensionDescription>(v.getValues().size());
		for(IAxisDimensionDescription dim : v.getValues()) {
			axisDimensions.add((AxisDimensionDescription) dim);
		}
		wrapper.setDimensions(axisDimensions);
		return wrapper;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ADescriptionWithImports<IAxisDimensionDescription> createRoot() {
		// The raw cast bridges AxisDimensionsDescription to the generic root type.
		return (ADescriptionWithImports) new AxisDimensionsDescription();
	}
	
	/**
	 * Init the hierarchies and levels to their default values if needed
	 * (i.e. AUTO implicit hierarchy and Dimension level for simple dimensions).
	 * A dimension cannot define both hierarchies and levels.
	 * 
	 * @param importDesc full description
	 * @param wrapper the wrapper holding the objects to import
	 */
	@Override
	protected void afterImportsResolution(ADescriptionWithImports<IAxisDimensionDescription> importDesc, DimensionsWrapper wrapper) {
		// Values must be added to the root first, because the defaults below work on the root's
		// values.
		super.afterImportsResolution(importDesc, wrapper);
		List<IAxisDimensionDescription> dimensions = importDesc.getValues();
		/*
		 * Create default hierarchy if needed (one hierarchy named after the dimension)
		 * Create default level if needed (one level named after the dimension)
		 */
		for(IAxisDimensionDescription axisDimensionDescription : dimensions) {
			String name = axisDimensionDescription.getName();

			/*
			 * If no hierarchy is specified, add an auto hierarchy
			 */
			if (axisDimensionDescription.getHierarchies().isEmpty() ) {
				final IAxisHierarchyDescription hierDesc = new AxisHierarchyDescription(name);

				// Add a default Dimension level
				if ( axisDimensionDescription.getLevels().isEmpty() ) {
					hierDesc.setLevels(Collections.singletonList(new AxisLevelDescription(name)));
					// A singleton list is immutable, so later code must replace these hierarchies
					// instead of adding to them.
					axisDimensionDescription.setHierarchies(Collections.singletonList(hierDesc));
				} else {
					/*
					 * In case of a string discriminator / split, use the new "levels" at dimension
					 * level as default levels for the hierarchy.
					 */
					hierDesc.setLevels(axisDimensionDescription.getLevels());
					axisDimensionDescription.setHierarchies(Collections.singletonList(hierDesc));
					// Dimension-level levels are moved into the hierarchy and cleared, so the
					// both-defined check passes on a later pass.
					axisDimensionDescription.setLevels(null);
				}

				// An invisible dimension makes its generated hierarchy invisible too, but this is
				// done only for generated hierarchies.
				if(!axisDimensionDescription.isVisible())
					hierDesc.setVisible(false);
			}
			/*
			 * Else check if level at dimension level are not used simultaneously. If not, add a default
			 * level to each hierarchy set.
			 */
			else {
				// Levels may be null here, as set on the branch above, which is why it is
				// null-checked.
				if ( axisDimensionDescription.getLevels() != null && !axisDimensionDescription.getLevels().isEmpty() ) {
					throw new IllegalStateException("Dimension description for '" + name
							+ "' cannot define both levels and hierarchies.");
				}

				/*
				 * If there is only one hierarchy defined to this dimension, and its level set is empty, add
				 * one default level
				 */
				if(axisDimensionDescription.getHierarchies().size() == 1) {
					// Even if there is only a default auto hierarchy, add the default level
					for ( IAxisHierarchyDescription hier : axisDimensionDescription.getHierarchies() ) {
						if ( hier.getLevels().isEmpty() ) {
							// The default level takes the hierarchy name, not the dimension name.
							hier.setLevels(Collections.singletonList(new AxisLevelDescription(hier.getName())));
						}
					}
				}
			}

			/*
			 * no hierarchy specified 
			 */
			if(axisDimensionDescription.getHierarchies().size() == 0) {
				final IAxisHierarchyDescription hierDesc = new AxisHierarchyDescription(name);
				hierDesc.setLevels(Collections.singletonList(new AxisLevelDescription(name)));
				axisDimensionDescription.setHierarchies(Collections.singletonList(hierDesc));
			}
			/*
			 * an hierarchy but no level, we have to add a level just like the 0 hierarchy case (using the hierarchy name)
			 */
			else if(axisDimensionDescription.getHierarchies().size() == 1 && axisDimensionDescription.getHierarchies().get(0).getLevels().size() == 0) {    
				final IAxisHierarchyDescription uniqueHier = axisDimensionDescription.getHierarchies().get(0);    
				uniqueHier.setLevels(Collections.singletonList(new AxisLevelDescription(uniqueHier.getName())));
			}
		}
	}

}
