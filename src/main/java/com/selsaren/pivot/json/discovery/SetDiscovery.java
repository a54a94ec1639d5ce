package com.selsaren.pivot.json.discovery;

/**
 * A named set of a cube.
 */
public class SetDiscovery {

	/** The name */
	protected String name;

	/** The caption */
	protected String caption;

	/** The description */
	protected String description;

	/** The expression */
	protected String expression;

	/** The folder */
	protected String folder;

	/** Constructor for serialization */
	public SetDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 * @param expression the expression
	 * @param folder the folder
	 */
	public SetDiscovery(String name, String caption, String description, String expression, String folder) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.expression = expression;
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public String toString() {
		return "SetDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + ", " + "expression=" + expression + ", " + "folder=" + folder + "]";
	}
}
