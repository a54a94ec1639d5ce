package com.syvirel.biz.pivot.definitions;

import java.util.List;

/**
 * Plugin description of an aggregate provider
 */
public interface IAggregateProviderDefinition extends IPluginDefinition {

	/** @return the list of partial providers of the aggregate provider */
	List<IPartialProviderDefinition> getPartialProviders();

}
