/*
 * Converts a map from an id to an owner and reader pair into a list of XML entries and back.
 * marshal turns each map entry into a Permissions entry with id, owner and reader attributes,
 * wrapped in a PermissionsList; unmarshal rebuilds a HashMap from those entries. A null input
 * gives null in both directions.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB permission information adapter
 *
 */
public class PermissionsMapAdapter extends XmlAdapter<PermissionsMapAdapter.PermissionsList,
	Map<String,IPair<String,String>>> {	

	@Override
	public PermissionsList marshal(Map<String, IPair<String, String>> map) throws Exception {
		// A null map gives null, so no element is written.
		if(null == map){
			return null;
		}
		
		List<Permissions> entries = new ArrayList<>(map.size());
		for(Map.Entry<String, IPair<String, String>> entry :map.entrySet()){
			// Each value must be non-null, since getLeft is called on it.
			IPair<String, String> p = entry.getValue();
			entries.add(new Permissions(entry.getKey(), p.getLeft(), p.getRight()));
		}
		
		return new PermissionsList(entries);
	}

	@Override
	public Map<String, IPair<String, String>> unmarshal(PermissionsList entryList) throws Exception {
		if(null == entryList){
			return null;
		}		
				
		Map<String, IPair<String, String>> map = new HashMap<>();
		// A list element with no entries gives an empty map, not null.
		if(entryList.getEntries() != null){
			for(Permissions entry : entryList.getEntries()){
				// The new Pair is never null, so a non-null previous value means the id was
				// already present: two entries with id x make the second one throw.
				Object previous = map.put(entry.getId(), new Pair<>(entry.getOwner(), entry.getReader()));
				if(previous != null)
					throw new IllegalArgumentException("An XML defined Map contains twice the same id: "+entry.getId());
			}
		}
		
		return map;
	}

	@XmlType(name="permissionsList")
	public static class PermissionsList{
		protected List<Permissions> entries;

		/**
		 * The no-argument constructor lets JAXB create the list before filling it.
		 */
		public PermissionsList(){}
		
		public PermissionsList(List<Permissions> entries) {
			this.entries = entries;
		}
		
		/**
		 * Each entry is written as an element child.
		 */
		@XmlElement(name="element")
		public List<Permissions> getEntries() {
			return entries;
		}

		public void setEntries(List<Permissions> entries) {
			this.entries = entries;
		}		

	}
	
	/**
	 * One map entry: the key as id, the pair's left as owner and its right as reader.
	 */
	public static class Permissions{
		protected String id;
		protected String owner;
		protected String reader;
		
		public Permissions(){}

		public Permissions(String id, String owner, String reader) {
			this.id = id;
			this.owner = owner;
			this.reader = reader;
		}

		@XmlAttribute(name="id")
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@XmlAttribute(name="owner")
		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		@XmlAttribute(name="reader")
		public String getReader() {
			return reader;
		}

		public void setReader(String reader) {
			this.reader = reader;
		}		
		
		
	}
	
}
