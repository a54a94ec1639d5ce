package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.store.Types;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads back a monitoring statistic written through {@link MonitoringStatisticAdapter}: its name,
 * its attributes (typed by the information in their field names) and its children.
 *
 * @param <T> the type of statistic read
 */
public class MonitoringStatisticDeserializer<T extends IMonitoringStatistic> extends StdDeserializer<T> {

	/** serialVersionUID */
	private static final long serialVersionUID = -3096812659274416322L;

	/** Constructor */
	public MonitoringStatisticDeserializer() {
		super(IMonitoringStatistic.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		// Whatever T is, the result is a MonitoringStatistic, so the unchecked cast holds only for
		// T that it implements.
		final JsonNode node = parser.getCodec().readTree(parser);
		return (T) read(node, parser.getCodec());
	}

	/**
	 * Reads a statistic and its children.
	 */
	protected IMonitoringStatistic read(JsonNode node, ObjectCodec codec) throws IOException {
		// A missing or null name gives null.
		final String name = node.hasNonNull("name") ? node.get("name").asText() : null;
		final Map<String, IStatisticAttribute> attributes = readAttributes(node.get("attributes"), codec);
		List<IMonitoringStatistic> children = null;
		final JsonNode childrenNode = node.get("children");
		// Absent children give null children, which differs from an empty list for an empty array.
		if (childrenNode != null && childrenNode.isArray()) {
			children = new ArrayList<>(childrenNode.size());
			for (JsonNode child : childrenNode) {
				children.add(read(child, codec));
			}
		}
		return new MonitoringStatistic(name, attributes, children);
	}

	/**
	 * Reads the attributes of a statistic, each typed by what follows its name: the content type
	 * of its value, the class of its value, or the parser of its formatted value.
	 *
	 * @param attributesNode the attributes (may be null)
	 * @param codec the codec reading values of a given class
	 * @return the attributes, by name
	 * @throws IOException if a value cannot be read
	 */
	public static Map<String, IStatisticAttribute> readAttributes(JsonNode attributesNode, ObjectCodec codec) throws IOException {
		final Map<String, IStatisticAttribute> attributes = new LinkedHashMap<>();
		// A null or non-object node gives an empty map, never null.
		if (attributesNode == null || !attributesNode.isObject()) {
			return attributes;
		}
		// Fields are read in the order written and kept in that order by the LinkedHashMap.
		final Iterator<Map.Entry<String, JsonNode>> fields = attributesNode.fields();
		while (fields.hasNext()) {
			final Map.Entry<String, JsonNode> field = fields.next();
			final String key = field.getKey();
			final JsonNode value = field.getValue();
			int index;
			// The tags are tried in this order, content type, then class, then parser; the name is
			// everything before the first occurrence of the matched tag, so "size@contentType:3"
			// gives name "size" and content type 3.
			if ((index = key.indexOf(MonitoringStatisticMapAttributesSerializer.CONTENT_TYPE_INFO)) >= 0) {
				// A suffix that is not a number throws NumberFormatException, not IOException.
				final int contentType = Integer.parseInt(key.substring(index + MonitoringStatisticMapAttributesSerializer.CONTENT_TYPE_INFO.length()));
				attributes.put(key.substring(0, index), readTyped(value, contentType));
			} else if ((index = key.indexOf(MonitoringStatisticMapAttributesSerializer.CLASS_INFO)) >= 0) {
				final String className = key.substring(index + MonitoringStatisticMapAttributesSerializer.CLASS_INFO.length());
				final Class<?> klass;
				try {
					// The class is loaded by the name written in the field name.
					klass = Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown class of the attribute " + key, e);
				}
				// Each element of an array is converted to the class from the key, and the
				// attribute gets the array flag.
				if (value.isArray()) {
					final Object[] values = new Object[value.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = codec.treeToValue(value.get(i), klass);
					}
					attributes.put(key.substring(0, index), new StatisticAttribute(Types.TYPE_OBJECT | Types.ARRAY_FLAG, values, null));
				} else {
					attributes.put(key.substring(0, index), new StatisticAttribute(Types.TYPE_OBJECT, codec.treeToValue(value, klass), null));
				}
			} else if ((index = key.indexOf(MonitoringStatisticMapAttributesSerializer.PARSER_INFO)) >= 0) {
				final String parserKey = key.substring(index + MonitoringStatisticMapAttributesSerializer.PARSER_INFO.length());
				// The parser is found in the registry by the key written after the parser tag.
				final IParser<?> parser = Registry.getPlugin(IParser.class).valueOf(parserKey);
				if (parser == null) {
					throw new IOException("Unknown parser of the attribute " + key);
				}
				// The parser key is kept so getParser returns it; since getFormatter returns null,
				// writing this attribute again tags it with its class, not its parser.
				attributes.put(key.substring(0, index), new StatisticAttribute(Types.TYPE_OBJECT, parser.parse(value.asText()), parserKey));
			} else {
				// An untagged field is read as a plain JSON value: a map, list, string, number or
				// boolean.
				attributes.put(key, new StatisticAttribute(Types.TYPE_OBJECT, codec.treeToValue(value, Object.class), null));
			}
		}
		return attributes;
	}

	/**
	 * Reads a value (or the values of an array) of a content type.
	 */
	protected static StatisticAttribute readTyped(JsonNode node, int contentType) {
		// An array node gives an attribute with the array flag, each element read with the same
		// content type.
		if (node.isArray()) {
			final Object[] values = new Object[node.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = readValue(node.get(i), contentType);
			}
			return new StatisticAttribute(contentType | Types.ARRAY_FLAG, values, null);
		}
		return new StatisticAttribute(contentType, readValue(node, contentType), null);
	}

	protected static Object readValue(JsonNode node, int contentType) {
		// A missing or JSON null element gives null, whatever the content type.
		if (node == null || node.isNull()) {
			return null;
		}
		switch (contentType) {
		case Types.TYPE_BOOLEAN:
			return node.asBoolean();
		case Types.TYPE_INT:
			// asInt and asLong give 0 for text that is not a number.
			return node.asInt();
		case Types.TYPE_LONG:
			return node.asLong();
		case Types.TYPE_FLOAT:
			// The float is narrowed from the double value, so it can lose precision.
			return (float) node.asDouble();
		case Types.TYPE_DOUBLE:
			return node.asDouble();
		default:
			// Any other content type is read as text.
			return node.asText();
		}
	}

	/**
	 * An attribute read back: its type, its value and the key of the parser its value was read
	 * with.
	 */
	protected static class StatisticAttribute implements IStatisticAttribute {

		protected final int type;

		protected final Object value;

		protected final String parser;

		protected StatisticAttribute(int type, Object value, String parser) {
			this.type = type;
			this.value = value;
			this.parser = parser;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public IFormatter getFormatter() {
			// Always null, so a read-back attribute is never formatted when written again.
			return null;
		}

		@Override
		public String getParser() {
			return parser;
		}

		@Override
		public boolean isArray() {
			// Whether the attribute is an array follows the value, not the array flag of the type;
			// asObjectArray holds only when this is true.
			return value instanceof Object[];
		}

		@Override
		public Object[] asObjectArray() {
			return (Object[]) value;
		}

		@Override
		public Object asObject() {
			return value;
		}

		@Override
		public String toString() {
			return isArray() ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value);
		}
	}

	/**
	 * A monitoring statistic read back.
	 */
	protected static class MonitoringStatistic implements IMonitoringStatistic {

		protected final String name;

		protected final Map<String, IStatisticAttribute> attributes;

		/**
		 * Null when the node had no children array.
		 */
		protected final Collection<IMonitoringStatistic> children;

		protected MonitoringStatistic(String name, Map<String, IStatisticAttribute> attributes, Collection<IMonitoringStatistic> children) {
			this.name = name;
			this.attributes = attributes;
			this.children = children;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Map<String, IStatisticAttribute> getAttributes() {
			return attributes;
		}

		@Override
		public Collection<? extends IMonitoringStatistic> getChildren() {
			return children;
		}

		@Override
		public String toString() {
			return name + " " + attributes + (children == null ? "" : " " + children);
		}
	}
}
