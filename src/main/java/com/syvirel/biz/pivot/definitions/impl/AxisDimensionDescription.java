package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IAxisDimensionDescription}: a dimension and its hierarchies (or
 * directly its levels, for a dimension of one hierarchy).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dimension")
public class AxisDimensionDescription implements IAxisDimensionDescription {
	private static final long serialVersionUID = -3129883062011592359L;

	/** Separator of the measure groups of a dimension. */
	public static final String MEASURE_GROUPS_SEPARATOR = ",";

	/** The name of the dimension. */
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/** Whether the dimension is visible. */
	@XmlAttribute(name = "visible")
	protected Boolean visible;

	/** The measure groups of the dimension, comma separated. */
	@XmlAttribute(name = "measureGroups")
	protected String measureGroups;

	/** The type of the dimension. */
	@XmlAttribute(name = "dimensionType")
	protected IDimension.DimensionType dimensionType;

	/** The levels of the single hierarchy, when the dimension describes no hierarchy. */
	@XmlElement(name = "level", type = AxisLevelDescription.class)
	protected List<IAxisLevelDescription> levels = new ArrayList<IAxisLevelDescription>();

	/** The hierarchies. */
	@XmlElement(name = "hierarchy", type = AxisHierarchyDescription.class)
	protected List<IAxisHierarchyDescription> hierarchies = new ArrayList<IAxisHierarchyDescription>();

	/** The properties of the dimension. */
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(PluginDefinition.PropertiesAdapter.class)
	protected Properties properties;

	/** Builds an empty description. */
	public AxisDimensionDescription() {
	}

	/**
	 * Builds the description of a dimension.
	 *
	 * @param name the name of the dimension
	 */
	public AxisDimensionDescription(String name) {
		this.name = name;
	}

	/**
	 * Splits the measure groups of a dimension.
	 *
	 * @param measureGroups the measure groups, comma separated, or null
	 * @return the measure groups, trimmed and without empty names, or null for null
	 */
	public static Set<String> splitDimensionMeasureGroups(String measureGroups) {
		// Null gives null, not an empty set, so an unset value stays distinct from "", which gives
		// an empty set.
		if (null == measureGroups) {
			return null;
		}
		final Set<String> groups = new LinkedHashSet<String>();
		// The separator is used as a regex, where "," is literal. For example " a, ,b,a " gives
		// [a, b]: trimmed, empties dropped, first-appearance order kept, duplicates merged.
		for (String group : measureGroups.split(MEASURE_GROUPS_SEPARATOR)) {
			final String trimmed = group.trim();
			if (!trimmed.isEmpty()) {
				groups.add(trimmed);
			}
		}
		return groups;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean isVisible() {
		return visible == null ? Boolean.TRUE : visible;
	}

	@Override
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	@Override
	public List<IAxisLevelDescription> getLevels() {
		return levels;
	}

	@Override
	public void setLevels(List<IAxisLevelDescription> levels) {
		this.levels = levels;
	}

	@Override
	public List<IAxisHierarchyDescription> getHierarchies() {
		return hierarchies;
	}

	@Override
	public int getDefaultHierarchyIndex() {
		// The first hierarchy marked as default, else the first one.
		for (int i = 0; i < hierarchies.size(); i++) {
			if (Boolean.TRUE.equals(hierarchies.get(i).isDefaultHierarchy())) {
				return i;
			}
		}
		// An empty hierarchy list also yields 0, which is then not a valid index.
		return 0;
	}

	@Override
	public void setHierarchies(List<IAxisHierarchyDescription> hierarchies) {
		// A copy is stored, so later changes to the caller's list do not show here. Null becomes
		// an empty list.
		this.hierarchies = hierarchies == null ? new ArrayList<IAxisHierarchyDescription>() : new ArrayList<IAxisHierarchyDescription>(hierarchies);
	}

	@Override
	public void setMeasureGroups(String measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String getMeasureGroups() {
		return measureGroups;
	}

	@Override
	public IDimension.DimensionType getDimensionType() {
		// An unset type reads as REGULAR, so this getter never returns null.
		return dimensionType == null ? IDimension.DimensionType.REGULAR : dimensionType;
	}

	@Override
	public void setDimensionType(IDimension.DimensionType dimensionType) {
		this.dimensionType = dimensionType;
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
		if (null == name || name.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A dimension must have a name.");
		}
		// Only defining both levels and hierarchies is rejected. A dimension with neither passes
		// this check.
		if (levels != null && !levels.isEmpty() && !hierarchies.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> Dimension description for '" + name
					+ "' cannot define both levels and hierarchies.");
		}
		int defaults = 0;
		final Set<String> names = new HashSet<String>();
		for (IAxisHierarchyDescription hierarchy : hierarchies) {
			// Each hierarchy is validated before the duplicate check, so a nameless hierarchy
			// fails on its own rule first.
			hierarchy.validate(arguments);
			// Names are compared with String equality, so case matters, and the first duplicate
			// stops validation.
			if (!names.add(hierarchy.getName())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> The dimension " + name
						+ " has two hierarchies named " + hierarchy.getName() + ".");
			}
			// Only an explicit TRUE counts, and null means not default. Zero defaults is allowed,
			// and getDefaultHierarchyIndex then picks the first hierarchy.
			if (Boolean.TRUE.equals(hierarchy.isDefaultHierarchy())) {
				defaults++;
			}
		}
		if (defaults > 1) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The dimension " + name
					+ " has more than one default hierarchy.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public AxisDimensionDescription clone() {
		try {
			// super.clone() is shallow. Levels and hierarchies are deep-cloned, properties is
			// copied, and the name and measure group strings are shared.
			final AxisDimensionDescription clone = (AxisDimensionDescription) super.clone();
			if (null != levels) {
				clone.levels = new ArrayList<IAxisLevelDescription>(levels.size());
				for (IAxisLevelDescription level : levels) {
					clone.levels.add(level.clone());
				}
			}
			clone.hierarchies = new ArrayList<IAxisHierarchyDescription>(hierarchies.size());
			for (IAxisHierarchyDescription hierarchy : hierarchies) {
				clone.hierarchies.add(hierarchy.clone());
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
		return getClass().getSimpleName() + " [name=" + name + ", visible=" + isVisible() + ", measureGroups="
				+ measureGroups + ", levels=" + levels + ", hierarchies=" + hierarchies + "]";
	}
}
