package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link INamedSetDescription}: an MDX named set, kept as a map of
 * properties so that it can be stored in an MDX context.
 */
public class NamedSetDescription extends AMdxNamedDescription implements INamedSetDescription {
	private static final long serialVersionUID = -3960612396412786413L;

	/** The keys of the properties that have their own accessors. */
	protected static final Set<String> KNOWN_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			UNIQUE_NAME, EXPRESSION, CAPTION, DESCRIPTION, FOLDER)));

	/** Builds an empty description. */
	public NamedSetDescription() {
	}

	/**
	 * Builds a description from its properties.
	 *
	 * @param properties the properties
	 */
	public NamedSetDescription(Map<String, String> properties) {
		super(properties);
	}

	/**
	 * Builds the description of a set.
	 *
	 * @param uniqueName the unique name of the set
	 * @param expression its MDX expression
	 */
	public NamedSetDescription(String uniqueName, String expression) {
		// Goes through the setters, so both values land in the property map under their keys.
		setUniqueName(uniqueName);
		setExpression(expression);
	}

	/**
	 * The properties of a description, as stored in an MDX context.
	 *
	 * @param description a description
	 * @return its properties, by key
	 */
	public static Map<String, String> asMap(INamedSetDescription description) {
		if (description instanceof NamedSetDescription) {
			// Returns a copy, so changes to the result do not reach the description.
			return new HashMap<String, String>(((NamedSetDescription) description).properties);
		}
		// Other implementations are rebuilt through a new NamedSetDescription, so their map has
		// the same keys as the default one's. The map returned belongs to that throwaway copy.
		final NamedSetDescription copy = new NamedSetDescription(description.getUniqueName(), description.getExpression());
		copy.setCaption(description.getCaption());
		copy.setDescription(description.getDescription());
		copy.setFolder(description.getFolder());
		copy.setAdditionalProperties(description.getAdditionalProperties());
		return copy.properties;
	}

	@Override
	protected Set<String> knownKeys() {
		// The same unmodifiable set is used for every instance. Keys outside it are the additional
		// properties.
		return KNOWN_KEYS;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Only the name and the expression are checked; caption, description and folder may be
		// missing.
		validateNameAndExpression("named set");
	}

	@Override
	public NamedSetDescription clone() {
		return (NamedSetDescription) super.clone();
	}
}
