package com.selsaren.condition.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Factory of the base conditions.
 */
public class BaseConditions {

	/** The condition every record meets */
	public static final IBaseCondition TRUE = new Constant(true);

	/** The condition no record meets */
	public static final IBaseCondition FALSE = new Constant(false);

	/**
	 * Only static factories; no instances.
	 */
	private BaseConditions() {
	}

	/** @return {@link #TRUE} */
	public static IBaseCondition True() {
		return TRUE;
	}

	/** @return {@link #FALSE} */
	public static IBaseCondition False() {
		return FALSE;
	}

	/**
	 * @param conditions conditions
	 * @return the condition met when all are met
	 */
	public static IBaseCondition And(ICondition... conditions) {
		// With no conditions, AND is always met.
		return new Logical("AND", conditions);
	}

	/**
	 * @param conditions conditions
	 * @return the condition met when all are met
	 */
	public static IBaseCondition And(Collection<? extends ICondition> conditions) {
		// The conditions are copied, so later changes to the collection do not affect the
		// condition.
		return And(conditions.toArray(new ICondition[conditions.size()]));
	}

	/**
	 * @param conditions conditions
	 * @return the condition met when one at least is met
	 */
	public static IBaseCondition Or(ICondition... conditions) {
		// With no conditions, OR is never met.
		return new Logical("OR", conditions);
	}

	/**
	 * @param conditions conditions
	 * @return the condition met when one at least is met
	 */
	public static IBaseCondition Or(Collection<? extends ICondition> conditions) {
		return Or(conditions.toArray(new ICondition[conditions.size()]));
	}

	/**
	 * @param condition a condition
	 * @return the condition met when the given one is not
	 */
	public static IBaseCondition Not(ICondition condition) {
		// NOT holds exactly one sub-condition; evaluate negates the first.
		return new Logical("NOT", new ICondition[] { condition });
	}

	/**
	 * @param field a field
	 * @param value a value
	 * @return the condition met when the field equals the value
	 */
	public static IBaseCondition Equal(String field, Object value) {
		return new Comparison("EQUAL", field, value);
	}

	/**
	 * @param field a field
	 * @param value a value
	 * @return the condition met when the field is greater than the value
	 */
	public static IBaseCondition Greater(String field, Object value) {
		return new Comparison("GREATER", field, value);
	}

	/**
	 * @param field a field
	 * @param value a value
	 * @return the condition met when the field is greater than or equal to the value
	 */
	public static IBaseCondition GreaterOrEqual(String field, Object value) {
		return new Comparison("GREATEREQUAL", field, value);
	}

	/**
	 * @param field a field
	 * @param value a value
	 * @return the condition met when the field is lower than the value
	 */
	public static IBaseCondition Lesser(String field, Object value) {
		// evaluate matches the type string LOWER, not the method name.
		return new Comparison("LOWER", field, value);
	}

	/**
	 * @param field a field
	 * @param value a value
	 * @return the condition met when the field is lower than or equal to the value
	 */
	public static IBaseCondition LesserOrEqual(String field, Object value) {
		return new Comparison("LOWEREQUAL", field, value);
	}

	/**
	 * @param field a field
	 * @param values values
	 * @return the condition met when the field equals one of the values
	 */
	public static IBaseCondition In(String field, Object... values) {
		// Values are copied into an unmodifiable set, so duplicates collapse. Membership uses
		// equals, so Integer 1 and Long 1 differ, unlike in ordered comparisons.
		return new Comparison("IN", field, Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values))));
	}

	/**
	 * @param field a field
	 * @param values values
	 * @return the condition met when the field equals one of the values
	 */
	public static IBaseCondition In(String field, Collection<?> values) {
		return new Comparison("IN", field, Collections.unmodifiableSet(new HashSet<>(values)));
	}

	/**
	 * @param field a field
	 * @param pattern a pattern where % matches any text and _ one character
	 * @return the condition met when the text of the field matches the pattern
	 */
	public static IBaseCondition Like(String field, String pattern) {
		return new Comparison("LIKE", field, pattern);
	}

	/**
	 * Base of the conditions of this factory.
	 */
	protected abstract static class ABaseCondition implements IBaseCondition {

		private static final long serialVersionUID = 1L;

		/** The type */
		protected final String type;

		/**
		 * @param type the type
		 */
		protected ABaseCondition(String type) {
			this.type = type;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public String getFieldName() {
			return null;
		}

		@Override
		public Object getOperand() {
			return null;
		}

		@Override
		public ICondition[] getSubConditions() {
			// A new empty array per call, so callers cannot share state through it.
			return new ICondition[0];
		}
	}

	/**
	 * TRUE or FALSE.
	 */
	protected static class Constant extends ABaseCondition {

		private static final long serialVersionUID = 1L;

		/** The result */
		protected final boolean value;

		/**
		 * @param value the result
		 */
		protected Constant(boolean value) {
			// The type follows from the value; equality and readResolve use the value only.
			super(value ? "TRUE" : "FALSE");
			this.value = value;
		}

		@Override
		public Set<String> getFields() {
			return Collections.emptySet();
		}

		@Override
		public boolean evaluate(Function<String, Object> fieldValues) {
			return value;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Constant && ((Constant) obj).value == value;
		}

		@Override
		public int hashCode() {
			return Boolean.hashCode(value);
		}

		@Override
		public String toString() {
			return type;
		}

		/**
		 * Deserialized constants resolve to TRUE and FALSE, so identity checks against them hold.
		 */
		private Object readResolve() {
			return value ? TRUE : FALSE;
		}
	}

	/**
	 * AND, OR or NOT of conditions.
	 */
	protected static class Logical extends ABaseCondition {

		private static final long serialVersionUID = 1L;

		/** The combined conditions */
		protected final ICondition[] conditions;

		/**
		 * @param type AND, OR or NOT
		 * @param conditions the combined conditions
		 */
		protected Logical(String type, ICondition[] conditions) {
			super(type);
			// The array is cloned here and in getSubConditions, so neither the caller's array nor
			// a returned one can change this condition.
			this.conditions = conditions.clone();
		}

		@Override
		public ICondition[] getSubConditions() {
			return conditions.clone();
		}

		@Override
		public Set<String> getFields() {
			// Keeps first-seen order and lists a field read by several sub-conditions once.
			final Set<String> fields = new LinkedHashSet<>();
			for (ICondition c : conditions) {
				fields.addAll(c.getFields());
			}
			return fields;
		}

		@Override
		public boolean evaluate(Function<String, Object> fieldValues) {
			// Short-circuits: conditions after the deciding one are not evaluated.
			switch (type) {
			case "AND":
				for (ICondition c : conditions) {
					if (!c.evaluate(fieldValues)) {
						return false;
					}
				}
				return true;
			case "OR":
				for (ICondition c : conditions) {
					if (c.evaluate(fieldValues)) {
						return true;
					}
				}
				return false;
			// Any type other than AND or OR negates the first condition.
			default:
				return !conditions[0].evaluate(fieldValues);
			}
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Logical && ((Logical) obj).type.equals(type)
					&& Arrays.equals(((Logical) obj).conditions, conditions);
		}

		@Override
		public int hashCode() {
			return type.hashCode() * 31 + Arrays.hashCode(conditions);
		}

		@Override
		public String toString() {
			return type + Arrays.toString(conditions);
		}
	}

	/**
	 * A comparison of a field with an operand.
	 */
	protected static class Comparison extends ABaseCondition {

		private static final long serialVersionUID = 1L;

		/** The field */
		protected final String field;

		/** The operand */
		protected final Object operand;

		/** The pattern of a LIKE */
		protected transient Pattern pattern;

		/**
		 * @param type the comparison
		 * @param field the field
		 * @param operand the operand
		 */
		protected Comparison(String type, String field, Object operand) {
			super(type);
			this.field = field;
			this.operand = operand;
		}

		@Override
		public String getFieldName() {
			return field;
		}

		@Override
		public Object getOperand() {
			return operand;
		}

		@Override
		public Set<String> getFields() {
			return Collections.singleton(field);
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public boolean evaluate(Function<String, Object> fieldValues) {
			// The field value is read once per evaluation.
			final Object value = fieldValues.apply(field);
			switch (type) {
			case "EQUAL":
				return Objects.equals(value, operand);
			case "IN":
				// The operand is the set built by In.
				return ((Set<?>) operand).contains(value);
			case "LIKE":
				if (value == null) {
					return false;
				}
				// The pattern is transient, so it is rebuilt on first use, including after
				// deserialization.
				if (pattern == null) {
					pattern = toPattern((String) operand);
				}
				// matches must cover the whole text; non-string values match through toString.
				return pattern.matcher(value.toString()).matches();
			default:
				// A null on either side makes every ordered comparison false.
				if (value == null || operand == null) {
					return false;
				}
				// Numbers of different classes compare as doubles: Integer 3 against Long 5 gives
				// Double.compare(3.0, 5.0) < 0, so LOWER holds. Other values must be mutually
				// Comparable.
				final int c = value instanceof Number && operand instanceof Number && value.getClass() != operand.getClass()
						? Double.compare(((Number) value).doubleValue(), ((Number) operand).doubleValue())
						: ((Comparable) value).compareTo(operand);
				switch (type) {
				case "GREATER":
					return c > 0;
				case "GREATEREQUAL":
					return c >= 0;
				case "LOWER":
					return c < 0;
				// Covers LOWEREQUAL.
				default:
					return c <= 0;
				}
			}
		}

		/**
		 * @param like a pattern where % matches any text and _ one character
		 * @return the regular expression
		 */
		protected static Pattern toPattern(String like) {
			final StringBuilder sb = new StringBuilder();
			for (char ch : like.toCharArray()) {
				// Every character other than % and _ is quoted, so regex metacharacters match
				// literally. Example: a.b% matches a.bcd but not axbcd.
				if (ch == '%') {
					sb.append(".*");
				} else if (ch == '_') {
					sb.append('.');
				} else {
					sb.append(Pattern.quote(String.valueOf(ch)));
				}
			}
			// DOTALL lets % and _ match line breaks too.
			return Pattern.compile(sb.toString(), Pattern.DOTALL);
		}

		@Override
		public boolean equals(Object obj) {
			// The cached pattern derives from the operand, so it is left out of equality.
			return obj instanceof Comparison && ((Comparison) obj).type.equals(type)
					&& Objects.equals(((Comparison) obj).field, field)
					&& Objects.equals(((Comparison) obj).operand, operand);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, field, operand);
		}

		@Override
		public String toString() {
			return field + " " + type + " " + operand;
		}
	}
}
