package com.syvirel.fwk.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing a map as a list of key / value entries. A null map is written as nothing.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MapAdapter<K, V> extends XmlAdapter<MapAdapter.MapEntryList<K, V>, Map<K, V>> {

	@Override
	public MapEntryList<K, V> marshal(Map<K, V> map) throws Exception {
		if (map == null) {
			// A null map gives no entry list, so JAXB writes no element.
			return null;
		}
		// Entries are written in the map's iteration order.
		final List<MapEntry<K, V>> entries = new ArrayList<>(map.size());
		for (Map.Entry<K, V> entry : map.entrySet()) {
			entries.add(new MapEntry<>(entry.getKey(), entry.getValue()));
		}
		return new MapEntryList<>(entries);
	}

	@Override
	public Map<K, V> unmarshal(MapEntryList<K, V> entryList) throws Exception {
		if (entryList == null) {
			return null;
		}
		// LinkedHashMap keeps the document's entry order. A repeated key keeps its last value, at
		// the position where it first appeared.
		final Map<K, V> map = new LinkedHashMap<>();
		// An element with no entry children has null entries and reads back as an empty map, not
		// null.
		if (entryList.getEntries() != null) {
			for (MapEntry<K, V> entry : entryList.getEntries()) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}

	/**
	 * The entries of a map.
	 *
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "mapEntries")
	public static class MapEntryList<K, V> {

		@XmlElement(name = "entry")
		protected List<MapEntry<K, V>> entries;

		/**
		 * JAXB needs a no-argument constructor to create instances while reading.
		 */
		public MapEntryList() {
		}

		public MapEntryList(List<MapEntry<K, V>> entries) {
			this.entries = entries;
		}

		public List<MapEntry<K, V>> getEntries() {
			return entries;
		}
	}

	/**
	 * One entry of a map.
	 *
	 * @param <K> the type of the key
	 * @param <V> the type of the value
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "mapEntry")
	public static class MapEntry<K, V> {

		@XmlElement(name = "key")
		protected K key;

		@XmlElement(name = "value")
		protected V value;

		public MapEntry() {
		}

		public MapEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}

}
