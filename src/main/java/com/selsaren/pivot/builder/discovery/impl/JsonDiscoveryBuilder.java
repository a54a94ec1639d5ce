/*
 * Assembles the top-level discovery from catalogs and from the properties reported by the
 * registered context value translators. withCatalogs turns each catalog into a catalog discovery,
 * named by its id. build then gathers the translator properties and passes both lists on, so
 * catalogs stays null unless withCatalogs is called first.
 */
package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.CatalogDiscovery;
import com.selsaren.pivot.json.discovery.ContextValueDiscovery;
import com.selsaren.pivot.json.discovery.JsonDiscovery;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * {@link JsonDiscoveryBuilder} are utilities for JSON discovery.
 *
 */
public class JsonDiscoveryBuilder {
	/** DiscoveryContext */
	protected List<CatalogDiscovery> catalogs;
	protected List<ContextValueDiscovery> contextValues;

	/**
	 * Helper to generate Catalogs.
	 * 
	 * @param values The Catalogs.
	 * @return this.
	 */
	public JsonDiscoveryBuilder withCatalogs(Collection<ICatalog> values) {
		final List<CatalogDiscovery> catalogs = new ArrayList<>();

		for (final ICatalog catalog : values) {
			final CatalogDiscovery builtCatalog = new CatalogDiscoveryBuilder()
					.withName(catalog.getId())
					.withCatalog(catalog)
					.build();
			catalogs.add(builtCatalog);
		}
		// Replaces any earlier list rather than adding to it; an empty collection gives an empty
		// list.
		this.catalogs = catalogs;
		return this;
	}
	
	/**
	 * Collects the available properties of all registered context value
	 * translators into context value discoveries.
	 */
	public void buildContextValueTypes() {
		final List<ContextValueDiscovery> contextValues = new ArrayList<>();
		Collection<IContextValueTranslator> translators = Registry.getPlugin(IContextValueTranslator.class).values();
		// Merged into one map, so if two translators report the same property name, the type from
		// whichever comes later in iteration wins.
		Map<String, String> props = new HashMap<>();
		for(IContextValueTranslator<?> translator : translators) {
			props.putAll(translator.getAvailableProperties());
		}
		// HashMap iteration, so the order of context values is not fixed.
		for(Map.Entry<String, String> entry : props.entrySet()) {
			String name = entry.getKey(); String type = entry.getValue();
			ContextValueDiscovery val = new ContextValueDiscovery(name, type);
			contextValues.add(val);
		}
		this.contextValues = contextValues;
	}
	
	/**
	 * Build the {@link JsonDiscovery}.
	 * 
	 * @return The {@link JsonDiscovery}.
	 */
	public JsonDiscovery build() {
		// Recomputed on every build, overwriting any earlier call's result.
		buildContextValueTypes();
		return new JsonDiscovery(catalogs, contextValues);
	}
}
