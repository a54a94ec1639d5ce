package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An MDX function the evaluation knows, as MDSCHEMA_FUNCTIONS lists it: its name, its other
 * names and its forms.
 */
public class MdxFunction implements IFunction {

	/**
	 * A form of a function.
	 */
	public static class Definition implements IFunctionDefinition {

		protected final FunctionCategory category;

		protected final String parameters;

		/**
		 * @param category category of the form
		 * @param parameters its parameters, comma separated (empty for none)
		 */
		public Definition(FunctionCategory category, String parameters) {
			// The signature text is kept as given; it is not split or checked.
			this.category = category;
			this.parameters = parameters;
		}

		@Override
		public FunctionCategory getCategory() {
			return category;
		}

		@Override
		public String getParametersSignature() {
			return parameters;
		}
	}

	protected final String name;

	protected final String description;

	protected final List<String> aliases;

	protected final List<IFunctionDefinition> definitions;

	/**
	 * @param name the name of the function
	 * @param description what it does
	 * @param aliases its other names
	 * @param definitions its forms
	 */
	public MdxFunction(String name, String description, List<String> aliases, IFunctionDefinition... definitions) {
		this.name = name;
		this.description = description;
		// Copying first means later changes to the caller's list do not show here.
		this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases));
		// The list reads the varargs array; the wrapper blocks writes through the list.
		this.definitions = Collections.unmodifiableList(Arrays.asList(definitions));
	}

	@Override
	public Object key() {
		// The name alone is the key, so two functions with the same name share a key.
		return name;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public List<String> getAliases() {
		return aliases;
	}

	@Override
	public Collection<IFunctionDefinition> getDefinitions() {
		return definitions;
	}

	@Override
	public String toString() {
		return name;
	}

}
