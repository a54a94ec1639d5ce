package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.impl.jaxb.PermissionsMapAdapter;
import com.syvirel.fwk.IPair;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Transfer form of the permissions of the elements of a cube (calculated members, KPIs):
 * for each unique name, the owner and the reader of the element.
 */
@XmlRootElement(name = "permissionsMap")
@XmlType
public class PermissionsMapDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 8040581736917409934L;

	/**
	 * Keyed by unique name, each pair holding the owner and the reader. The map is stored and
	 * returned as given, not copied.
	 */
	protected Map<String, IPair<String, String>> permissions;

	/** Constructor for serialization */
	public PermissionsMapDTO() {
	}

	public PermissionsMapDTO(Map<String, IPair<String, String>> permissions) {
		this.permissions = permissions;
	}

	/**
	 * IPair is an interface, which JAXB does not bind by itself, so the whole map goes through
	 * PermissionsMapAdapter.
	 */
	@XmlJavaTypeAdapter(PermissionsMapAdapter.class)
	public Map<String, IPair<String, String>> getPermissions() {
		return permissions;
	}

	public void setPermissions(Map<String, IPair<String, String>> permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		// String.valueOf prints null for a missing map instead of throwing.
		return String.valueOf(permissions);
	}
}
