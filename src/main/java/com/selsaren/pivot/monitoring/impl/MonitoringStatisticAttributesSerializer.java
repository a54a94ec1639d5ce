package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.syvirel.fwk.format.IFormatter;

import java.io.IOException;

/**
 * Serializer of the value of a statistic attribute: the text its formatter gives when it has
 * one (read back with its parser), otherwise its value (or its values for an array).
 */
public class MonitoringStatisticAttributesSerializer extends StdSerializer<IStatisticAttribute> {

	/** serialVersionUID */
	private static final long serialVersionUID = 4519612837590436725L;

	/** Constructor */
	public MonitoringStatisticAttributesSerializer() {
		super(IStatisticAttribute.class);
	}

	@Override
	public void serialize(IStatisticAttribute attribute, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// An array attribute is written as an Object[] and a single one as its value.
		final Object value = attribute.isArray() ? attribute.asObjectArray() : attribute.asObject();
		final IFormatter formatter = attribute.getFormatter();
		if (formatter != null) {
			// The formatted text is read back by the parser named in the field name.
			gen.writeString(formatter.format(value));
		} else {
			// writeObject goes through the codec of the generator, which the map serializer sets
			// to its attribute mapper.
			gen.writeObject(value);
		}
	}
}
