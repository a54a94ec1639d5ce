package com.selsaren.pivot.json.discovery;

/**
 * A KPI of a cube.
 */
public class KpiDiscovery extends ADescribedDiscovery {

	/** The folder */
	protected String folder;

	/** The measure group */
	protected String measureGroup;

	/** The value expression */
	protected String valueMeasure;

	/** The goal expression */
	protected String goalMeasure;

	/** The status expression */
	protected String statusMeasure;

	/** The trend expression */
	protected String trendMeasure;

	/** The status graphic */
	protected String statusGraphic;

	/** The trend graphic */
	protected String trendGraphic;

	/** The weight expression */
	protected String weight;

	/** The parent KPI */
	protected String parent;

	/** The start of the KPI */
	protected String start;

	/** The expiry of the KPI */
	protected String expiry;

	/** Constructor for serialization */
	public KpiDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param description the description
	 * @param folder the folder
	 * @param measureGroup the measure group
	 * @param valueMeasure the value expression
	 * @param goalMeasure the goal expression
	 * @param statusMeasure the status expression
	 * @param trendMeasure the trend expression
	 * @param statusGraphic the status graphic
	 * @param trendGraphic the trend graphic
	 * @param weight the weight expression
	 * @param parent the parent KPI
	 * @param start the start of the KPI
	 * @param expiry the expiry of the KPI
	 */
	public KpiDiscovery(String name, String caption, String description, String folder, String measureGroup, String valueMeasure, String goalMeasure, String statusMeasure, String trendMeasure, String statusGraphic, String trendGraphic, String weight, String parent, String start, String expiry) {
		// Fifteen arguments in a row share one type, so a swapped pair still compiles. The
		// assignments below follow the parameter order exactly.
		super(name, caption, description);
		this.folder = folder;
		// Names the measure group as a string. It is not linked to a MeasureGroupDiscovery object.
		this.measureGroup = measureGroup;
		// The value, goal, status and trend fields hold expressions as text, despite their Measure
		// names. Nothing here parses them.
		this.valueMeasure = valueMeasure;
		this.goalMeasure = goalMeasure;
		this.statusMeasure = statusMeasure;
		this.trendMeasure = trendMeasure;
		// Graphic names are stored as text and are not checked here.
		this.statusGraphic = statusGraphic;
		this.trendGraphic = trendGraphic;
		this.weight = weight;
		// Parent names another KPI as a string rather than as an object, so KPIs are not nested in
		// the JSON.
		this.parent = parent;
		// Start and expiry are plain strings, not dates. Their format is left to whoever writes
		// and reads them.
		this.start = start;
		this.expiry = expiry;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getMeasureGroup() {
		return measureGroup;
	}

	public void setMeasureGroup(String measureGroup) {
		this.measureGroup = measureGroup;
	}

	public String getValueMeasure() {
		return valueMeasure;
	}

	public void setValueMeasure(String valueMeasure) {
		this.valueMeasure = valueMeasure;
	}

	public String getGoalMeasure() {
		return goalMeasure;
	}

	public void setGoalMeasure(String goalMeasure) {
		this.goalMeasure = goalMeasure;
	}

	public String getStatusMeasure() {
		return statusMeasure;
	}

	public void setStatusMeasure(String statusMeasure) {
		this.statusMeasure = statusMeasure;
	}

	public String getTrendMeasure() {
		return trendMeasure;
	}

	public void setTrendMeasure(String trendMeasure) {
		this.trendMeasure = trendMeasure;
	}

	public String getStatusGraphic() {
		return statusGraphic;
	}

	public void setStatusGraphic(String statusGraphic) {
		this.statusGraphic = statusGraphic;
	}

	public String getTrendGraphic() {
		return trendGraphic;
	}

	public void setTrendGraphic(String trendGraphic) {
		this.trendGraphic = trendGraphic;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	@Override
	public String toString() {
		// Prints all fifteen fields in constructor order.
		return "KpiDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "description=" + description + ", " + "folder=" + folder + ", " + "measureGroup=" + measureGroup + ", " + "valueMeasure=" + valueMeasure + ", " + "goalMeasure=" + goalMeasure + ", " + "statusMeasure=" + statusMeasure + ", " + "trendMeasure=" + trendMeasure + ", " + "statusGraphic=" + statusGraphic + ", " + "trendGraphic=" + trendGraphic + ", " + "weight=" + weight + ", " + "parent=" + parent + ", " + "start=" + start + ", " + "expiry=" + expiry + "]";
	}
}
