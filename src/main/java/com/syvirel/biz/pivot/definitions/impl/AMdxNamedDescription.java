package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class of the MDX descriptions that have a unique name, an expression, a caption, a
 * description and a display folder; the properties without accessors of their own are the
 * additional properties.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
abstract class AMdxNamedDescription extends AMdxDescription {
	private static final long serialVersionUID = 6325189730716540142L;

	/** Key of the caption. */
	public static final String CAPTION = "caption";
	/** Key of the description. */
	public static final String DESCRIPTION = "description";
	/** Key of the display folder. */
	public static final String FOLDER = "folder";

	/** Builds an empty description. */
	public AMdxNamedDescription() {
	}

	/**
	 * Builds a description from its properties.
	 *
	 * @param properties the properties
	 */
	public AMdxNamedDescription(Map<String, String> properties) {
		super(properties);
	}

	/** @return the keys of the properties that have their own accessors */
	protected abstract Set<String> knownKeys();

	@XmlAttribute(name = "name", required = true)
	public String getUniqueName() {
		return properties.get(UNIQUE_NAME);
	}

	public void setUniqueName(String uniqueName) throws IllegalArgumentException {
		setProperty(UNIQUE_NAME, uniqueName);
	}

	@XmlElement(name = "expression")
	public String getExpression() {
		return properties.get(EXPRESSION);
	}

	public void setExpression(String expression) {
		setProperty(EXPRESSION, expression);
	}

	@XmlAttribute(name = "caption")
	public String getCaption() {
		return properties.get(CAPTION);
	}

	public void setCaption(String caption) {
		setProperty(CAPTION, caption);
	}

	@XmlAttribute(name = "description")
	public String getDescription() {
		return properties.get(DESCRIPTION);
	}

	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}

	@XmlAttribute(name = "folder")
	public String getFolder() {
		return properties.get(FOLDER);
	}

	public void setFolder(String folder) {
		setProperty(FOLDER, folder);
	}

	@XmlElement(name = "additionalProperties")
	public Map<String, String> getAdditionalProperties() {
		// A new map is built on each call, so changing the returned map does not change the
		// description.
		final Map<String, String> additional = new HashMap<String, String>();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			// knownKeys must contain every key that has its own accessor, such as CAPTION. A key
			// left out of it is written twice, once by its own accessor and once more here.
			if (!knownKeys().contains(e.getKey())) {
				additional.put(e.getKey(), e.getValue());
			}
		}
		return additional;
	}

	public void setAdditionalProperties(Map<String, String> additionalProperties) {
		// The additional properties replace the previous ones.
		properties.keySet().removeIf(key -> !knownKeys().contains(key));
		if (null != additionalProperties) {
			for (Map.Entry<String, String> e : additionalProperties.entrySet()) {
				// Known keys in the argument are ignored, so this setter can never overwrite the
				// name, the expression, the caption, the description or the folder.
				if (!knownKeys().contains(e.getKey())) {
					setProperty(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * Checks that the unique name and the expression are set.
	 *
	 * @param kind what the description describes, for the messages
	 * @return the unique name
	 * @throws QuartetRuntimeException if one of them is not set
	 */
	protected String validateNameAndExpression(String kind) throws QuartetRuntimeException {
		final String uniqueName = getUniqueName();
		// The name is checked first so that the message about a missing expression can cite it.
		// Blank values count as missing.
		if (null == uniqueName || uniqueName.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A " + kind + " must have a unique name.");
		}
		final String expression = getExpression();
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The " + kind + " " + uniqueName + " must have an expression.");
		}
		return uniqueName;
	}
}
