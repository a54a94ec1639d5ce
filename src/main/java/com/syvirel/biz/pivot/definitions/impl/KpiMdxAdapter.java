package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiExpression;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Shows a KPI description as MDX sees it: the caption defaults to the name, and the period the KPI
 * is valid for ({@link #getDuring()}, like "3 days") gives the MDX expressions of its start (now)
 * and of its expiry (now plus the period).
 */
public class KpiMdxAdapter implements IKpiDescription {
	private static final long serialVersionUID = 3168795591623418170L;

	/** The adapted description. */
	protected final IKpiDescription kpi;

	/**
	 * Adapts a description.
	 *
	 * @param kpi the description
	 */
	public KpiMdxAdapter(IKpiDescription kpi) {
		// The description is kept, not copied, so later changes to it show through this adapter.
		this.kpi = kpi;
	}

	/** A plain MDX expression without format string. */
	protected static class Expression implements IKpiExpression {
		/** The expression. */
		protected final String expression;

		/** @param expression the expression */
		protected Expression(String expression) {
			this.expression = expression;
		}

		@Override
		public String getExpression() {
			return expression;
		}

		@Override
		public String getFormatString() {
			// Start and expiry carry no format, so this is always null.
			return null;
		}
	}

	/**
	 * The start of the KPI: now.
	 *
	 * @return the MDX expression of the start, null when the KPI has no period
	 */
	public IKpiExpression getStart() {
		// Any non-null period gives a start, even one that getExpiry would reject.
		return null == getDuring() ? null : new Expression("Now()");
	}

	/**
	 * The expiry of the KPI: now plus its period.
	 *
	 * @return the MDX expression of the expiry, null when the KPI has no period
	 */
	public IKpiExpression getExpiry() {
		final String during = getDuring();
		if (null == during) {
			return null;
		}
		// A period that does not match DURING_PATTERN fails here when used, as well as in
		// validate. For "3 days", with group 1 the number and group 2 the unit, the result is
		// DateAdd("d", 3, Now()).
		final Matcher matcher = DURING_PATTERN.matcher(during);
		if (!matcher.matches()) {
			throw new QuartetRuntimeException("The period of the KPI " + getUniqueName() + " is not a number followed by a unit: " + during);
		}
		return new Expression("DateAdd(\"" + interval(matcher.group(2)) + "\", " + matcher.group(1) + ", Now())");
	}

	/**
	 * The MDX interval of a unit of time.
	 *
	 * @param unit a unit, like "day", "days", "h"
	 * @return the interval of the DateAdd function
	 */
	protected static String interval(String unit) {
		// Lowercased with Locale.ROOT so the result does not depend on the default locale. Units
		// match by prefix, so "h", "hr" and "hours" all give "h". The tests run in order, with
		// "mo" for months ahead of "mi" for minutes. A bare "m" means months, so minutes need
		// "mi..." or a bare "n", the DateAdd code for minutes.
		final String u = unit.toLowerCase(Locale.ROOT);
		if (u.startsWith("y")) {
			return "yyyy";
		} else if (u.startsWith("q")) {
			return "q";
		} else if (u.startsWith("mo")) {
			return "m";
		} else if (u.startsWith("w")) {
			return "ww";
		} else if (u.startsWith("d")) {
			return "d";
		} else if (u.startsWith("h")) {
			return "h";
		} else if (u.startsWith("mi") || u.equals("n")) {
			return "n";
		} else if (u.startsWith("s")) {
			return "s";
		} else if (u.equals("m")) {
			return "m";
		}
		// Any other unit, such as "ms" or "x", throws.
		throw new QuartetRuntimeException("Unknown unit of time in a KPI period: " + unit);
	}

	@Override
	public String getUniqueName() {
		return kpi.getUniqueName();
	}

	@Override
	public String getMeasureGroup() {
		return kpi.getMeasureGroup();
	}

	@Override
	public String getParent() {
		return kpi.getParent();
	}

	@Override
	public String getCaption() {
		// Only a null caption falls back to the unique name; an empty caption is kept.
		return null == kpi.getCaption() ? kpi.getUniqueName() : kpi.getCaption();
	}

	@Override
	public String getDescription() {
		return kpi.getDescription();
	}

	@Override
	public String getDisplayFolder() {
		return kpi.getDisplayFolder();
	}

	@Override
	public String getWeight() {
		return kpi.getWeight();
	}

	@Override
	public IKpiValueDescription getValue() {
		return kpi.getValue();
	}

	@Override
	public IKpiGoalDescription getGoal() {
		return kpi.getGoal();
	}

	@Override
	public IKpiStatusDescription getStatus() {
		return kpi.getStatus();
	}

	@Override
	public IKpiTrendDescription getTrend() {
		return kpi.getTrend();
	}

	@Override
	public String getDuring() {
		return kpi.getDuring();
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		kpi.validate(arguments);
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return kpi.getUnresolvedImports();
	}

	@Override
	public KpiMdxAdapter clone() {
		// Wraps a clone of the description rather than the same instance.
		return new KpiMdxAdapter(kpi.clone());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + kpi + "]";
	}
}
