package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IAxisLevelDescription}: a level of an axis hierarchy, the
 * selection field it reads (its property name), its comparator and its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "level")
public class AxisLevelDescription implements IAxisLevelDescription {
	private static final long serialVersionUID = -2526457669283394766L;

	/** The name of the level. */
	@XmlAttribute(name = "name", required = true)
	protected String levelName;

	/** The name of the field the level reads, the level name when not set. */
	@XmlAttribute(name = "propertyName")
	protected String propertyName;

	/** The comparator of the members of the level. */
	@XmlElement(name = "comparator", type = ComparatorDescription.class)
	protected IComparatorDescription comparator;

	/** The member properties of the level. */
	@XmlTransient
	protected List<IPropertyInfo> memberProperties;

	/** The type of the level. */
	@XmlAttribute(name = "type")
	protected ILevelInfo.LevelType levelType;

	/** The plugin key of the formatter of the members. */
	@XmlAttribute(name = "formatter")
	protected String formatter;

	/** The properties of the level. */
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(PluginDefinition.PropertiesAdapter.class)
	protected Properties properties;

	/** Builds an empty description. */
	public AxisLevelDescription() {
	}

	/**
	 * Builds the description of a level reading the field of the same name.
	 *
	 * @param levelName the name of the level
	 */
	public AxisLevelDescription(String levelName) {
		this.levelName = levelName;
	}

	/**
	 * Builds the description of a level reading a field.
	 *
	 * @param levelName the name of the level
	 * @param propertyName the name of the field it reads
	 */
	public AxisLevelDescription(String levelName, String propertyName) {
		this.levelName = levelName;
		this.propertyName = propertyName;
	}

	@Override
	public String getLevelName() {
		return levelName;
	}

	@Override
	public void setLevelName(String name) {
		this.levelName = name;
	}

	@Override
	public String getPropertyName() {
		// With no property name, the level reads the field named like itself, for example level
		// "Currency" reads field "Currency". Setting null restores this fallback.
		return propertyName == null ? levelName : propertyName;
	}

	@Override
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public IComparatorDescription getComparator() {
		return comparator;
	}

	@Override
	public void setComparator(IComparatorDescription comparator) {
		this.comparator = comparator;
	}

	@Override
	public List<IPropertyInfo> getMemberProperties() {
		return memberProperties;
	}

	@Override
	public void setMemberProperties(List<IPropertyInfo> memberProperties) {
		this.memberProperties = memberProperties;
	}

	@Override
	public ILevelInfo.LevelType getLevelType() {
		// An unset type reads as REGULAR, so this getter never returns null.
		return levelType == null ? ILevelInfo.LevelType.REGULAR : levelType;
	}

	@Override
	public void setLevelType(ILevelInfo.LevelType type) {
		this.levelType = type;
	}

	@Override
	public String getFormatter() {
		return formatter;
	}

	@Override
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// The property name is not checked, because once the level has a name the fallback always
		// supplies one.
		if (null == levelName || levelName.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A level must have a name.");
		}
		// The comparator is optional and is validated only when present.
		if (null != comparator) {
			comparator.validate(arguments);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public AxisLevelDescription clone() {
		try {
			// super.clone() is shallow. The comparator is deep-cloned, but the member property
			// list is a new list holding the same IPropertyInfo objects, and properties is copied.
			final AxisLevelDescription clone = (AxisLevelDescription) super.clone();
			if (null != comparator) {
				clone.comparator = comparator.clone();
			}
			if (null != memberProperties) {
				clone.memberProperties = new ArrayList<IPropertyInfo>(memberProperties);
			}
			if (null != properties) {
				clone.properties = (Properties) properties.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// The getters show the effective property name and level type rather than the raw unset
		// fields.
		return getClass().getSimpleName() + " [levelName=" + levelName + ", propertyName=" + getPropertyName()
				+ ", comparator=" + comparator + ", levelType=" + getLevelType() + ", formatter=" + formatter + "]";
	}
}
