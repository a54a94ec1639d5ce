package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.BasicMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.CompositeMemoryStatistic;

import java.io.IOException;

/**
 * Reads back a memory statistic written through {@link MemoryStatisticAdapter}: a statistic
 * with children becomes a composite statistic, one without a basic statistic; their retained
 * memory is computed again from their children.
 */
public class MemoryStatisticDeserializer extends StdDeserializer<IMemoryStatistic> {

	/** serialVersionUID */
	private static final long serialVersionUID = 7717000329480163245L;

	/** Constructor */
	public MemoryStatisticDeserializer() {
		super(IMemoryStatistic.class);
	}

	@Override
	public IMemoryStatistic deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		// The whole tree is read first so that children can be read recursively from their nodes.
		final JsonNode node = parser.getCodec().readTree(parser);
		return read(node, parser.getCodec());
	}

	/**
	 * Reads a statistic and its children.
	 */
	protected IMemoryStatistic read(JsonNode node, ObjectCodec codec) throws IOException {
		// A missing or null name gives null, and missing memory values give 0.
		final String name = node.hasNonNull("name") ? node.get("name").asText() : null;
		final long onHeap = node.hasNonNull("shallowOnHeap") ? node.get("shallowOnHeap").asLong() : 0L;
		final long offHeap = node.hasNonNull("shallowOffHeap") ? node.get("shallowOffHeap").asLong() : 0L;
		final JsonNode childrenNode = node.get("children");
		final BasicMemoryStatistic statistic;
		// Even an empty children array gives a composite; a children value that is not an array is
		// ignored and gives a basic statistic.
		if (childrenNode != null && childrenNode.isArray()) {
			final CompositeMemoryStatistic composite = new CompositeMemoryStatistic(name, onHeap, offHeap);
			for (JsonNode child : childrenNode) {
				// Each child is read by the same method, so the recursion is as deep as the
				// nesting.
				composite.addChild(read(child, codec));
			}
			statistic = composite;
		} else {
			statistic = new BasicMemoryStatistic(name, onHeap, offHeap);
		}
		// Missing or non-object attributes add nothing, because readAttributes then returns an
		// empty map.
		statistic.getAttributes().putAll(MonitoringStatisticDeserializer.readAttributes(node.get("attributes"), codec));
		return statistic;
	}
}
