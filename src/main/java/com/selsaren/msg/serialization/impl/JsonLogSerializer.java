package com.selsaren.msg.serialization.impl;

import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.msg.serialization.IStringSerializer;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.serialization.SerializerException;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * {@link IStringSerializer} writing objects as JSON, for the log lines of query timings.
 */
@QuartetPluginValue(intf = IStringSerializer.class)
public class JsonLogSerializer extends PluginValue implements IStringSerializer {

	private static final long serialVersionUID = 1L;

	/** Key of this serializer in the plugin of {@link IStringSerializer} */
	public static final String PLUGIN_KEY = "JsonLogSerializer";

	@Override
	public Object key() {
		// The plugin registers this serializer under this key, so lookups by PLUGIN_KEY find it.
		return PLUGIN_KEY;
	}

	@Override
	public String serialize(Object object) throws SerializerException {
		// This class holds no state, and every call goes to the static JacksonSerializer.
		return JacksonSerializer.serialize(object);
	}

}
