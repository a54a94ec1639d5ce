/*
 * Maps the generic logicalCondition element, whose required pluginKey attribute names a
 * logical-condition type, to a condition built by whatever factory is registered under that key.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.types.IFactoryValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for logicalCondition
 *
 */
@XmlRootElement(name="logicalCondition")
@XmlType(name="logicalCondition")
public class PluginLogicalConditionDTO extends SubLogicalConditionDTO {

	/** Plugin key */
	@XmlAttribute(name="pluginKey", required=true)
	public String pluginKey;
	
	/**
	 * Constructor
	 */
	public PluginLogicalConditionDTO() {
		super();
	}
	
	@Override
	public ICondition createLogicalCondition(ICondition[] iconditions) {
		// The registry's extended plugin for ILogicalCondition resolves the key to a factory,
		// which receives the already rebuilt child conditions as its argument array.
		return ((IFactoryValue<ILogicalCondition>)Registry.getExtendedPlugin(ILogicalCondition.class).valueOf(pluginKey)).create((Object[]) iconditions);
	}

}
