package com.syvirel.biz.xmla.binxml.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.dic.impl.LongDictionary;
import com.syvirel.biz.xmla.binxml.IEncodingContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Dictionaries of one binary XML stream. Position 0 of both dictionaries is taken by the empty
 * name and the empty qualified name, so that index 0 means "no name" in the stream and names
 * defined by the stream start at 1.
 */
public class BinXmlContext implements IEncodingContext {

	/** Names, the empty name at position 0 */
	protected final IWritableDictionary<String> names = new Dictionary<>();

	/** Packed qualified names, the empty qualified name at position 0 */
	protected final IWritableDictionary.ILongDictionary qNames = new LongDictionary();

	/** Namespace URI by prefix */
	protected final Map<String, String> uriMap = new HashMap<>();

	/** Creates the context of a new stream */
	public BinXmlContext() {
		// The empty entries are mapped first so that they take index 0. Mapping anything before
		// them would shift every index written to the stream.
		names.map("");
		// 0L is createQNameDef(0, 0, 0): empty uri, prefix and local name.
		qNames.map(0L);
	}

	@Override
	public IWritableDictionary<String> getNameToken() {
		return names;
	}

	@Override
	public IWritableDictionary.ILongDictionary getQNameToken() {
		return qNames;
	}

	@Override
	public Map<String, String> getURIMap() {
		return uriMap;
	}

}
