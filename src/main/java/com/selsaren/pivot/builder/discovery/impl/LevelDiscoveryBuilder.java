package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.LevelDiscovery;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

/**
 *
 * {@link LevelDiscoveryBuilder} are utilities for level discovery.
 *
 */
public class LevelDiscoveryBuilder {
	/** Level */
	protected String name;
	/**
	 * Fields stay null until set; build needs only the type to be non-null.
	 */
	protected String caption;
	protected String description;
	protected ILevelInfo.LevelType type;

	/**
	 * Helper to generate level key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public LevelDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate level key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public LevelDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}
	
	/**
	 * Helper to generate level key description.
	 * 
	 * @param desc the description.
	 * @return this.
	 */
	public LevelDiscoveryBuilder withDescription(String desc) {
		this.description = desc;
		return this;
	}

	/**
	 * Helper to generate level key type.
	 * 
	 * @param type the type.
	 * @return this.
	 */
	public LevelDiscoveryBuilder withType(ILevelInfo.LevelType type) {
		this.type = type;
		return this;
	}
	
	/**
	 * Build the {@link LevelDiscovery}.
	 * 
	 * @return The {@link LevelDiscovery}.
	 */
	public LevelDiscovery build() {
		// A level built without withType throws here, because toString is called on the null type.
		return new LevelDiscovery(name, caption, description, type.toString());
	}
}
