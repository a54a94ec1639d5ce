package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValueDiscreteRange;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Translator for a discrete range value. Parsed values must lie in [min, max], and min, max and
 * step are fixed at construction.
 */
public abstract class ADiscreteRangeContextValueTranslator
		extends DoubleContextValueTranslator<IContextValueDiscreteRange> {

	/** serialVersionUID */
	private static final long serialVersionUID = 721968356880488628L;

	/** Separator */
	protected static final String SEPARATOR = ",";

	/**
	 * Maximum of the range
	 * @serial
	 */
	protected final double max;

	/**
	 * Minimum of the range
	 * @serial
	 */
	protected final double min;

	/**
	 * Range step
	 * @serial
	 */
	protected final double step;

	/**
	 * Description of the range : RANGE(min,max,step)
	 * @serial
	 */
	protected final String desc;

	/**
	 * Constructor.
	 *
	 * @param min     Lowest val
	 * @param max     Highest val
	 * @param step    Step between packs and rounded val
	 */
	public ADiscreteRangeContextValueTranslator(double min, double max, double step) {
		validateAttributes(Objects.requireNonNull(min), Objects.requireNonNull(max), Objects.requireNonNull(step));

		this.min = min;
		this.max = max;
		this.step = step;
		this.desc = makeDescription(min, max, step);
	}

	/**
	 * Check the min, max, step attributes.
	 *
	 * @param min Lowest val
	 * @param max Highest val
	 * @param step Step between packs and rounded val
	 */
	protected static void validateAttributes(double min, double max, double step) {
		// Negated comparisons also reject NaN, since every comparison with NaN is false. For
		// example, min=0 with max=10 passes, and min=max=5 fails.
		if (!(min < max)) {
			throw new IllegalArgumentException("Invalid values for min, max attributes: min=" + min + ", max=" + max + ".");
		}
		if (!(step > 0)) {
			throw new IllegalArgumentException("Step attribute must be positive.");
		}
		// For example, min=0 and max=10 accept a step of 10 but reject a step of 10.5.
		if (!(step <= max - min)) {
			throw new IllegalArgumentException("Step attribute must not exceed the range width.");
		}
	}

	/**
	 * Build the string description of a context value.
	 * @param min lower value
	 * @param max upper value
	 * @param step value step
	 * @return a description string
	 */
	protected static String makeDescription(double min, double max, double step) {
		StringBuilder sb = new StringBuilder();
		sb.append("RANGE").append("(").append(min).append(SEPARATOR).append(max)
				.append(SEPARATOR).append(step).append(")");
		return sb.toString();
	}

	// -------------------------- INHERITANCE METHODS --------------------------


	@Override
	public Map<String, String> getAvailableProperties() {
		// The single advertised property maps the translator key to the RANGE description.
		return Collections.singletonMap(key, desc);
	}

	@Override
	public Class<IContextValueDiscreteRange> getContextInterface() {
		return IContextValueDiscreteRange.class;
	}

	@Override
	protected Double getContent(IContextValueDiscreteRange instance) {
		return instance.getValue();
	}

	@Override
	protected Double parse(String property) throws ContextValueTranslationException {
		double value = super.parse(property);

		// Both bounds are inclusive, and this method does not round the value to the step.
		if (value < min || max < value) {
			throw new ContextValueTranslationException("Value is not in the range [" + min + "," + max + "]", key, property, null);
		}

		return value;
	}

	@Override
	protected IContextValueDiscreteRange createInstance(Double content) {
		return new DiscreteRangeContextValue(content);
	}
}
