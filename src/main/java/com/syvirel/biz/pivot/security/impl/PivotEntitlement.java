package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.security.IPivotEntitlement;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The context values given for one cube.
 */
public class PivotEntitlement extends AEntitlement implements IPivotEntitlement {

	/** serialVersionUID */
	private static final long serialVersionUID = -1530219361985452853L;

	/** The id of the cube */
	protected String id;

	/** Constructor for serialization */
	public PivotEntitlement() {
		// The id stays null until setId is called.
		super();
	}

	/**
	 * @param id the id of the cube
	 */
	public PivotEntitlement(String id) {
		super();
		this.id = id;
	}

	/**
	 * @param id the id of the cube
	 * @param contexts the context values
	 */
	public PivotEntitlement(String id, List<IContextValue> contexts) {
		super(contexts);
		this.id = id;
	}

	/**
	 * The id is written as the XML attribute pivotId, not as an element.
	 */
	@Override
	@XmlAttribute(name = "pivotId")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// A null id or null contexts print as the text null.
		return "PivotEntitlement " + id + " " + contexts;
	}
}
