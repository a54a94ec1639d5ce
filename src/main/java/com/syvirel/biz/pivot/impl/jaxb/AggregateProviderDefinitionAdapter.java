/*
 * Converts aggregate provider definitions to and from an XML form, where the MULTI key is never
 * written as such. On marshal, a MULTI definition is written with its underlying provider key,
 * taken from its properties or else JUST_IN_TIME. On unmarshal, a non-empty partial provider list
 * turns the result back into MULTI, and the written key moves into the
 * underlyingProvider.pluginKey property, so both directions rely on that one property.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;

import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XML adapter for {@link IAggregateProviderDefinition}, mapping partial providers to a "MULTI" provider
 * with the declared plugin key as underlying provider.
 */
public class AggregateProviderDefinitionAdapter extends XmlAdapter<AggregateProviderDefinitionAdapter.AggregateProviderDefinitionDTO, IAggregateProviderDefinition>{

	/**
	 * Custom XML wrapper holding an aggregate provider definition together with its partial providers
	 */
	@XmlRootElement(name="aggregateProvider")
	@XmlType(name = "aggregateProvider")
	public static class AggregateProviderDefinitionDTO extends PluginDefinition {

		private static final long serialVersionUID = -6739302875279243681L;
		
		@XmlJavaTypeAdapter(PartialProviderDefinitionAdapter.class)
		@XmlElement(name="partialProvider")
		public List<IPartialProviderDefinition> partialProviders;
	}
	
	@Override
	public AggregateProviderDefinitionDTO marshal(IAggregateProviderDefinition definition) throws Exception {
		
		AggregateProviderDefinitionDTO dto = new AggregateProviderDefinitionDTO();
		
		final String pluginKey;
		// The XML key of a MULTI definition is its underlying key: with
		// underlyingProvider.pluginKey=LEAF it becomes LEAF, and with no such property or no
		// properties at all it becomes JUST_IN_TIME.
		if("MULTI".equals(definition.getPluginKey())){
			final String underlying = null != definition.getProperties() ? 
					definition.getProperties().getProperty("underlyingProvider.pluginKey") : null;
			if (null != underlying) {
				pluginKey = underlying;
			} else {
				pluginKey = "JUST_IN_TIME";
			}
		} else {
			pluginKey = definition.getPluginKey();
		}

		dto.setPluginKey(pluginKey);
		// The properties are passed on unchanged, so the underlyingProvider.pluginKey entry is
		// written as well as being used as the key.
		dto.setProperties(definition.getProperties());
		dto.partialProviders = definition.getPartialProviders();
		
		return dto;
	}

	@Override
	public IAggregateProviderDefinition unmarshal(AggregateProviderDefinitionDTO dto) throws Exception {
		
		AggregateProviderDefinition definition = new AggregateProviderDefinition();
		// Only a non-empty partial provider list makes the result MULTI; a null or empty list
		// keeps the written key and properties as they are.
		if(dto.partialProviders != null && !dto.partialProviders.isEmpty()) {
			definition.setPluginKey("MULTI");
			// Missing properties are replaced by an empty set so that the underlying key always
			// has somewhere to be stored.
			Properties p = dto.getProperties() == null? new Properties() : dto.getProperties();
			
			if(null != dto.getPluginKey()) {
				// A written MULTI keeps any underlying key already present and only fills in
				// JUST_IN_TIME when none is set; any other key, e.g. LEAF, overwrites the property
				// with LEAF.
				if("MULTI".equals(dto.getPluginKey())) {
					if(null == p.getProperty("underlyingProvider.pluginKey")) {
						p.setProperty("underlyingProvider.pluginKey", "JUST_IN_TIME");
					}
				} else {
					p.setProperty("underlyingProvider.pluginKey", dto.getPluginKey());
				}
			} else {
				// With no key written at all, the underlying provider defaults to JUST_IN_TIME,
				// the same default marshal uses.
				p.setProperty("underlyingProvider.pluginKey", "JUST_IN_TIME");
			}
			
			definition.setProperties(p);
			definition.setPartialProviders(dto.partialProviders);
		} else {
			definition.setPluginKey(dto.getPluginKey());
			definition.setProperties(dto.getProperties());
		}
		
		return definition;
	}
}
