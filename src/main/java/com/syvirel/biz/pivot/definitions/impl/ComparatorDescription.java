package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IComparatorDescription;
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IComparatorDescription}: the plugin key of a comparator and the
 * orders (first and last objects) of a custom comparator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "comparator")
@XmlType(name = "comparator")
public class ComparatorDescription implements IComparatorDescription {
	private static final long serialVersionUID = 2213567307711391474L;

	/** The plugin key of the comparator. */
	@XmlAttribute(name = "pluginKey", required = true)
	protected String pluginKey;

	/** The orders of a custom comparator. */
	@XmlElement(name = "order", type = ComparatorOrderDescription.class)
	protected List<IComparatorOrderDescription> orders = new ArrayList<IComparatorOrderDescription>();

	/** Builds an empty description. */
	public ComparatorDescription() {
	}

	/**
	 * Builds the description of a comparator.
	 *
	 * @param pluginKey the plugin key of the comparator
	 */
	public ComparatorDescription(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/**
	 * Builds the description of a comparator with its orders.
	 *
	 * @param pluginKey the plugin key of the comparator
	 * @param orders its orders
	 */
	public ComparatorDescription(String pluginKey, List<IComparatorOrderDescription> orders) {
		this.pluginKey = pluginKey;
		setOrders(orders);
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	@Override
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public List<IComparatorOrderDescription> getOrders() {
		// This returns the live list, so changes made through it change the description.
		return orders;
	}

	@Override
	public void setOrders(List<IComparatorOrderDescription> orders) {
		// The list is copied, and a null list gives an empty one. validate and clone can therefore
		// iterate without a null check.
		this.orders = orders == null ? new ArrayList<IComparatorOrderDescription>() : new ArrayList<IComparatorOrderDescription>(orders);
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Only the presence of the key is checked here; an empty key passes. When an order is
		// named firstObjects or lastObjects, DefinitionUtil builds a custom comparator and ignores
		// this key.
		if (null == pluginKey) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A comparator must have a plugin key.");
		}
		for (IComparatorOrderDescription order : orders) {
			order.validate(arguments);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public ComparatorDescription clone() {
		// This is a deep copy: each order is cloned, so editing the clone's orders leaves these
		// untouched.
		final List<IComparatorOrderDescription> clonedOrders = new ArrayList<IComparatorOrderDescription>(orders.size());
		for (IComparatorOrderDescription order : orders) {
			clonedOrders.add(order.clone());
		}
		return new ComparatorDescription(pluginKey, clonedOrders);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", orders=" + orders + "]";
	}
}
