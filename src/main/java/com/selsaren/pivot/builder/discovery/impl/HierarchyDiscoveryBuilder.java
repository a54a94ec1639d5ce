package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.HierarchyDiscovery;
import com.selsaren.pivot.json.discovery.LevelDiscovery;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * {@link HierarchyDiscoveryBuilder} are utilities for hierarchy discovery.
 *
 */
public class HierarchyDiscoveryBuilder {
	/** Hierarchy */
	protected String name;
	/**
	 * Unset fields reach the discovery as null; slicing and visible default to false.
	 */
	protected String caption;
	protected boolean slicing;
	protected String description;
	protected boolean visible;
	protected String folder;
	protected List<LevelDiscovery> levels;

	/**
	 * Helper to generate Hierarchy key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate Hierarchy key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * Helper to generate Hierarchy slicing.
	 * 
	 * @param slicing whether the hierarchy is slicing.
	 * 
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withSlicing(boolean slicing) {
		this.slicing = slicing;
		return this;
	}
	
	/**
	 * Helper to generate Hierarchy description.
	 * 
	 * @param desc the description.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withDescription(String desc) {
		this.description = desc;
		return this;
	}
	
	/**
	 * Helper to generate Hierarchy key visibility.
	 * 
	 * @param visible visibility.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
	
	/**
	 * Helper to generate Hierarchy key folder.
	 * 
	 * @param folder the folder.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/**
	 * Helper to generate level discoveries.
	 * 
	 * @param lvls the levels.
	 * @return this.
	 */
	public HierarchyDiscoveryBuilder withLevels(List<IMdxLevel> lvls) {
		// Each call replaces the previous levels; the list keeps the input order.
		final List<LevelDiscovery> levels = new ArrayList<>(lvls.size());

		for (final IMdxLevel lvl : lvls) {
			// The formatter is taken from each level's own cube, so levels from different cubes
			// are each captioned by their own formatter.
			final ICubeFormatter cubeFormatter = lvl.getHierarchy().getCube().getCubeFormatter();
			final String name = lvl.getName();
			final String desc = PivotXmlaUtil.getDescription(lvl.getLevelInfo(), null, cubeFormatter);
			// The caption is looked up by dimension name, hierarchy name and level name together,
			// so the same level name in two hierarchies can get different captions.
			final String caption = cubeFormatter.getLevelCaption(
					lvl.getHierarchy().getDimension().getName(),
					lvl.getHierarchy().getName(), name);

			final LevelDiscovery level = new LevelDiscoveryBuilder().withName(name)
									.withCaption(caption)
									.withDescription(desc)
									.withType(lvl.getLevelInfo().getLevelType())
									.build();
			levels.add(level);
		}
		this.levels = levels;
		return this;
	}
	
	/**
	 * Build the {@link HierarchyDiscovery}.
	 * 
	 * @return The {@link HierarchyDiscovery}.
	 */
	public HierarchyDiscovery build() {
		return new HierarchyDiscovery(name, caption, slicing, description, visible, folder, levels);
	}
}
