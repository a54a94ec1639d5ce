package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IBranch}: queries see the versions of the cube on a branch.
 */
@XmlRootElement(name = "branch")
@XmlAccessorType(XmlAccessType.FIELD)
public class Branch extends ANamedContextValue implements IBranch {
	private static final long serialVersionUID = 7424232127606283913L;

	/** Builds a value without branch name. */
	public Branch() {
	}

	/**
	 * Builds a value.
	 *
	 * @param name the name of the branch
	 */
	public Branch(String name) {
		super(name);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		// Snapshots key values by this interface, so in a snapshot built from a list a later
		// IBranch replaces an earlier one.
		return IBranch.class;
	}

	@Override
	public IBranch clone() {
		return (IBranch) super.clone();
	}
}
