package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.MeasureDiscovery;

/**
 *
 * {@link MeasureDiscoveryBuilder} are utilities for measure discovery.
 *
 */
public class MeasureDiscoveryBuilder {
	/** Measure */
	protected String name;
	/**
	 * Unset fields are passed on as null, and visible defaults to false.
	 */
	protected String caption;
	protected String description;
	protected String formatString;
	protected String folder;
	protected String type;
	protected String expression;
	protected boolean visible;
	protected String measureGroup;

	/**
	 * Helper to generate measure key name.
	 * @param name the name.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate measure key caption.
	 * @param caption the caption.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}
	
	/**
	 * Helper to generate measure key description.
	 * @param description the description.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withDescription(String description) {
		this.description = description;
		return this;
	}
	
	/**
	 * Helper to generate measure key formatString.
	 * @param formatString the formatString.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withFormatString(String formatString) {
		this.formatString = formatString;
		return this;
	}
	
	/**
	 * Helper to generate measure key folder.
	 * @param folder the folder.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withFolder(String folder) {
		this.folder = folder;
		return this;
	}
	
	/**
	 * Helper to generate measure key type.
	 * @param type the type.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withType(String type) {
		this.type = type;
		return this;
	}
	/**
	 * Helper to generate measure key expression.
	 * @param expression expression.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withExpression(String expression) {
		this.expression = expression;
		return this;
	}
	
	/**
	 * Helper to generate measure key visibility.
	 * @param visible visible.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
	/**
	 * Helper to generate measure key measure group.
	 * @param measureGroup measure group.
	 * @return this.
	 */
	public MeasureDiscoveryBuilder withMeasureGroup(String measureGroup) {
		this.measureGroup = measureGroup;
		return this;
	}
	
	/**
	 * Build the {@link MeasureDiscovery}.
	 * 
	 * @return The {@link MeasureDiscovery}.
	 */
	public MeasureDiscovery build() {
		// The constructor takes type and expression right after caption, with folder last. This
		// order differs from the field order, and since all but visible are strings, a swap would
		// still compile.
		return new MeasureDiscovery(
				name, 
				caption, 
				type, 
				expression, 
				description, 
				formatString, 
				visible, 
				measureGroup, 
				folder);
	}
}
