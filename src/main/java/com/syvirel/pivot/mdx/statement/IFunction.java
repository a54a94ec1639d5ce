package com.syvirel.pivot.mdx.statement;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Collection;
import java.util.List;

/**
 * An MDX function, registered as a plugin value under its name.
 */
public interface IFunction extends IPluginValue {

	/** @return the other names of the function */
	List<String> getAliases();

	/** @return the forms of the function */
	Collection<IFunctionDefinition> getDefinitions();

}
