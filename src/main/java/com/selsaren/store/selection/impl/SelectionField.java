package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ISelectionField;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A selection field.
 *
 */
@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectionField implements ISelectionField, Serializable {

	private static final long serialVersionUID = 1L;

	/** The separator of the steps of an expression */
	public static final String PATH_SEPARATOR = "/";

	@XmlAttribute(name = "name")
	protected String name;

	@XmlAttribute(name = "expression")
	protected String expression;

	/** For JAXB */
	public SelectionField() {}

	/**
	 * @param name the name of the field in the selection
	 * @param expression the expression reading it; the name when null
	 */
	public SelectionField(String name, String expression) {
		this.name = name;
		// A null expression is kept as null; getExpression then falls back to the name.
		this.expression = expression;
	}

	/** A field whose name is its expression */
	public SelectionField(String expression) {
		this(expression, expression);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		// Equality, hashing and path extraction all read through this getter, so a null expression
		// acts as the name everywhere.
		return expression == null ? name : expression;
	}

	/**
	 * @param field a selection field
	 * @return the steps of its expression: references, then the field
	 */
	public static String[] extractPath(ISelectionField field) {
		// The separator is a plain character for String.split, so "ref/sub/price" gives [ref, sub,
		// price]; split drops trailing empty steps.
		return field.getExpression().split(PATH_SEPARATOR);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares resolved expressions, so a field with a null expression equals one whose
		// expression is its name.
		return obj instanceof SelectionField && String.valueOf(name).equals(String.valueOf(((SelectionField) obj).name))
				&& getExpression().equals(((SelectionField) obj).getExpression());
	}

	@Override
	public int hashCode() {
		// Built from the same resolved values as equals, which keeps the two consistent.
		return 31 * String.valueOf(name).hashCode() + String.valueOf(getExpression()).hashCode();
	}

	@Override
	public String toString() {
		return name + "=" + getExpression();
	}

}
