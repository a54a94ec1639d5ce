package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IComparatorOrderDescription}: a named list of objects given to
 * a comparator ("firstObjects", "lastObjects").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "order")
public class ComparatorOrderDescription implements IComparatorOrderDescription {
	private static final long serialVersionUID = -5166766346417290633L;

	/** The name of the order. */
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/** The ordered objects. */
	@XmlElement(name = "value", type = String.class)
	protected List<Object> value = new ArrayList<Object>();

	/** Builds an empty description. */
	public ComparatorOrderDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param name the name of the order
	 * @param value the ordered objects
	 */
	public ComparatorOrderDescription(String name, List<?> value) {
		this.name = name;
		setValue(value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<?> getValue() {
		// Values read from XML are strings, because the element is bound with type String.
		return value;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setValue(List<?> value) {
		// The list is copied, and a null list gives an empty one. The objects themselves are
		// shared, not copied.
		this.value = value == null ? new ArrayList<Object>() : new ArrayList<Object>(value);
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Only the name is required. An empty list of values is valid.
		if (null == name) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A comparator order must have a name.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public ComparatorOrderDescription clone() {
		// The constructor copies the list, but the clone shares its objects with this order.
		return new ComparatorOrderDescription(name, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", value=" + value + "]";
	}
}
