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
public class NamedSetDescription extends AMdxDescription implements INamedSetDescription {
	private static final long serialVersionUID = -3960612396412786413L;

	/** Key of the caption. */
	public static final String CAPTION = "caption";
	/** Key of the description. */
	public static final String DESCRIPTION = "description";
	/** Key of the display folder. */
	public static final String FOLDER = "folder";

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
			return new HashMap<String, String>(((NamedSetDescription) description).properties);
		}
		final NamedSetDescription copy = new NamedSetDescription(description.getUniqueName(), description.getExpression());
		copy.setCaption(description.getCaption());
		copy.setDescription(description.getDescription());
		copy.setFolder(description.getFolder());
		copy.setAdditionalProperties(description.getAdditionalProperties());
		return copy.properties;
	}

	@Override
	public String getUniqueName() {
		return properties.get(UNIQUE_NAME);
	}

	@Override
	public void setUniqueName(String uniqueName) throws IllegalArgumentException {
		setProperty(UNIQUE_NAME, uniqueName);
	}

	@Override
	public String getExpression() {
		return properties.get(EXPRESSION);
	}

	@Override
	public void setExpression(String expression) {
		setProperty(EXPRESSION, expression);
	}

	@Override
	public String getCaption() {
		return properties.get(CAPTION);
	}

	@Override
	public void setCaption(String caption) {
		setProperty(CAPTION, caption);
	}

	@Override
	public String getDescription() {
		return properties.get(DESCRIPTION);
	}

	@Override
	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}

	@Override
	public String getFolder() {
		return properties.get(FOLDER);
	}

	@Override
	public void setFolder(String parentFolder) {
		setProperty(FOLDER, parentFolder);
	}

	@Override
	public Map<String, String> getAdditionalProperties() {
		final Map<String, String> additional = new HashMap<String, String>();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (!KNOWN_KEYS.contains(e.getKey())) {
				additional.put(e.getKey(), e.getValue());
			}
		}
		return additional;
	}

	@Override
	public void setAdditionalProperties(Map<String, String> additionalProperties) {
		properties.keySet().removeIf(key -> !KNOWN_KEYS.contains(key));
		if (null != additionalProperties) {
			for (Map.Entry<String, String> e : additionalProperties.entrySet()) {
				if (!KNOWN_KEYS.contains(e.getKey())) {
					setProperty(e.getKey(), e.getValue());
				}
			}
		}
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		final String uniqueName = getUniqueName();
		if (null == uniqueName || uniqueName.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A named set must have a unique name.");
		}
		final String expression = getExpression();
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The named set " + uniqueName + " must have an expression.");
		}
	}

	@Override
	public NamedSetDescription clone() {
		return (NamedSetDescription) super.clone();
	}
}
