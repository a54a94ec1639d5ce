package com.selsaren.pivot.json.discovery;

/**
 * A named set of a cube.
 */
public class SetDiscovery extends ADescribedDiscovery {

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
		super(name, caption, description);
		// The set expression is kept as text and is not parsed here. The folder is a plain name.
		this.expression = expression;
		this.folder = folder;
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
		// Prints the expression in full, so a long set expression gives a long string.
		return "SetDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + ", " + "expression=" + expression + ", " + "folder=" + folder + "]";
	}
}
