package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.fwk.serialization.MapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link XmlAdapter} for {@link Map}s of objects. A {@link Map} entries are
 * translated if they need to perform a translation through the use of a
 * chained adapter, e.g.
 * 
 * <pre>
 * &#64;XmlJavaTypeAdapter(GenericMapAdapter.class) &#64;XmlAnyElement &#64;XmlElementWrapper(name = "aggregatedValues") &#64;XmlElement(name =
 * "value") Map&lt;Location, Object[]&gt; values
 * </pre>
 * 
 * 
 *
 * @param <K> Keys type
 */
public class GenericMapAdapter<K> extends MapAdapter<K, Object> {

	@Override
	public MapEntryList<K, Object> marshal(Map<K, Object> map) throws Exception {
		// A null map marshals to null instead of an empty entry list, and unmarshal mirrors this.
		if (null == map) {
			return null;
		}

		List<MapEntry<K, Object>> entries = new ArrayList<MapEntry<K, Object>>(map.size());
		for (Map.Entry<K, Object> entry : map.entrySet()) {
			// Only the values pass through doMarshal; keys are written unchanged.
			entries.add(new MapEntry<K, Object>(entry.getKey(), GenericObjectAdapter.doMarshal(entry.getValue())));
		}

		return new MapEntryList<K, Object>(entries);
	}

	@Override
	public Map<K, Object> unmarshal(MapEntryList<K, Object> entryList) throws Exception {
		if (null == entryList) {
			return null;
		}

		Map<K, Object> map = createEmptyMap();
		// An empty Map element ends up as a MapEntryList without entries.
		if (entryList.getEntries() != null) {
			for (MapEntry<K, Object> entry : entryList.getEntries()) {
				// put returns the previous value, which is how a repeated key is detected.
				Object previous = map.put(entry.getKey(), entry.getValue());
				// A repeated key whose earlier value was null is not caught, because put returns
				// null in that case too.
				if (previous != null) {
					// checks if there is no duplicate entry
					throw new IllegalArgumentException("An XML defined Map contains twice the same key '"
							+ entry.getKey() + "', with values '" + previous + "' and '" + entry.getValue() + "'.");
				}
			}
		}

		return map;
	}

	/**
	 * @return the empty Map implementation
	 */
	protected Map<K, Object> createEmptyMap() {
		// Subclasses can override this to choose the map type, for example to keep entry order.
		return new HashMap<K, Object>();
	}

}
