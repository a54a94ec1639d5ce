package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Default implementation of {@link IPartialProviderDefinition}: a provider restricted to a scope of
 * hierarchies (dimension -> hierarchy -> deepest level) and a set of measures.
 */
public class PartialProviderDefinition extends AggregateProviderDefinition implements IPartialProviderDefinition {
	private static final long serialVersionUID = -3017745432826327946L;

	/** Dimension name -> hierarchy name -> level name. */
	@XmlTransient
	protected Map<String, Map<String, String>> scope;

	/** Names of the measures. */
	@XmlTransient
	protected Collection<String> measures;

	/** Whether the provider may be swapped out of memory. */
	@XmlTransient
	protected boolean swap = false;

	/** Whether the scope lists the hierarchies to include (true) or to exclude (false). */
	@XmlTransient
	protected boolean includeHierarchies = true;

	/** Whether the measures are the ones to include (true) or to exclude (false). */
	@XmlTransient
	protected boolean includeMeasures = true;

	/** Builds an empty definition. */
	public PartialProviderDefinition() {
	}

	/**
	 * Builds a definition.
	 *
	 * @param pluginKey the plugin key of the provider
	 * @param scope the scope: dimension -> hierarchy -> level
	 * @param measures the measures
	 * @param properties the properties of the provider
	 */
	public PartialProviderDefinition(String pluginKey, Map<String, Map<String, String>> scope, Collection<String> measures, Properties properties) {
		// The scope and the measures are stored as given, not copied. Later changes the caller
		// makes to them show in this definition.
		super(pluginKey, properties);
		this.scope = scope;
		this.measures = measures;
	}

	@Override
	public Map<String, Map<String, String>> getScope() {
		// This returns the live map. Changes made through it change this definition.
		return scope;
	}

	/** @param scope the scope: dimension -> hierarchy -> level */
	public void setScope(Map<String, Map<String, String>> scope) {
		this.scope = scope;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	/** @param measures the measures */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	@Override
	public boolean getSwap() {
		return swap;
	}

	/** @param swap whether the provider may be swapped */
	public void setSwap(boolean swap) {
		this.swap = swap;
	}

	@Override
	public boolean getIncludeHierarchies() {
		return includeHierarchies;
	}

	/** @param includeHierarchies whether the scope lists the hierarchies to include */
	public void setIncludeHierarchies(boolean includeHierarchies) {
		this.includeHierarchies = includeHierarchies;
	}

	@Override
	public boolean getIncludeMeasures() {
		return includeMeasures;
	}

	/** @param includeMeasures whether the measures are the ones to include */
	public void setIncludeMeasures(boolean includeMeasures) {
		this.includeMeasures = includeMeasures;
	}

	@Override
	public PartialProviderDefinition clone() {
		final PartialProviderDefinition clone = (PartialProviderDefinition) super.clone();
		// The scope is copied two levels deep, so editing the hierarchies or levels of the clone
		// leaves this definition as it was. A null inner map stays null. The copy is always a
		// HashMap, whatever map type was given, so any ordering of the original is lost.
		if (null != scope) {
			clone.scope = new HashMap<String, Map<String, String>>();
			for (Map.Entry<String, Map<String, String>> e : scope.entrySet()) {
				clone.scope.put(e.getKey(), e.getValue() == null ? null : new HashMap<String, String>(e.getValue()));
			}
		}
		if (null != measures) {
			// The measures always become an ArrayList, whatever collection was given. Duplicates
			// are kept, and later additions to the copy are not deduplicated.
			clone.measures = new ArrayList<String>(measures);
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", scope=" + scope + ", includeHierarchies="
				+ includeHierarchies + ", measures=" + measures + ", includeMeasures=" + includeMeasures + ", swap=" + swap
				+ ", properties=" + properties + "]";
	}
}
