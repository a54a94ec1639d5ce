package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IBranch}: queries see the versions of the cube on a branch.
 */
@XmlRootElement(name = "branch")
@XmlAccessorType(XmlAccessType.FIELD)
public class Branch extends AContextValue implements IBranch {
	private static final long serialVersionUID = 7424232127606283913L;

	/** The name of the branch. */
	@XmlAttribute(name = "name")
	protected String name;

	/** Builds a value without branch name. */
	public Branch() {
	}

	/**
	 * Builds a value.
	 *
	 * @param name the name of the branch
	 */
	public Branch(String name) {
		this.name = name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IBranch.class;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IBranch clone() {
		return (IBranch) super.clone();
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return java.util.Objects.equals(name, ((Branch) obj).name);
	}

	@Override
	public String toString() {
		return "Branch [name=" + name + "]";
	}
}
