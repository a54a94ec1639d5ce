package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.DimensionDiscovery;
import com.selsaren.pivot.json.discovery.HierarchyDiscovery;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * {@link DimensionDiscoveryBuilder} are utilities for JSON dimension discovery.
 *
 */
public class DimensionDiscoveryBuilder {
	/** Dimension */
	protected String name;
	/**
	 * Fields stay null until their setter is called; build passes them through unchanged.
	 */
	protected String caption;
	protected String description;
	protected IDimension.DimensionType type;
	protected String defaultHierName;
	protected boolean visible;
	protected Set<String> groups;
	protected List<HierarchyDiscovery> hierarchies;

	/**
	 * Helper to generate Dimension key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate Dimension key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}
	
	/**
	 * Helper to generate Dimension key description.
	 * 
	 * @param desc the description.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withDescription(String desc) {
		this.description = desc;
		return this;
	}
	
	/**
	 * Helper to generate Dimension key type.
	 * 
	 * @param type the type.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withType(IDimension.DimensionType type) {
		this.type = type;
		return this;
	}
	
	/**
	 * Helper to generate Dimension key default hierarchy name.
	 * 
	 * @param defaultHierUName the default name.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withDefaultHierarchy(String defaultHierUName) {
		this.defaultHierName = defaultHierUName;
		return this;
	}

	/**
	 * Helper to generate Dimension key visibility.
	 * 
	 * @param visible visibility.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
	/**
	 * Helper to generate Dimension key measure group.
	 * 
	 * @param groups measure group.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withMeasureGroup(Set<String> groups) {
		this.groups = groups;
		return this;
	}

	/**
	 * Helper to generate the hierarchies discoveries of the Dimension.
	 * 
	 * @param hiers the hierarchies.
	 * @return this.
	 */
	public DimensionDiscoveryBuilder withHierarchies(List<IMdxHierarchy> hiers) {
		final List<HierarchyDiscovery> hierarchies = new ArrayList<>();

		for (final IMdxHierarchy hier : hiers) {
			final String name = hier.getName();
			// A hierarchy with no all member is reported as slicing; one that has an all member is
			// not.
			final boolean slicing = MdxUtil.allMemberName(hier) == null;
			final IHierarchyInfo info = hier.getHierarchyInfo();

			final List<IMdxLevel> levels = new ArrayList<>();
			// Levels are copied in index order, so the discovery lists them in the order the
			// hierarchy defines them.
			for (int i = 0; i < hier.getLevelCount(); i++)  {
				levels.add(hier.getLevel(i));
			}

			// Captions and folder names go through the cube's formatter, so each hierarchy's
			// formatter comes from its own cube.
			final ICubeFormatter cubeFormatter = hier.getCube().getCubeFormatter();
			final String caption = cubeFormatter.getHierarchyCaption(
					hier.getDimension().getName(), name);
			final String folder = cubeFormatter.getFolderCaption(
					info.getFolder());
			final String desc = PivotXmlaUtil.getDescription(
					hier.getHierarchyInfo(), null, cubeFormatter);

			final HierarchyDiscovery hierarchy = new HierarchyDiscoveryBuilder()
									.withName(name)
									.withCaption(caption)
									.withDescription(desc)
									.withFolder(folder)
									.withSlicing(slicing)
									.withVisible(info.isVisible())
									.withLevels(levels)
									.build();
			hierarchies.add(hierarchy);
		}
		// Each call replaces any hierarchies set before; it does not append. An empty list gives
		// an empty hierarchy list, not null.
		this.hierarchies = hierarchies;
		return this;
	}
	
	/**
	 * Build the {@link DimensionDiscovery}.
	 * 
	 * @return The {@link DimensionDiscovery}.
	 */
	public DimensionDiscovery build() {
		// The type must be set before build, since its toString is called here and a null type
		// throws. Fields never set are passed through as null, and visible defaults to false.
		return new DimensionDiscovery(name, caption, description, type.toString(),
				defaultHierName, visible, groups, hierarchies);
	}
}
