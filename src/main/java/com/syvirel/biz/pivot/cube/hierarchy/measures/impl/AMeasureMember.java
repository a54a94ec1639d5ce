package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.impl.OlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Properties;

/**
 * 
 * Abstract implementation for measures in ActivePivot.
 * 
 */
public abstract class AMeasureMember extends OlapElement implements IMeasureMember {
	
	private static final long serialVersionUID = -2077987642870954712L;
	
	/**
	 * 
	 * Constructor.
	 * 
	 * @param name the name of the measure. Cannot be null, empty, or contain leading or trailing spaces.
	 */
	public AMeasureMember(final String name) {
		// The checks can only run after super(name), because the call to super must come first;
		// OlapElement therefore receives the name before it is validated.
		super(name);
		if (null == name) {
			throw new IllegalArgumentException("The name of a measure cannot be null");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a measure cannot be empty");
		}
		// A name such as " Sales" or "Sales " is rejected here. Inner spaces, as in "Sales
		// Amount", are allowed.
		if (!name.equals(name.trim())) {
			throw new IllegalArgumentException("The name of a measure cannot lead or trail"
					+ " a whitespace");
		}
	}

	/**
	 * Sets the properties for this measure member.
	 * @param properties the properties to set.
	 */
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * Identity is the name only, and both methods are final so subclasses keep this rule.
	 */
	@Override
	public final int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Two measures with the same name but different runtime classes are unequal, although they
        // share a hash code.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final AMeasureMember other = (AMeasureMember) obj;
        return this.name.equals(other.name);
	}
	
	@Override
	public AMeasureMember clone() {
		// The checked CloneNotSupportedException is rethrown unchecked so callers need not declare
		// it.
		try {
			return (AMeasureMember) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

}
