package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.SetDiscovery;

/**
 *
 * {@link SetDiscoveryBuilder} are utilities for set discovery.
 *
 */
public class SetDiscoveryBuilder {
	/** Set */
	protected String name;
	/**
	 * Fields not set are passed on as null.
	 */
	protected String caption;
	protected String description;
	protected String expression;
	protected String folder;

	/**
	 * Helper to generate set key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public SetDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate set key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public SetDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * Helper to generate set key description.
	 * 
	 * @param desc the description.
	 * @return this.
	 */
	public SetDiscoveryBuilder withDescription(String desc) {
		this.description = desc;
		return this;
	}

	/**
	 * Helper to generate set key expression.
	 * 
	 * @param expression expression.
	 * @return this.
	 */
	public SetDiscoveryBuilder withExpression(String expression) {
		this.expression = expression;
		return this;
	}

	/**
	 * Helper to generate set key folder.
	 * 
	 * @param folder the folder.
	 * @return this.
	 */
	public SetDiscoveryBuilder withFolder(String folder) {
		this.folder = folder;
		return this;
	}
	
	/**
	 * Build the {@link SetDiscovery}.
	 * 
	 * @return The {@link SetDiscovery}.
	 */
	public SetDiscovery build() {
		// All five arguments are strings in the order name, caption, description, expression,
		// folder, so a swap would still compile.
		return new SetDiscovery(name, caption, description, 
				expression, folder);
	}
}
