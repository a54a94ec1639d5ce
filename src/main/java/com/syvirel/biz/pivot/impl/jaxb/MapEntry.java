package com.syvirel.biz.pivot.impl.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of a map in XML: its key and its value.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapEntry")
public class MapEntry<K, V> {

	/** The key. */
	@XmlElement(name = "key")
	protected K key;

	/** The value. */
	@XmlElement(name = "value")
	protected V value;

	/** Builds an empty entry. */
	public MapEntry() {
	}

	/**
	 * Builds an entry.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	/** @return the key */
	public K getKey() {
		return key;
	}

	/** @param key the key */
	public void setKey(K key) {
		this.key = key;
	}

	/** @return the value */
	public V getValue() {
		return value;
	}

	/** @param value the value */
	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
