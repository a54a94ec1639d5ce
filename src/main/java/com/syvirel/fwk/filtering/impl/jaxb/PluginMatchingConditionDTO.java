/*
 * Maps the generic matchingCondition element, whose required pluginKey attribute names a
 * matching-condition type, to a condition built by whatever factory is registered under that key.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.types.IFactoryValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for MatchingCondition
 *
 */
@XmlRootElement(name="matchingCondition")
@XmlType(name="matchingCondition")
public class PluginMatchingConditionDTO extends SubMatchingConditionDTO {

	/** Plugin key */
	@XmlAttribute(name="pluginKey", required=true)
	public String pluginKey;

	/**
	 * Constructor
	 */
	public PluginMatchingConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		// The registry's extended plugin for IMatchingCondition resolves the key to a factory,
		// which receives the already checked and text-reduced value as its single argument.
		return ((IFactoryValue<IMatchingCondition>)Registry.getExtendedPlugin(IMatchingCondition.class).valueOf(pluginKey)).create(matchingParameter);
	}

}
