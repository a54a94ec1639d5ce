package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.serialization.StringArrayAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IAxisHierarchyDescription}: a hierarchy of a dimension, its
 * levels, and the plugin key of the hierarchy ("Axis" for a hierarchy fed by the selection).
 */
@XmlType(name = "axisHierarchy")
public class AxisHierarchyDescription extends PluginDefinition implements IAxisHierarchyDescription {
	private static final long serialVersionUID = 3722389810498478318L;

	/** Plugin key of the hierarchies whose members come from the selection. */
	public static final String AXIS_PLUGIN_KEY = "Axis";

	/** The name of the hierarchy. */
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/** Whether the hierarchy has an all member. */
	@XmlAttribute(name = "allMembersEnabled")
	protected Boolean allMembersEnabled;

	/** Whether the hierarchy is fed from a store other than the base store. */
	@XmlAttribute(name = "factless")
	protected Boolean factless;

	/** Whether this is the default hierarchy of its dimension. */
	@XmlAttribute(name = "defaultHierarchy")
	protected Boolean defaultHierarchy;

	/** The display folder of the hierarchy. */
	@XmlAttribute(name = "folder")
	protected String folder;

	/** Whether the hierarchy is visible. */
	@XmlAttribute(name = "visible")
	protected Boolean visible;

	/** The default members (path of member names). */
	@XmlAttribute(name = "defaultMembers")
	@XmlJavaTypeAdapter(StringArrayAdapter.class)
	protected String[] defaultMembers;

	/** The levels of the hierarchy. */
	@XmlElement(name = "level", type = AxisLevelDescription.class)
	protected List<IAxisLevelDescription> levels = new ArrayList<IAxisLevelDescription>();

	/** Builds an empty description. */
	public AxisHierarchyDescription() {
	}

	/**
	 * Builds the description of an axis hierarchy.
	 *
	 * @param name the name of the hierarchy
	 */
	public AxisHierarchyDescription(String name) {
		this.name = name;
	}

	@Override
	public String getPluginKey() {
		// An unset key reads as "Axis", so a hierarchy with no plugin key is validated and treated
		// as an axis hierarchy.
		return pluginKey == null ? AXIS_PLUGIN_KEY : pluginKey;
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
	public Boolean isAllMembersEnabled() {
		// Unlike isVisible, this and the next two flags return null when unset. Callers compare
		// against Boolean.TRUE, as the dimension does for the default flag.
		return allMembersEnabled;
	}

	@Override
	public void setAllMembersEnabled(Boolean hasAllMembers) {
		this.allMembersEnabled = hasAllMembers;
	}

	@Override
	public Boolean isFactless() {
		return factless;
	}

	@Override
	public void setFactless(Boolean isFactless) {
		this.factless = isFactless;
	}

	@Override
	public Boolean isDefaultHierarchy() {
		return defaultHierarchy;
	}

	@Override
	public void setDefaultHierarchy(Boolean isDefaultHierarchy) {
		this.defaultHierarchy = isDefaultHierarchy;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public List<IAxisLevelDescription> getLevels() {
		return levels;
	}

	@Override
	public void setLevels(List<? extends IAxisLevelDescription> levels) {
		// A copy is stored and null becomes an empty list, which keeps levels non-null for
		// validate, clone and addLevel.
		this.levels = levels == null ? new ArrayList<IAxisLevelDescription>() : new ArrayList<IAxisLevelDescription>(levels);
	}

	@Override
	public void addLevel(IAxisLevelDescription level) {
		// This adds to the held list, which after setLevels is this object's own copy.
		levels.add(level);
	}

	@Override
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	@Override
	public Boolean isVisible() {
		return visible == null ? Boolean.TRUE : visible;
	}

	@Override
	public String[] getDefaultMembers() {
		return defaultMembers;
	}

	/** @param defaultMembers the default members */
	public void setDefaultMembers(String[] defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		if (null == name || name.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A hierarchy must have a name.");
		}
		// Level rules apply only to axis hierarchies. Other plugin keys pass even with no levels,
		// and their levels are not validated.
		if (AXIS_PLUGIN_KEY.equals(getPluginKey())) {
			if (levels.isEmpty()) {
				throw new QuartetRuntimeException(getClass().getName() + " --> The hierarchy " + name + " has no level.");
			}
			final Set<String> names = new HashSet<String>();
			for (IAxisLevelDescription level : levels) {
				level.validate(arguments);
				// Uniqueness is by level name, not by property name, so two levels reading the
				// same field are allowed.
				if (!names.add(level.getLevelName())) {
					throw new QuartetRuntimeException(getClass().getName() + " --> The hierarchy " + name
							+ " has two levels named " + level.getLevelName() + ".");
				}
			}
		}
	}

	@Override
	public AxisHierarchyDescription clone() {
		// The levels are deep-cloned and defaultMembers is copied, so the clone can be edited
		// without touching the original. Properties are left to the parent's clone.
		final AxisHierarchyDescription clone = (AxisHierarchyDescription) super.clone();
		clone.levels = new ArrayList<IAxisLevelDescription>(levels.size());
		for (IAxisLevelDescription level : levels) {
			clone.levels.add(level.clone());
		}
		if (null != defaultMembers) {
			clone.defaultMembers = defaultMembers.clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", pluginKey=" + getPluginKey() + ", allMembersEnabled="
				+ allMembersEnabled + ", factless=" + factless + ", visible=" + isVisible() + ", levels=" + levels + "]";
	}
}
