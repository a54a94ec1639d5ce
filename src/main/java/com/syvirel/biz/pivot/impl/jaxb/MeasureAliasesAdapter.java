package com.syvirel.biz.pivot.impl.jaxb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps measure names to aliases, each written as a measure element that carries name and alias
 * attributes.
 */
public class MeasureAliasesAdapter extends XmlAdapter<MeasureAliasesAdapter.AliasList, Map<String, String>> {

	@Override
	public AliasList marshal(Map<String, String> map) throws Exception {
		List<AliasDescription> list = new ArrayList<AliasDescription>();
		// A null map marshals to an empty alias list, so unmarshalling it gives back an empty map
		// rather than null.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				list.add(new AliasDescription(entry.getKey(), entry.getValue()));
			}
		}

		return new AliasList(list);
	}

	@Override
	public Map<String, String> unmarshal(AliasList list) throws Exception {
		// Unmarshal always returns a map and never null, even when the list or its entries are
		// missing.
		Map<String, String> map = new HashMap<String, String>();
		if (list != null && list.getAliases() != null) {
			for (AliasDescription Alias : list.getAliases()) {
				// Duplicate measure names are not rejected: a later alias silently replaces an
				// earlier one.
				map.put(Alias.name, Alias.alias);
			}
		}

		return map;
	}

	/**
	 * 
	 * Owner AliasesAdapter
	 */
	public static class AliasList {
		/** List with 'Alias descriptions' */
		protected List<AliasDescription> aliases;

		/** Default constructor */
		public AliasList() {
		}

		/**
		 * Constructor
		 * @param subList Sublist of aliases
		 */
		public AliasList(List<AliasDescription> subList) {
			super();
			this.aliases = subList;
		}

		/**
		 * @return the aliases
		 */
		@XmlElement(name = "measure")
		public List<AliasDescription> getAliases() {
			return aliases;
		}

		/**
		 * @param aliases the aliases to set
		 */
		public void setAliases(List<AliasDescription> aliases) {
			this.aliases = aliases;
		}
	}

	/**
	 * 
	 * Owner AliasesAdapter
	 */
	public static class AliasDescription {
		/** ID of the measure to alias */
		@XmlAttribute(required = true)
		public String name = "";

		/** Corresponding alias for the measure name */
		@XmlAttribute(required = true)
		public String alias = "";

		/** Default constructor */
		public AliasDescription() {
		}

		/**
		 * Constructor
		 * @param name Name of the measure to alias
		 * @param alias Alias corresponding to the measure name
		 */
		public AliasDescription(String name, String alias) {
			super();
			this.name = name;
			this.alias = alias;
		}
	}
}
