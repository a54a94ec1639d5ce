package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.KpiGoalDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.KpiStatusDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.KpiTrendDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.KpiValueDescriptionAdapter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IKpiDescription}: a key performance indicator, its value, goal,
 * status and trend expressions. In an MDX context a KPI is kept as a map of strings, one entry for
 * each {@link KpiProperty}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "kpi")
@XmlType(name = "kpi")
public class KpiDescription implements IKpiDescription {
	private static final long serialVersionUID = -5335893061394733893L;

	/** The properties of a KPI, as they are named in an MDX context. */
	public enum KpiProperty {
		/** The unique name. */
		NAME("name"),
		/** The measure group. */
		MEASURE_GROUP("measureGroup"),
		/** The parent KPI. */
		PARENT("parent"),
		/** The caption. */
		CAPTION("caption"),
		/** The description. */
		DESCRIPTION("description"),
		/** The display folder. */
		DISPLAY_FOLDER("displayFolder"),
		/** The weight expression. */
		WEIGHT("weight"),
		/** The value expression. */
		VALUE("value"),
		/** The format string of the value. */
		VALUE_FORMAT_STRING("valueFormatString"),
		/** The goal expression. */
		GOAL("goal"),
		/** The format string of the goal. */
		GOAL_FORMAT_STRING("goalFormatString"),
		/** The status expression. */
		STATUS("status"),
		/** The graphic of the status. */
		STATUS_GRAPHIC("statusGraphic"),
		/** The trend expression. */
		TREND("trend"),
		/** The graphic of the trend. */
		TREND_GRAPHIC("trendGraphic"),
		/** The period the KPI is valid for. */
		DURING("during");

		/** The name of the property in an MDX context. */
		private final String name;

		KpiProperty(String name) {
			this.name = name;
		}

		/** @return the name of the property in an MDX context */
		public String getName() {
			return name;
		}

		/**
		 * The property of a name.
		 *
		 * @param name the name of a property in an MDX context
		 * @return the property
		 * @throws IllegalArgumentException for an unknown name
		 */
		public static KpiProperty fromName(String name) {
			// Names are matched exactly and case-sensitively, so "Caption" does not match
			// "caption". A null name matches nothing and also throws.
			for (KpiProperty p : values()) {
				if (p.name.equals(name)) {
					return p;
				}
			}
			throw new IllegalArgumentException("Unknown KPI property: " + name);
		}
	}

	/** The unique name. */
	@XmlAttribute(name = "name", required = true)
	protected String uniqueName;

	/** The measure group. */
	@XmlAttribute(name = "measureGroup")
	protected String measureGroup;

	/** The parent KPI. */
	@XmlAttribute(name = "parent")
	protected String parent;

	/** The caption. */
	@XmlAttribute(name = "caption")
	protected String caption;

	/** The description. */
	@XmlAttribute(name = "description")
	protected String description;

	/** The display folder. */
	@XmlAttribute(name = "displayFolder")
	protected String displayFolder;

	/** The weight expression. */
	@XmlAttribute(name = "weight")
	protected String weight;

	/** The period the KPI is valid for, like "3 days". */
	@XmlAttribute(name = "during")
	protected String during;

	/** The value. */
	@XmlElement(name = "value")
	@XmlJavaTypeAdapter(KpiValueDescriptionAdapter.class)
	protected IKpiValueDescription value;

	/** The goal. */
	@XmlElement(name = "goal")
	@XmlJavaTypeAdapter(KpiGoalDescriptionAdapter.class)
	protected IKpiGoalDescription goal;

	/** The status. */
	@XmlElement(name = "status")
	@XmlJavaTypeAdapter(KpiStatusDescriptionAdapter.class)
	protected IKpiStatusDescription status;

	/** The trend. */
	@XmlElement(name = "trend")
	@XmlJavaTypeAdapter(KpiTrendDescriptionAdapter.class)
	protected IKpiTrendDescription trend;

	/** Builds an empty description. */
	public KpiDescription() {
	}

	/**
	 * Builds the description of a KPI.
	 *
	 * @param uniqueName the unique name
	 * @param value the value expression
	 */
	public KpiDescription(String uniqueName, String value) {
		this.uniqueName = uniqueName;
		// The format string starts unset. set(VALUE_FORMAT_STRING, ...) can add it later.
		this.value = new KpiValueDescription(value, null);
	}

	/**
	 * Sets a property.
	 *
	 * @param property the property
	 * @param propertyValue its value
	 */
	public void set(KpiProperty property, String propertyValue) {
		// An expression and its format string, or an expression and its graphic, are the two
		// halves of one part. Each case builds a new part that keeps the other half, so the halves
		// can be set in either order. If a format string or graphic is set first, the part has a
		// null expression. Parts are replaced, never changed, which lets clone share them. A null
		// property makes the switch throw NullPointerException.
		switch (property) {
		case NAME:
			uniqueName = propertyValue;
			break;
		case MEASURE_GROUP:
			measureGroup = propertyValue;
			break;
		case PARENT:
			parent = propertyValue;
			break;
		case CAPTION:
			caption = propertyValue;
			break;
		case DESCRIPTION:
			description = propertyValue;
			break;
		case DISPLAY_FOLDER:
			displayFolder = propertyValue;
			break;
		case WEIGHT:
			weight = propertyValue;
			break;
		case DURING:
			during = propertyValue;
			break;
		case VALUE:
			value = new KpiValueDescription(propertyValue, value == null ? null : value.getFormatString());
			break;
		case VALUE_FORMAT_STRING:
			value = new KpiValueDescription(value == null ? null : value.getExpression(), propertyValue);
			break;
		case GOAL:
			goal = new KpiGoalDescription(propertyValue, goal == null ? null : goal.getFormatString());
			break;
		case GOAL_FORMAT_STRING:
			goal = new KpiGoalDescription(goal == null ? null : goal.getExpression(), propertyValue);
			break;
		case STATUS:
			status = new KpiStatusDescription(propertyValue, status == null ? null : status.getGraphic());
			break;
		case STATUS_GRAPHIC:
			status = new KpiStatusDescription(status == null ? null : status.getExpression(), propertyValue);
			break;
		case TREND:
			trend = new KpiTrendDescription(propertyValue, trend == null ? null : trend.getGraphic());
			break;
		case TREND_GRAPHIC:
			trend = new KpiTrendDescription(trend == null ? null : trend.getExpression(), propertyValue);
			break;
		// Reached only by a constant added to KpiProperty without a matching case here.
		default:
			throw new IllegalArgumentException("Unknown KPI property: " + property);
		}
	}

	/**
	 * The properties of a KPI, as stored in an MDX context: one entry for each property set.
	 *
	 * @param kpi a KPI
	 * @return its properties, by name
	 */
	public static Map<String, String> asContext(IKpiDescription kpi) {
		// Null properties get no entry. A part whose two halves are both null therefore leaves no
		// trace, and fromContext gives it back as a null part.
		final Map<String, String> map = new HashMap<String, String>();
		put(map, KpiProperty.NAME, kpi.getUniqueName());
		put(map, KpiProperty.MEASURE_GROUP, kpi.getMeasureGroup());
		put(map, KpiProperty.PARENT, kpi.getParent());
		put(map, KpiProperty.CAPTION, kpi.getCaption());
		put(map, KpiProperty.DESCRIPTION, kpi.getDescription());
		put(map, KpiProperty.DISPLAY_FOLDER, kpi.getDisplayFolder());
		put(map, KpiProperty.WEIGHT, kpi.getWeight());
		put(map, KpiProperty.DURING, kpi.getDuring());
		if (null != kpi.getValue()) {
			put(map, KpiProperty.VALUE, kpi.getValue().getExpression());
			put(map, KpiProperty.VALUE_FORMAT_STRING, kpi.getValue().getFormatString());
		}
		if (null != kpi.getGoal()) {
			put(map, KpiProperty.GOAL, kpi.getGoal().getExpression());
			put(map, KpiProperty.GOAL_FORMAT_STRING, kpi.getGoal().getFormatString());
		}
		if (null != kpi.getStatus()) {
			put(map, KpiProperty.STATUS, kpi.getStatus().getExpression());
			put(map, KpiProperty.STATUS_GRAPHIC, kpi.getStatus().getGraphic());
		}
		if (null != kpi.getTrend()) {
			put(map, KpiProperty.TREND, kpi.getTrend().getExpression());
			put(map, KpiProperty.TREND_GRAPHIC, kpi.getTrend().getGraphic());
		}
		return map;
	}

	/**
	 * Builds a KPI from its properties in an MDX context.
	 *
	 * @param context the properties, by name
	 * @return the KPI
	 */
	public static KpiDescription fromContext(Map<String, String> context) {
		// Entries may come in any order, since set keeps the other half of each part. A key that
		// is not a KpiProperty name throws IllegalArgumentException. An empty map gives a KPI that
		// fails validate for lack of a name.
		final KpiDescription kpi = new KpiDescription();
		for (Map.Entry<String, String> e : context.entrySet()) {
			kpi.set(KpiProperty.fromName(e.getKey()), e.getValue());
		}
		return kpi;
	}

	/**
	 * Skips nulls, so asContext never maps a name to null.
	 */
	private static void put(Map<String, String> map, KpiProperty property, String value) {
		if (null != value) {
			map.put(property.getName(), value);
		}
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	/** @param uniqueName the unique name */
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public String getMeasureGroup() {
		return measureGroup;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDisplayFolder() {
		return displayFolder;
	}

	@Override
	public String getWeight() {
		return weight;
	}

	@Override
	public IKpiValueDescription getValue() {
		return value;
	}

	@Override
	public IKpiGoalDescription getGoal() {
		return goal;
	}

	@Override
	public IKpiStatusDescription getStatus() {
		return status;
	}

	@Override
	public IKpiTrendDescription getTrend() {
		return trend;
	}

	@Override
	public String getDuring() {
		return during;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// A name made only of blanks counts as missing. The value is the one required part; goal,
		// status and trend are checked only when present.
		if (null == uniqueName || uniqueName.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A KPI must have a unique name.");
		}
		if (null == value) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The KPI " + uniqueName + " must have a value.");
		}
		value.validate(arguments);
		if (null != goal) {
			goal.validate(arguments);
		}
		if (null != status) {
			status.validate(arguments);
		}
		if (null != trend) {
			trend.validate(arguments);
		}
		// KpiMdxAdapter.getExpiry matches the same DURING_PATTERN, taking group 1 as the number
		// and group 2 as the unit. A null period means the KPI has no start or expiry.
		if (null != during && !DURING_PATTERN.matcher(during).matches()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The period of the KPI " + uniqueName
					+ " is not a number followed by a unit: " + during);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// A KPI refers to no import, so this list is always empty.
		return Collections.emptyList();
	}

	@Override
	public KpiDescription clone() {
		// The parts are immutable once built, so they are shared.
		try {
			// The copy shares its parts with this one. Since set replaces a part instead of
			// changing it, a set on either object does not affect the other.
			return (KpiDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Goes through asContext, so unset properties are left out.
		return getClass().getSimpleName() + " " + asContext(this);
	}
}
