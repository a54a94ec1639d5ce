/*
 * Converts an IPartialProviderDefinition to and from an XML DTO. The DTO takes the plugin key and
 * properties from PluginDefinition and adds a swap attribute, a hierarchies element and a measures
 * element. marshal flattens the scope map, dimension to hierarchy to level, into one hierarchy
 * entry per hierarchy, and lists the measure names. unmarshal rebuilds the scope map through
 * HierarchiesUtil.addToMap and collects the measure names into a set. A part that is absent on
 * either side is left unset rather than filled with empty values.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter for  <code>partialProviderDefinition</code> mapping
 */
public class PartialProviderDefinitionAdapter extends XmlAdapter<PartialProviderDefinitionAdapter.PartialProviderDefinitionDTO, IPartialProviderDefinition> {

	/**
	 * DTO
	 */
	@XmlType(name = "partialProviderDefinition")
	public static class PartialProviderDefinitionDTO extends PluginDefinition {
		// ID
		private static final long serialVersionUID = 8249032959163818612L;

		/**
		 * Swap (transpose) flag.
		 */
		@XmlAttribute(required=false)
		public Boolean swap;

		/**
		 * Scope definition: the listed hierarchies.
		 */
		@XmlElement(name="hierarchies")
		public HierarchyWrapper hierarchyWrapper;

		/**
		 * Measures set.
		 */
		@XmlElement(name="measures")
		public MeasureWrapper measureWrapper;

	}

	/**
	 * Hierarchy definition DTO
	 */
	@XmlType(name = "hierarchy")
	public static class Hierarchy {
		/** The hierarchy name */
		@XmlAttribute(required=true)
		public String name;

		/** An optional dimension name. */
		@XmlAttribute(required=false)
		public String dimension;

		/** An optional level name. */
		@XmlAttribute(required=false)
		public String level;
	}

	/**
	 * Measure definition DTO
	 */
	@XmlType(name = "measure")
	public static class Measure {

		/** The measure name */
		@XmlAttribute(required=true)
		public String name;

	}

	/**
	 * Carries the include flag and the hierarchy entries of the hierarchies element.
	 */
	public static class HierarchyWrapper {
		/** whether the listed hierarchies are to be included or to be excluded */
		@XmlAttribute(required=false)
		public Boolean include;

		@XmlElements({
			@XmlElement(name="hierarchy",type=Hierarchy.class)
		})
		public List<Hierarchy> items = new ArrayList<>();

		/**
		 * Used by marshal to build the list one entry at a time.
		 */
		public void add(Hierarchy hierarchy){
			this.items.add(hierarchy);
		}
	}

	/**
	 * Same shape as HierarchyWrapper, but for measure entries.
	 */
	public static class MeasureWrapper {
		/** whether the listed measures are to be included or to be excluded */
		@XmlAttribute(required=false)
		public Boolean include;

		@XmlElements({
			@XmlElement(name="measure",type=Measure.class)
		})
		public List<Measure> items = new ArrayList<>();

		public void add(Measure measure){
			this.items.add(measure);
		}

	}

	@Override
	public PartialProviderDefinitionDTO marshal(IPartialProviderDefinition definition) throws Exception {
		PartialProviderDefinitionDTO dto = new PartialProviderDefinitionDTO();
		// Copied even when null, so a null swap simply leaves the attribute out.
		dto.swap = definition.getSwap();

		// A hierarchies element is written only for a non-null scope; an empty scope still gives
		// an element with no entries.
		if(null != definition.getScope()){
			dto.hierarchyWrapper = new HierarchyWrapper();
			dto.hierarchyWrapper.include = definition.getIncludeHierarchies();
			// Example: scope {D1: {H1: L1, H2: null}} gives two entries, both with dimension D1,
			// with levels L1 and no level.
			for (Map.Entry<String, Map<String, String>> scopeElt : definition.getScope().entrySet()) {
				String dim = scopeElt.getKey();

				for (Map.Entry<String, String> hierarchy : scopeElt.getValue().entrySet()) {
					Hierarchy incl = new Hierarchy();
					incl.name = hierarchy.getKey();
					// A scope element without dimension is written with the no-dimension marker.
					incl.dimension = dim == null ? "NO_DIMENSION_DEFINED" : dim;
					incl.level =  hierarchy.getValue();

					dto.hierarchyWrapper.add(incl);

				}

			}

		}

		// A measures element is written only for a non-null collection, with names in its
		// iteration order.
		if(null != definition.getMeasures()){
			dto.measureWrapper = new MeasureWrapper();
			dto.measureWrapper.include = definition.getIncludeMeasures();
			for(String name : definition.getMeasures()){
				Measure measure = new Measure();
				measure.name = name;
				dto.measureWrapper.add(measure);
			}

		}

		// Plugin key and properties travel through the PluginDefinition base of the DTO.
		dto.setPluginKey(definition.getPluginKey());
		dto.setProperties(definition.getProperties());

		return dto;
	}

	@Override
	public IPartialProviderDefinition unmarshal(PartialProviderDefinitionDTO dto) throws Exception {
		PartialProviderDefinition psd = new PartialProviderDefinition();
		psd.setPluginKey(dto.getPluginKey());
		psd.setProperties(dto.getProperties());

		// Swap is set only when the attribute was present, so the definition keeps its own value
		// otherwise.
		if(null != dto.swap){
			psd.setSwap(dto.swap);
		}

		if(null != dto.hierarchyWrapper){
			if(dto.hierarchyWrapper.include != null){
				psd.setIncludeHierarchies(dto.hierarchyWrapper.include);
			}
			// A HashMap, so the order of the XML entries is not kept.
			Map<String, Map<String, String>> scopeElts = new HashMap<>();
			for(Hierarchy h :dto.hierarchyWrapper.items){
				// Matches marshal, which writes a null dimension as this marker; such a scope
				// entry comes back under the marker string, not under null.
				String dim = h.dimension == null ? "NO_DIMENSION_DEFINED" : h.dimension;
				HierarchiesUtil.addToMap(scopeElts, dim, h.name, h.level);
			}
			psd.setScope(scopeElts);
		}

		if(null != dto.measureWrapper){
			if(dto.measureWrapper.include != null){
				psd.setIncludeMeasures(dto.measureWrapper.include);
			}
			// A set, so repeated names collapse: measures A, B, A give {A, B}.
			Collection<String> measures = new HashSet<>();
			for(Measure measure :dto.measureWrapper.items){
				measures.add(measure.name);
			}
			psd.setMeasures(measures);
		}
		return psd;
	}

}
