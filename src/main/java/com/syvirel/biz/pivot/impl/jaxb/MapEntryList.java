package com.syvirel.biz.pivot.impl.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The entries of a map in XML.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapEntryList")
public class MapEntryList<K, V> {

	/** The entries. */
	@XmlElement(name = "entry")
	protected List<MapEntry<K, V>> entries = new ArrayList<MapEntry<K, V>>();

	/** Builds an empty list. */
	public MapEntryList() {
	}

	/**
	 * Builds a list of entries.
	 *
	 * @param entries the entries
	 */
	public MapEntryList(List<MapEntry<K, V>> entries) {
		this.entries = entries;
	}

	/** @return the entries */
	public List<MapEntry<K, V>> getEntries() {
		return entries;
	}

	/** @param entries the entries */
	public void setEntries(List<MapEntry<K, V>> entries) {
		this.entries = entries;
	}
}
