/*
 * Holds the four parts of one hierarchy's default member and builds a DefaultMemberDiscovery from
 * them. The fields are public and set by chained calls. build passes the stored list references,
 * and any field never set as null.
 */
package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.DefaultMemberDiscovery;

import java.util.List;

/**
 * DefaultMember.
 */
public class DefaultMemberDiscoveryBuilder {

	/** Dimension */
	public String dimension;
	/** Hierarchy */
	public String hierarchy;
	/** Member path */
	public List<String> path;
	/** Member caption path */
	public List<String> captionPath;

	public DefaultMemberDiscoveryBuilder withDimension(String dimension) {
		this.dimension = dimension;
		return this;
	}

	public DefaultMemberDiscoveryBuilder withHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
		return this;
	}

	public DefaultMemberDiscoveryBuilder withPath(List<String> path) {
		this.path = path;
		return this;
	}

	public DefaultMemberDiscoveryBuilder withCaptionPath(List<String> captionPath) {
		this.captionPath = captionPath;
		return this;
	}

	public DefaultMemberDiscovery build() {
		return new DefaultMemberDiscovery(this.dimension, this.hierarchy, this.path, this.captionPath);
	}

}
