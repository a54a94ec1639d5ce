package com.selsaren.pivot.json.discovery;

/**
 * A measure of a cube.
 */
public class MeasureDiscovery extends ANamedDiscovery {

	/** The type of the values */
	protected String type;

	/** The expression of a calculated measure */
	protected String expression;

	/** The description */
	protected String description;

	/** The format string */
	protected String formatString;

	/** True if the measure is visible */
	protected boolean visible;

	/** The measure group */
	protected String measureGroup;

	/** The folder */
	protected String folder;

	/** Constructor for serialization */
	public MeasureDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param type the type of the values
	 * @param expression the expression of a calculated measure
	 * @param description the description
	 * @param formatString the format string
	 * @param visible true if the measure is visible
	 * @param measureGroup the measure group
	 * @param folder the folder
	 */
	public MeasureDiscovery(String name, String caption, String type, String expression, String description, String formatString, boolean visible, String measureGroup, String folder) {
		// Extends ANamedDiscovery rather than ADescribedDiscovery, so it declares description
		// itself. Here description is the fifth argument, not the third as in the described
		// classes.
		super(name, caption);
		this.type = type;
		// Per its comment, this holds the expression of a calculated measure. Nothing here ties it
		// to the type field.
		this.expression = expression;
		this.description = description;
		this.formatString = formatString;
		// False after the no-argument constructor until set.
		this.visible = visible;
		// Measure group and folder are names held as strings, not links to MeasureGroupDiscovery
		// objects.
		this.measureGroup = measureGroup;
		this.folder = folder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getMeasureGroup() {
		return measureGroup;
	}

	public void setMeasureGroup(String measureGroup) {
		this.measureGroup = measureGroup;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public String toString() {
		return "MeasureDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "type=" + type + ", " + "expression=" + expression + ", " + "description=" + description + ", " + "formatString=" + formatString + ", " + "visible=" + visible + ", " + "measureGroup=" + measureGroup + ", " + "folder=" + folder + "]";
	}
}
