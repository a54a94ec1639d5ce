package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Default implementation of {@link IAggregateProviderDefinition}: the plugin key of the aggregate
 * provider, its properties, and the partial providers of a "MULTI" provider.
 */
public class AggregateProviderDefinition extends PluginDefinition implements IAggregateProviderDefinition {
	private static final long serialVersionUID = 5212637342839745151L;

	/** The partial providers (only for the "MULTI" provider). */
	@XmlTransient
	protected List<IPartialProviderDefinition> partialProviders;

	/** Builds an empty definition. */
	public AggregateProviderDefinition() {
	}

	/**
	 * Builds a definition for a provider plugin key.
	 *
	 * @param pluginKey the plugin key of the provider
	 */
	public AggregateProviderDefinition(String pluginKey) {
		super(pluginKey);
	}

	/**
	 * Builds a definition for a provider plugin key with its properties.
	 *
	 * @param pluginKey the plugin key of the provider
	 * @param properties the properties of the provider
	 */
	public AggregateProviderDefinition(String pluginKey, Properties properties) {
		super(pluginKey, properties);
	}

	@Override
	public List<IPartialProviderDefinition> getPartialProviders() {
		return partialProviders;
	}

	/**
	 * Sets the partial providers.
	 *
	 * @param partialProviders the partial providers
	 */
	public void setPartialProviders(List<IPartialProviderDefinition> partialProviders) {
		this.partialProviders = partialProviders;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// The parent checks run before the partials. A null list is skipped, so a provider without
		// partials passes.
		super.validate(arguments);
		if (null != partialProviders) {
			for (IPartialProviderDefinition partial : partialProviders) {
				partial.validate(arguments);
			}
		}
	}

	@Override
	public AggregateProviderDefinition clone() {
		final AggregateProviderDefinition clone = (AggregateProviderDefinition) super.clone();
		if (null != partialProviders) {
			// The clone gets its own list holding clones of each partial, so changes to either
			// side do not reach the other. A null list stays null.
			clone.partialProviders = new ArrayList<IPartialProviderDefinition>(partialProviders.size());
			for (IPartialProviderDefinition partial : partialProviders) {
				clone.partialProviders.add((IPartialProviderDefinition) partial.clone());
			}
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", properties=" + properties
				+ ", partialProviders=" + partialProviders + "]";
	}
}
