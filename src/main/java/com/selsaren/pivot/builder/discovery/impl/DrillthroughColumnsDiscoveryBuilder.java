package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.DrillthroughColumnDiscovery;

/**
 *
 * {@link DrillthroughColumnsDiscoveryBuilder} are utilities for JSON drillthroughcolumns discovery.
 *
 */
public class DrillthroughColumnsDiscoveryBuilder {
	/** DrillthroughColumns */
	protected String name;
	/**
	 * Unset fields are passed to the discovery as null, and visible defaults to false.
	 */
	protected String caption;
	protected boolean visible;
	protected String type;
	protected String format;

	/**
	 * Helper to generate DrillthroughColumns key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public DrillthroughColumnsDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate DrillthroughColumns key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public DrillthroughColumnsDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}
	
	/**
	 * Helper to generate DrillthroughColumns key visibility.
	 * 
	 * @param visible the visible.
	 * @return this.
	 */
	public DrillthroughColumnsDiscoveryBuilder withVisibility(boolean visible) {
		this.visible = visible;
		return this;
	}

	/**
	 * Helper to generate DrillthroughColumns key format.
	 * 
	 * @param format the format.
	 * @return this.
	 */
	public DrillthroughColumnsDiscoveryBuilder withFormat(String format) {
		this.format = format;
		return this;
	}
	
	/**
	 * Helper to generate DrillthroughColumns key type.
	 * 
	 * @param type the type.
	 * @return this.
	 */
	public DrillthroughColumnsDiscoveryBuilder withType(String type) {
		this.type = type;
		return this;
	}
	
	/**
	 * Build the {@link DrillthroughColumnDiscovery}.
	 * 
	 * @return The {@link DrillthroughColumnDiscovery}.
	 */
	public DrillthroughColumnDiscovery build() {
		// No field is checked here; the constructor's argument order is name, caption, visible,
		// type, format, which differs from the field order.
		return new DrillthroughColumnDiscovery(name, caption, visible, type, format);
	}
}
