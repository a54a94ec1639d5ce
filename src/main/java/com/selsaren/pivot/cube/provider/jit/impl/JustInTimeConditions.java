package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Translation of the filtering conditions of a pivot (the conditions of the schema, written on
 * the fields of the facts) into conditions of the datastore, written on the expressions of these
 * fields, and tests on the datastore conditions used by the Just-In-Time provider.
 * <p>
 * Each sub condition of a pivot condition reads a field through its accessor and tests its value
 * with a matching condition (equal, in, like, comparisons) or a logical combination of matching
 * conditions; the datastore condition tests the field expression the same way. The translated
 * conditions are simplified: a conjunction that holds a false condition is false, a disjunction
 * of false conditions is false, a test of membership in an empty set is false.
 */
public class JustInTimeConditions {

	/** Type of the datastore condition that is always false */
	public static final String FALSE_TYPE = "FALSE";

	/** Type of the datastore condition that is always true */
	public static final String TRUE_TYPE = "TRUE";

	/** Utility class */
	protected JustInTimeConditions() {
	}

	/**
	 * Translates a pivot condition into a datastore condition.
	 *
	 * @param condition the pivot condition, on the names of the fields; may be null
	 * @param fieldExpressions field name -&gt; datastore expression of the field; a field without
	 *        expression is used by its name
	 * @return the datastore condition, {@link BaseConditions#TRUE} for a null condition
	 * @throws QuartetRuntimeException when the condition cannot be expressed on the datastore
	 */
	public static ICondition compileCondition(com.syvirel.fwk.filtering.ICondition condition, Map<String, String> fieldExpressions) {
		// A null condition filters nothing.
		if (condition == null) {
			return BaseConditions.TRUE;
		}
		// Simplification runs once on the whole compiled tree, so nested FALSE and TRUE conditions
		// and empty memberships propagate up to the root.
		return simplify(compile(condition, fieldExpressions));
	}

	/**
	 * @param condition a pivot condition outside of any sub condition
	 * @param fieldExpressions field name -&gt; datastore expression
	 * @return the datastore condition
	 */
	protected static ICondition compile(com.syvirel.fwk.filtering.ICondition condition, Map<String, String> fieldExpressions) {
		// Only a sub condition names a field. A matching condition met outside of one has no field
		// to test and is rejected below.
		if (condition instanceof ISubCondition) {
			final ISubCondition sub = (ISubCondition) condition;
			return compileOnAccessor(sub.getAccessor(), sub.getCondition(), fieldExpressions);
		}
		if (condition instanceof ILogicalCondition) {
			final ILogicalCondition logical = (ILogicalCondition) condition;
			final String type = logical.getType();
			// Constant types are resolved before the children are read, so their children are
			// never compiled.
			if (FALSE_TYPE.equals(type)) {
				return BaseConditions.FALSE;
			}
			if (TRUE_TYPE.equals(type)) {
				return BaseConditions.TRUE;
			}
			final com.syvirel.fwk.filtering.ICondition[] children = logical.getConditions();
			// With no children, combine yields TRUE for AND, FALSE for OR and an error for NOT.
			final List<ICondition> compiled = new ArrayList<>(children == null ? 0 : children.length);
			if (children != null) {
				for (com.syvirel.fwk.filtering.ICondition child : children) {
					compiled.add(compile(child, fieldExpressions));
				}
			}
			// String.valueOf turns a null type into "null", so combine rejects it with its own
			// message instead of failing on a null switch key.
			return combine(String.valueOf(type), compiled, condition);
		}
		throw new QuartetRuntimeException("The condition " + condition
				+ " does not say which field it tests: only sub conditions on fields, and their logical combinations, can filter the facts of the datastore.");
	}

	/**
	 * @param accessor the accessor to the tested fields
	 * @param condition the condition on the values read by the accessor
	 * @param fieldExpressions field name -&gt; datastore expression
	 * @return the datastore condition
	 */
	protected static ICondition compileOnAccessor(IAccessor accessor, com.syvirel.fwk.filtering.ICondition condition,
			Map<String, String> fieldExpressions) {
		if (accessor instanceof ISingleAccessor) {
			final String field = expression(((ISingleAccessor) accessor).getProperty(), fieldExpressions);
			return compileOnField(field, condition, fieldExpressions);
		}
		if (accessor instanceof IMultipleAccessor) {
			final IProperty[] properties = ((IMultipleAccessor) accessor).getProperties();
			final String[] fields = new String[properties.length];
			for (int i = 0; i < properties.length; ++i) {
				fields[i] = expression(properties[i], fieldExpressions);
			}
			return compileOnFields(fields, condition, fieldExpressions);
		}
		throw new QuartetRuntimeException("The accessor " + accessor + " of a condition does not read fields of the facts.");
	}

	/**
	 * @param field the datastore expression of the tested field
	 * @param condition the condition on its value
	 * @param fieldExpressions field name -&gt; datastore expression, for nested sub conditions
	 * @return the datastore condition
	 */
	protected static ICondition compileOnField(String field, com.syvirel.fwk.filtering.ICondition condition,
			Map<String, String> fieldExpressions) {
		if (condition instanceof ISubCondition) {
			// A nested sub condition names its own field
			return compile(condition, fieldExpressions);
		}
		if (condition instanceof IMatchingCondition) {
			final Object parameter = ((IMatchingCondition) condition).getMatchingParameter();
			// A null matching type likewise becomes "null" and ends in the default branch.
			switch (String.valueOf(condition.getType())) {
			case "EQUAL":
				return BaseConditions.Equal(field, parameter);
			case "IN":
				// A single value is taken as a set of one value, and a null value as an empty set.
				return BaseConditions.In(field, asCollection(parameter));
			case "LIKE":
				return BaseConditions.Like(field, String.valueOf(parameter));
			case "GREATER":
				return BaseConditions.Greater(field, parameter);
			case "GREATEREQUAL":
				return BaseConditions.GreaterOrEqual(field, parameter);
			case "LOWER":
				return BaseConditions.Lesser(field, parameter);
			case "LOWEREQUAL":
				return BaseConditions.LesserOrEqual(field, parameter);
			default:
				throw new QuartetRuntimeException("The matching condition " + condition.getType()
						+ " cannot be expressed on the datastore field " + field + ".");
			}
		}
		if (condition instanceof ILogicalCondition) {
			final ILogicalCondition logical = (ILogicalCondition) condition;
			if (FALSE_TYPE.equals(logical.getType())) {
				return BaseConditions.FALSE;
			}
			if (TRUE_TYPE.equals(logical.getType())) {
				return BaseConditions.TRUE;
			}
			final com.syvirel.fwk.filtering.ICondition[] children = logical.getConditions();
			final List<ICondition> compiled = new ArrayList<>(children == null ? 0 : children.length);
			if (children != null) {
				for (com.syvirel.fwk.filtering.ICondition child : children) {
					// Each operand is tested on the same field as the combination.
					compiled.add(compileOnField(field, child, fieldExpressions));
				}
			}
			return combine(String.valueOf(logical.getType()), compiled, condition);
		}
		throw new QuartetRuntimeException("The condition " + condition + " on the field " + field + " cannot be expressed on the datastore.");
	}

	/**
	 * Conditions on the tuples of values of several fields: equality to a tuple, or membership in
	 * a set of tuples, and their logical combinations.
	 *
	 * @param fields the datastore expressions of the tested fields
	 * @param condition the condition on the tuple of their values
	 * @param fieldExpressions field name -&gt; datastore expression
	 * @return the datastore condition
	 */
	protected static ICondition compileOnFields(String[] fields, com.syvirel.fwk.filtering.ICondition condition,
			Map<String, String> fieldExpressions) {
		if (condition instanceof IMatchingCondition) {
			final Object parameter = ((IMatchingCondition) condition).getMatchingParameter();
			switch (String.valueOf(condition.getType())) {
			case "EQUAL":
				return tupleEquals(fields, parameter);
			case "IN": {
				// Membership in a set of tuples becomes a disjunction of tuple equalities. With
				// fields [a, b] and tuples [[1, 2], [3, 4]], this gives (a = 1 AND b = 2) OR (a =
				// 3 AND b = 4). An empty set gives FALSE.
				final Collection<?> tuples = asCollection(parameter);
				final List<ICondition> alternatives = new ArrayList<>(tuples.size());
				for (Object tuple : tuples) {
					alternatives.add(tupleEquals(fields, tuple));
				}
				return combine("OR", alternatives, condition);
			}
			default:
				throw new QuartetRuntimeException("The matching condition " + condition.getType()
						+ " cannot be expressed on the tuple of datastore fields " + Arrays.toString(fields) + ".");
			}
		}
		if (condition instanceof ILogicalCondition) {
			final ILogicalCondition logical = (ILogicalCondition) condition;
			if (FALSE_TYPE.equals(logical.getType())) {
				return BaseConditions.FALSE;
			}
			if (TRUE_TYPE.equals(logical.getType())) {
				return BaseConditions.TRUE;
			}
			final com.syvirel.fwk.filtering.ICondition[] children = logical.getConditions();
			final List<ICondition> compiled = new ArrayList<>(children == null ? 0 : children.length);
			if (children != null) {
				for (com.syvirel.fwk.filtering.ICondition child : children) {
					compiled.add(compileOnFields(fields, child, fieldExpressions));
				}
			}
			return combine(String.valueOf(logical.getType()), compiled, condition);
		}
		// A nested sub condition names its own fields, so the tuple fields are not passed on.
		if (condition instanceof ISubCondition) {
			return compile(condition, fieldExpressions);
		}
		throw new QuartetRuntimeException("The condition " + condition + " on the fields " + Arrays.toString(fields)
				+ " cannot be expressed on the datastore.");
	}

	/**
	 * @param fields the datastore expressions of the fields
	 * @param tuple the values of the fields, an array or a list as long as the fields
	 * @return the condition met when each field equals its value
	 */
	protected static ICondition tupleEquals(String[] fields, Object tuple) {
		final List<?> values;
		// Only arrays and lists are accepted, because the values are matched to the fields by
		// position.
		if (tuple instanceof Object[]) {
			values = Arrays.asList((Object[]) tuple);
		} else if (tuple instanceof List) {
			values = (List<?>) tuple;
		} else {
			throw new QuartetRuntimeException("The value " + tuple + " is not a tuple of values for the fields " + Arrays.toString(fields) + ".");
		}
		// A missing or extra value is an error rather than a partial match.
		if (values.size() != fields.length) {
			throw new QuartetRuntimeException("The tuple " + values + " does not have one value for each of the fields " + Arrays.toString(fields) + ".");
		}
		final List<ICondition> equalities = new ArrayList<>(fields.length);
		for (int i = 0; i < fields.length; ++i) {
			equalities.add(BaseConditions.Equal(fields[i], values.get(i)));
		}
		// A single field gives the bare equality; no fields gives TRUE.
		return combine("AND", equalities, null);
	}

	/**
	 * @param type AND, OR or NOT
	 * @param conditions the compiled operands
	 * @param source the pivot condition, for the error message
	 * @return the combined datastore condition
	 */
	protected static ICondition combine(String type, List<ICondition> conditions, Object source) {
		switch (type) {
		case "AND":
			// An empty conjunction holds for every record and an empty disjunction for none. A
			// single operand is returned unwrapped.
			if (conditions.isEmpty()) {
				return BaseConditions.TRUE;
			}
			return conditions.size() == 1 ? conditions.get(0) : BaseConditions.And(conditions);
		case "OR":
			if (conditions.isEmpty()) {
				return BaseConditions.FALSE;
			}
			return conditions.size() == 1 ? conditions.get(0) : BaseConditions.Or(conditions);
		case "NOT":
			// Zero operands or several operands are rejected.
			if (conditions.size() != 1) {
				throw new QuartetRuntimeException("A negation has a single operand: " + source);
			}
			return BaseConditions.Not(conditions.get(0));
		default:
			throw new QuartetRuntimeException("The logical condition " + type + " cannot be expressed on the datastore: " + source);
		}
	}

	/**
	 * Simplifies a datastore condition: constants are propagated through the logical conditions.
	 *
	 * @param condition a datastore condition
	 * @return an equivalent condition, {@link BaseConditions#TRUE} or {@link BaseConditions#FALSE}
	 *         when it is constant
	 */
	public static ICondition simplify(ICondition condition) {
		if (condition == null) {
			return null;
		}
		// Constant conditions are caught first. A conjunction with a false operand, or a
		// disjunction with a true operand, is replaced by the constant before its operands are
		// walked.
		if (isFalse(condition)) {
			return BaseConditions.FALSE;
		}
		if (isTrue(condition)) {
			return BaseConditions.TRUE;
		}
		// Only base conditions expose their operands; other conditions are kept as they are.
		if (!(condition instanceof IBaseCondition)) {
			return condition;
		}
		final IBaseCondition base = (IBaseCondition) condition;
		final String type = base.getType();
		if (type == null) {
			return condition;
		}
		if ("AND".equals(type) || "OR".equals(type)) {
			final boolean and = "AND".equals(type);
			final List<ICondition> kept = new ArrayList<>();
			// Each operand is simplified before the neutral test, so a nested constant is dropped
			// as well.
			for (ICondition sub : base.getSubConditions()) {
				final ICondition simplified = simplify(sub);
				// Neutral operands are dropped (true in a conjunction, false in a disjunction)
				if (and ? isTrue(simplified) : isFalse(simplified)) {
					continue;
				}
				kept.add(simplified);
			}
			// This is reached when every operand was neutral.
			if (kept.isEmpty()) {
				return and ? BaseConditions.TRUE : BaseConditions.FALSE;
			}
			return kept.size() == 1 ? kept.get(0) : (and ? BaseConditions.And(kept) : BaseConditions.Or(kept));
		}
		if ("NOT".equals(type)) {
			final ICondition[] subs = base.getSubConditions();
			// A negation with other than one operand is returned unchanged.
			if (subs.length == 1) {
				final ICondition simplified = simplify(subs[0]);
				if (isTrue(simplified)) {
					return BaseConditions.FALSE;
				}
				if (isFalse(simplified)) {
					return BaseConditions.TRUE;
				}
				return BaseConditions.Not(simplified);
			}
		}
		return condition;
	}

	/**
	 * Tells whether a datastore condition can match no record.
	 * <p>
	 * A null condition restricts nothing and is not false.
	 *
	 * @param condition a datastore condition, may be null
	 * @return true when the condition is known to be false for every record
	 */
	public static boolean isFalse(ICondition condition) {
		if (condition == null) {
			return false;
		}
		// The shared constant is recognised by identity, and other constants by their type.
		if (condition == BaseConditions.FALSE) {
			return true;
		}
		final String type = condition.getType();
		if (FALSE_TYPE.equals(type)) {
			return true;
		}
		if (type == null || !(condition instanceof IBaseCondition)) {
			return false;
		}
		final IBaseCondition base = (IBaseCondition) condition;
		switch (type) {
		case "AND":
			for (ICondition sub : base.getSubConditions()) {
				if (isFalse(sub)) {
					return true;
				}
			}
			return false;
		case "OR": {
			final ICondition[] subs = base.getSubConditions();
			for (ICondition sub : subs) {
				if (!isFalse(sub)) {
					return false;
				}
			}
			// An empty disjunction is false, while an empty conjunction is not.
			return true;
		}
		case "NOT": {
			final ICondition[] subs = base.getSubConditions();
			return subs.length == 1 && isTrue(subs[0]);
		}
		case "IN": {
			final Object operand = base.getOperand();
			// Only membership in an empty collection is detected; an operand that is not a
			// collection is not inspected.
			return operand instanceof Collection && ((Collection<?>) operand).isEmpty();
		}
		default:
			return false;
		}
	}

	/**
	 * Tells whether a datastore condition matches every record.
	 *
	 * @param condition a datastore condition, may be null
	 * @return true when the condition is null or known to be true for every record
	 */
	public static boolean isTrue(ICondition condition) {
		// A null condition restricts nothing, so it counts as true here but not as false in
		// isFalse.
		if (condition == null || condition == BaseConditions.TRUE) {
			return true;
		}
		final String type = condition.getType();
		if (TRUE_TYPE.equals(type)) {
			return true;
		}
		if (type == null || !(condition instanceof IBaseCondition)) {
			return false;
		}
		final IBaseCondition base = (IBaseCondition) condition;
		switch (type) {
		case "AND": {
			for (ICondition sub : base.getSubConditions()) {
				if (!isTrue(sub)) {
					return false;
				}
			}
			// An empty conjunction is true; an empty disjunction is not.
			return true;
		}
		case "OR":
			for (ICondition sub : base.getSubConditions()) {
				if (isTrue(sub)) {
					return true;
				}
			}
			return false;
		case "NOT": {
			final ICondition[] subs = base.getSubConditions();
			return subs.length == 1 && isFalse(subs[0]);
		}
		default:
			return false;
		}
	}

	/**
	 * @param property a property of the facts
	 * @param fieldExpressions field name -&gt; datastore expression
	 * @return the datastore expression of the field the property reads
	 */
	protected static String expression(IProperty property, Map<String, String> fieldExpressions) {
		if (property == null) {
			throw new QuartetRuntimeException("A condition reads no field of the facts.");
		}
		final String name = property.getName();
		// The given map wins over the property's own expression, and an empty own expression falls
		// back to the field name.
		final String expression = fieldExpressions == null ? null : fieldExpressions.get(name);
		if (expression != null) {
			return expression;
		}
		final String ownExpression = property.getExpression();
		return ownExpression != null && !ownExpression.isEmpty() ? ownExpression : name;
	}

	/**
	 * @param parameter the parameter of a membership condition
	 * @return its values
	 */
	protected static Collection<?> asCollection(Object parameter) {
		if (parameter == null) {
			// A null parameter becomes an empty set, so the membership matches no value.
			return Collections.emptySet();
		}
		if (parameter instanceof Collection) {
			return (Collection<?>) parameter;
		}
		if (parameter instanceof Object[]) {
			// The list is a view of the array.
			return Arrays.asList((Object[]) parameter);
		}
		return Collections.singleton(parameter);
	}

}
