package com.selsaren.pivot.json.discovery;

import java.util.List;

/**
 * A catalog and its cubes.
 */
public class CatalogDiscovery {

	/** The name */
	protected String name;

	/** The cubes */
	protected List<CubeDiscovery> cubes;

	/** Constructor for serialization */
	public CatalogDiscovery() {
	}

	/**
	 * @param name the name
	 * @param cubes the cubes
	 */
	public CatalogDiscovery(String name, List<CubeDiscovery> cubes) {
		this.name = name;
		// The list is held, not copied, so later changes by the caller show through getCubes.
		this.cubes = cubes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CubeDiscovery> getCubes() {
		return cubes;
	}

	public void setCubes(List<CubeDiscovery> cubes) {
		this.cubes = cubes;
	}

	@Override
	public String toString() {
		// Prints each cube in full through its own toString, so output grows with the catalog.
		return "CatalogDiscovery [" + "name=" + name + ", " + "cubes=" + cubes + "]";
	}
}
