/*
 * Maps a hierarchy name to its list of default values, converting in both directions between that
 * map and a wrapper of defaultMember elements, each with a hierarchyName attribute and
 * defaultValue children. Both directions drop any entry whose name or value list is null.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML Adapter for the default members
 */
public class DefaultMembersAdapter extends XmlAdapter<DefaultMembersAdapter.DefaultMembers, Map<String, List<String>>>{
	
	/**
	 * Internal structure wrapping the default members list
	 */
	@XmlType(name="defaultMembersWrapper")
	@XmlRootElement
	public static final class DefaultMembers {
		/**
		 * List of default member definitions (one default member per hierarchy)
		 */
		@XmlElement(name="defaultMember")
		public List<DefaultMember> defaultMembers = new ArrayList<DefaultMember>();
		
		/**
		 * Default constructor
		 */
		public DefaultMembers() {
			super();
		}
		
		/**
		 * 
		 * @param defaultMembers the default member definitions
		 */
		public DefaultMembers(List<DefaultMember> defaultMembers) {
			super();
			// The given list is kept by reference, so later changes to it are seen by this
			// wrapper.
			this.defaultMembers = defaultMembers;
		}
		
		
	}
	
	/**
	 * Default member definition for one hierarchy
	 */
	@XmlRootElement
	public static final class DefaultMember {
		
		@XmlAttribute
		public String hierarchyName;
		
		@XmlElement(name = "defaultValue")
		public List<String> defaultMembers = new ArrayList<String>();
		
		public DefaultMember() {
		}
		
		/**
		 * The uniqueName argument becomes the hierarchyName attribute.
		 */
		public DefaultMember(String uniqueName, List<String> defaultMembers) {
			this.hierarchyName = uniqueName;
			this.defaultMembers = defaultMembers;
		}
	}
	
	/**
	 * For example, a map with Currency mapped to [EUR] gives one defaultMember with hierarchyName
	 * Currency and a single defaultValue EUR; a null map gives an empty wrapper rather than null.
	 */
	@Override
	public DefaultMembers marshal(final Map<String, List<String>> v) throws Exception {
		List<DefaultMember> defaultMembers = new ArrayList<DefaultMember>();
		if(v != null){
			for(Map.Entry<String, List<String>> entry : v.entrySet()) {
				if(entry.getKey() != null && entry.getValue() != null) {
					defaultMembers.add(new DefaultMember(entry.getKey(), entry.getValue()));
				}
			}
		}
		return new DefaultMembers(defaultMembers);
	}

	@Override
	public Map<String, List<String>> unmarshal(final DefaultMembers v) throws Exception {
		// Backed by a HashMap, so the order of the defaultMember elements is not kept.
		Map<String, List<String>> _v = new HashMap<String, List<String>>();
		if(v != null && v.defaultMembers != null) {
			for(DefaultMember defaultMember : v.defaultMembers) {
				if(defaultMember.hierarchyName != null && defaultMember.defaultMembers != null) {
					// When two elements share a hierarchyName, the later one replaces the earlier
					// one.
					_v.put(defaultMember.hierarchyName, defaultMember.defaultMembers);
				}
			}
		}
		return _v;
	}

}
