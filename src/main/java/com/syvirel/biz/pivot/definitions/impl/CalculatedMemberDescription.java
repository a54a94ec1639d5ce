package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link ICalculatedMemberDescription}: an MDX calculated member, kept as
 * a map of properties (name, expression, formatting expressions ...) so that it can be stored in an
 * MDX context.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "calculatedMember")
@XmlType(name = "calculatedMember")
public class CalculatedMemberDescription extends AMdxNamedDescription implements ICalculatedMemberDescription {
	private static final long serialVersionUID = -1532658316542391877L;

	/** Key of the back color expression. */
	public static final String BACK_COLOR = "backColor";
	/** Key of the font flags expression. */
	public static final String FONT_FLAGS = "fontFlags";
	/** Key of the font name expression. */
	public static final String FONT_NAME = "fontName";
	/** Key of the font size expression. */
	public static final String FONT_SIZE = "fontSize";
	/** Key of the fore color expression. */
	public static final String FORE_COLOR = "foreColor";
	/** Key of the format string expression. */
	public static final String FORMAT_STRING = "formatString";
	/** Key of the solve order. */
	public static final String SOLVE_ORDER = "solveOrder";
	/** Key of the visibility. */
	public static final String VISIBLE = "visible";
	/** Key of the companion. */
	public static final String COMPANION = "companion";

	/** The keys of the properties that have their own accessors. */
	protected static final Set<String> KNOWN_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			UNIQUE_NAME, EXPRESSION, BACK_COLOR, CAPTION, DESCRIPTION, FONT_FLAGS, FONT_NAME, FONT_SIZE, FORE_COLOR,
			FORMAT_STRING, SOLVE_ORDER, VISIBLE, COMPANION, FOLDER)));

	/** Builds an empty description. */
	public CalculatedMemberDescription() {
	}

	/**
	 * Builds a description from its properties.
	 *
	 * @param properties the properties
	 */
	public CalculatedMemberDescription(Map<String, String> properties) {
		super(properties);
	}

	/**
	 * Builds a copy of a description.
	 *
	 * @param description the description to copy
	 */
	public CalculatedMemberDescription(ICalculatedMemberDescription description) {
		super(asMap(description));
	}

	/**
	 * Builds the description of a member.
	 *
	 * @param uniqueName the unique name of the member
	 * @param expression its MDX expression
	 */
	public CalculatedMemberDescription(String uniqueName, String expression) {
		setUniqueName(uniqueName);
		setExpression(expression);
	}

	/**
	 * The properties of a description, as stored in an MDX context.
	 *
	 * @param description a description
	 * @return its properties, by key
	 */
	public static Map<String, String> asMap(ICalculatedMemberDescription description) {
		// Copying the map directly keeps every key, additional ones included. A new HashMap is
		// made so the two descriptions never share one map.
		if (description instanceof CalculatedMemberDescription) {
			return new HashMap<String, String>(((CalculatedMemberDescription) description).properties);
		}
		// Other implementations are rebuilt through the setters. A null value removes its key, so
		// unset properties stay absent.
		final CalculatedMemberDescription copy = new CalculatedMemberDescription();
		copy.setUniqueName(description.getUniqueName());
		copy.setExpression(description.getExpression());
		copy.setBackColorExpression(description.getBackColorExpression());
		copy.setCaption(description.getCaption());
		copy.setDescription(description.getDescription());
		copy.setFontFlagsExpression(description.getFontFlagsExpression());
		copy.setFontNameExpression(description.getFontNameExpression());
		copy.setFontSizeExpression(description.getFontSizeExpression());
		copy.setForeColorExpression(description.getForeColorExpression());
		copy.setFormatStringExpression(description.getFormatStringExpression());
		copy.setSolveOrder(description.getSolveOrder());
		// isVisible yields true for an unset visibility, so the copy then stores "true"
		// explicitly.
		copy.setVisible(description.isVisible());
		copy.setCompanion(description.getCompanion());
		copy.setFolder(description.getFolder());
		copy.setAdditionalProperties(description.getAdditionalProperties());
		return copy.properties;
	}

	/**
	 * Sets or, for a null value, removes a property.
	 *
	 * @param name the key of the property
	 * @param value its value
	 */
	@Override
	public void setProperty(String name, String value) {
		super.setProperty(name, value);
	}

	@Override
	@XmlAttribute(name = "backColor")
	public String getBackColorExpression() {
		return properties.get(BACK_COLOR);
	}

	@Override
	public void setBackColorExpression(String backColorExpression) {
		setProperty(BACK_COLOR, backColorExpression);
	}

	@Override
	@XmlAttribute(name = "fontFlags")
	public String getFontFlagsExpression() {
		return properties.get(FONT_FLAGS);
	}

	@Override
	public void setFontFlagsExpression(String fontFlagsExpression) {
		setProperty(FONT_FLAGS, fontFlagsExpression);
	}

	@Override
	@XmlAttribute(name = "fontName")
	public String getFontNameExpression() {
		return properties.get(FONT_NAME);
	}

	@Override
	public void setFontNameExpression(String fontNameExpression) {
		setProperty(FONT_NAME, fontNameExpression);
	}

	@Override
	@XmlAttribute(name = "fontSize")
	public String getFontSizeExpression() {
		return properties.get(FONT_SIZE);
	}

	@Override
	public void setFontSizeExpression(String fontSizeExpression) {
		setProperty(FONT_SIZE, fontSizeExpression);
	}

	@Override
	@XmlAttribute(name = "foreColor")
	public String getForeColorExpression() {
		return properties.get(FORE_COLOR);
	}

	@Override
	public void setForeColorExpression(String foreColorExpression) {
		setProperty(FORE_COLOR, foreColorExpression);
	}

	@Override
	@XmlAttribute(name = "formatString")
	public String getFormatStringExpression() {
		return properties.get(FORMAT_STRING);
	}

	@Override
	public void setFormatStringExpression(String formatStringExpression) {
		setProperty(FORMAT_STRING, formatStringExpression);
	}

	@Override
	@XmlAttribute(name = "solveOrder")
	public Integer getSolveOrder() {
		final String solveOrder = properties.get(SOLVE_ORDER);
		// The text is parsed on each call. A stored value that is not an int, such as "2.5", makes
		// this throw NumberFormatException; validate reports that case first.
		return solveOrder == null ? null : Integer.valueOf(solveOrder);
	}

	@Override
	public void setSolveOrder(Integer solveOrder) {
		// Stored as text, for example 10 becomes "10". A null removes the key.
		setProperty(SOLVE_ORDER, solveOrder == null ? null : solveOrder.toString());
	}

	@Override
	public Boolean isVisible() {
		final String visible = properties.get(VISIBLE);
		// An unset visibility counts as visible.
		return visible == null ? Boolean.TRUE : Boolean.valueOf(visible);
	}

	/** @return the visibility as given, null when not set */
	@XmlAttribute(name = "visible")
	public Boolean getVisible() {
		// This getter carries the XML attribute instead of isVisible. An unset visibility is then
		// null, which JAXB leaves out rather than writing "true".
		final String visible = properties.get(VISIBLE);
		return visible == null ? null : Boolean.valueOf(visible);
	}

	@Override
	public void setVisible(Boolean visible) {
		// Read back with Boolean.valueOf, so any text other than "true" in any case reads as
		// false.
		setProperty(VISIBLE, visible == null ? null : visible.toString());
	}

	@Override
	@XmlAttribute(name = "companion")
	public String getCompanion() {
		return properties.get(COMPANION);
	}

	@Override
	public void setCompanion(String companion) {
		setProperty(COMPANION, companion);
	}

	@Override
	protected Set<String> knownKeys() {
		// The base class receives this set. A new key with its own accessors belongs in KNOWN_KEYS
		// too.
		return KNOWN_KEYS;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		final String uniqueName = validateNameAndExpression("calculated member");
		// The solve order is optional, but when present it must parse as an int. "abc", "2.5" and
		// values beyond the int range are rejected.
		final String solveOrder = properties.get(SOLVE_ORDER);
		if (null != solveOrder) {
			try {
				Integer.parseInt(solveOrder);
			} catch (NumberFormatException e) {
				throw new QuartetRuntimeException(getClass().getName() + " --> The solve order of the calculated member "
						+ uniqueName + " is not an integer: " + solveOrder, e);
			}
		}
	}

	@Override
	public CalculatedMemberDescription clone() {
		return (CalculatedMemberDescription) super.clone();
	}
}
