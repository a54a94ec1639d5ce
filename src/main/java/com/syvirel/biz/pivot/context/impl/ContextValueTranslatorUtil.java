package com.syvirel.biz.pivot.context.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Set;

/**
 * Static utility methods on short keys.
 * 
 * 
 */
public class ContextValueTranslatorUtil {

	
	/** Prevent instantiation. */
	private ContextValueTranslatorUtil() {};
	
		

	/**
	 * Forms a short key that identifies the keys of an extended plug-in. For instance, "ENUM(VALUE_A,VALUE_B,VALUE_C)".
	 *  
	 * @param intf the interface of the extended plug-in containing the values
	 * @return a key summarizing the values
	 */
	public static final String computeExtendedPluginValueKeys(Class<? extends IExtendedPluginValue> intf) {
		Set<Object> keys = Registry.getExtendedPlugin(intf).keys();
		StringBuilder sb = new StringBuilder("ENUM").append('(');
		// No keys gives "ENUM()".
		if (keys == null || keys.isEmpty()) {
			sb.append(')');
		} else {
			for (Object key : keys) {
				sb.append(String.valueOf(key)).append(',');
			}
			// With keys A and B the builder holds "ENUM(A,B,"; replacing the last comma gives
			// "ENUM(A,B)". Order follows the set's iteration.
			sb.setCharAt(sb.length() - 1, ')'); // overwrite trailing comma
		}
		return sb.toString();
	}

	/**
	 * Forms a short key that identifies the values an enum can take. For instance, "ENUM(VALUE_A,VALUE_B,VALUE_C)".
	 *  
	 * @param enumClazz the enum whose values are to be used
	 * @return a key summarizing the values
	 */
	public static final <K extends Enum<K>> String computeEnumKeys(Class<K> enumClazz) {
		K[] values = enumClazz.getEnumConstants();
		// getEnumConstants gives null for a class that is not an enum. An empty enum is rejected
		// because the comma overwrite below would otherwise replace the '('.
		if (values == null || values.length == 0) {
			throw new IllegalArgumentException("Class " + enumClazz.getName() + " is not a non-empty enum");
		}
		StringBuilder sb = new StringBuilder("ENUM").append('(');
		for (K val : values) {
			sb.append(val.name()).append(',');
		}
		sb.setCharAt(sb.length() - 1, ')'); // overwrite trailing comma
		return sb.toString();
	}
	
}
