package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.MeasureGroupDiscovery;

/**
 *
 * {@link MeasureGroupDiscoveryBuilder} are utilities for measureGroup discovery.
 *
 */
public class MeasureGroupDiscoveryBuilder {
	/** MeasureGroup */
	protected String name;
	/**
	 * Fields not set are passed on as null.
	 */
	protected String caption;
	protected String description;

	/**
	 * Helper to generate measureGroup key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public MeasureGroupDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate measureGroup key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public MeasureGroupDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * Helper to generate measureGroup key description.
	 * 
	 * @param description the description.
	 * @return this.
	 */
	public MeasureGroupDiscoveryBuilder withDescription(String description) {
		this.description = description;
		return this;
	}
	
	/**
	 * Build the {@link MeasureGroupDiscovery}.
	 * 
	 * @return The {@link MeasureGroupDiscovery}.
	 */
	public MeasureGroupDiscovery build() {
		// No field is checked; the arguments go in the order name, caption, description.
		return new MeasureGroupDiscovery(
				name,
				caption,
				description
				);
	}
}
