/*
 * Plugin describing one XMLA property: its simple value type, whether it is read, written or both,
 * whether it is required, its default value, and whether it applies to execute requests, discover
 * requests or both; it also exposes a name and a key.
 */
package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IPluginValue;

public interface IXmlaProperty extends IPluginValue {

	IXmlaSimpleType<?> getType();

	AccessType getAccessType();

	boolean getIsRequired();

	Object getDefaultValue();

	Usage getUsage();

	String name();

	@Override
	String key();

	// ===============================================
	// Enum Definition
	// ===============================================

	public enum Usage {
		ExecuteOnly, DiscoverOnly, ExecuteAndDiscover
	}

	public enum AccessType {
		Read, Write, ReadWrite
	}

}
