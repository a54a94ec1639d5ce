package com.selsaren.pivot.json.discovery;

/**
 * A property of the context values that a client may set: its name and its type.
 */
public class ContextValueDiscovery {

	/** The name of the property */
	protected String name;

	/** The type of the property */
	protected String type;

	/** Constructor for serialization */
	public ContextValueDiscovery() {
	}

	/**
	 * @param name the name of the property
	 * @param type the type of the property
	 */
	public ContextValueDiscovery(String name, String type) {
		// Describes a property clients may set, not its value. The values themselves are
		// JsonContextValue objects.
		this.name = name;
		// The type is a plain string, and nothing here checks it against a list of types.
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ContextValueDiscovery [" + "name=" + name + ", " + "type=" + type + "]";
	}
}
