package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.OlapElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Generic implementation for element members (level members).
 * 
 * 
 */
public class AxisMember extends OlapElement implements IAxisMember {


	private static final long serialVersionUID = -7193428436141424879L;
	
	/** Store the discriminator */
	protected final Object discriminator;
	
	/** Store the hashcode */
	protected final int hashcode;
	
	/** Parent level member. It is stored explicited in order to allow getting the name for the members of intermediate levels */
	protected final IAxisMember parent;
	
	/** Level Info */
	protected final ILevelInfo levelInfo;
	
	/**
	 * Create an object member.
	 * Name and discriminator can not be null or empty.
	 * The parent member can not be null for a data member.
	 * 
	 * @param discriminator the discriminator of the member.
	 * @param name the name of the member.
	 * @param levelInfo the level info of the level that the member belongs to
	 * @param parent the parent member.
	 */
	public AxisMember(Object discriminator, String name, ILevelInfo levelInfo, IAxisMember parent) {
		// The fields are assigned before the checks below because the last error message calls
		// getObjectPath(), which reads levelInfo and walks parent.
		super(name);
		
		this.discriminator = discriminator;
		this.parent = parent;
		this.levelInfo = levelInfo;
		
		/* Null or empty checks */
		if (null==name) {
			// Every error message reads levelInfo, so a null levelInfo gives a
			// NullPointerException instead of these messages.
			throw new IllegalArgumentException("The name of a member cannot be null" + "(level "+levelInfo.getName()+", hierarchy "+levelInfo.getHierarchyInfo().getName()+")");
		} else if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a member cannot be empty" + "(level "+levelInfo.getName()+", hierarchy "+levelInfo.getHierarchyInfo().getName()+")");
		} else if (null==discriminator) {
			throw new IllegalArgumentException("Discriminator cannot be null." + "(level "+levelInfo.getName()+", hierarchy "+levelInfo.getHierarchyInfo().getName()+")");
		} else if (null==parent && "_DATAMEMBER_".equals(discriminator)) {
			throw new IllegalArgumentException("A data member cannot be on the first level of a hierarchy" + "(level "+levelInfo.getName()+", hierarchy "+levelInfo.getHierarchyInfo().getName()+")");
		} else if (null!=parent && "_DATAMEMBER_".equals(parent.getDiscriminator()) && !"_DATAMEMBER_".equals(discriminator)) {
			throw new IllegalArgumentException("The child of a data member can only be a data member: " + Arrays.toString(getObjectPath()) + " (level "+levelInfo.getName()+", hierarchy "+levelInfo.getHierarchyInfo().getName()+")");
		}

		// Compute hashcode
		hashcode = computeHashCode();
	}
	
	
	/** {@inheritDoc} */
	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo.getHierarchyInfo();
	}
	
	/** {@inheritDoc} */
	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}
	
	/** {@inheritDoc} */
	@Override
	public Object getDiscriminator() {
		return discriminator;
	}
	
	/** {@inheritDoc} */
	@Override
	public IAxisMember getParent() {
		return parent;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public Object[] getObjectPath() {
	
		// The depth is the level ordinal, so the parent chain must hold exactly that many
		// ancestors. For example, depth 2 gives [grandparent, parent, this].
		Object[] path = new Object[getDepth()+1];
		
		IAxisMember m = this;
		// The array is filled from the end, so index 0 ends up holding the root's discriminator.
		for (int i=path.length-1; i>=0; i--) {
			path[i] = m.getDiscriminator();
			m = m.getParent();
		}		
		
		return path;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public int getDepth() {
		return levelInfo.getOrdinal();
	}
	
	/**
	 * hash code based on equals()
	 *
	 * @return hash code, combining parent member and discriminator
	 */
	@Override
	public int hashCode() {
		
		// The cached value avoids walking the whole ancestor chain on every call.
		return hashcode;
		
	}

	/**
	 * Compare two object members
	 *
	 * @param obj another object member
	 * @return true if they are the same (parent member and discriminator)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AxisMember other = (AxisMember) obj;
		if (discriminator == null) {
			if (other.discriminator != null)
				return false;
		} else if (!discriminator.equals(other.discriminator))
			return false;
		
		// This comparison needs to be done before calling equals(other.parent)
		if(hashcode != other.hashcode)
			return false;
		
		// Parents are compared with their own equals, so two members are equal only if their whole
		// ancestor chains match.
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		return true;
	}
	
	/**
	 * Compute the hashcode depending on the discriminator and the parent
	 * @return hashcode
	 */
	protected int computeHashCode() {
		final int prime = 31;
		// A root member's hash is its discriminator's hash. A child combines it with the parent's
		// hash: with discriminator hash 5 and parent hash 7, the result is 31*5+7=162. Overflow
		// wraps silently.
		int result = discriminator == null ? 0 : discriminator.hashCode();
		if (parent != null) {
			result = prime * result + parent.hashCode();
		}
		return result;
	}
	
	@Override
	public IAxisMember clone() {
		// Returns this instance rather than a copy
		return this;
	}

	
	// ==========================================================	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(96);
		builder.append(this.getClass().getSimpleName());
		builder.append(" [discriminator=");
		builder.append(discriminator);
		builder.append(", depth=");
		builder.append(getDepth());
		builder.append(", path=");
		builder.append(Arrays.toString(getObjectPath()));
		builder.append(']');
		return builder.toString();
	}


	// ==========================================================	
	
	/**
	 * Return a list with the members composing the path to the member, including the member itself.
	 * @param m the leaf member
	 * @return a list with the members composing the path to the member, including the member itself.
	 */
	public static List<IAxisMember> getPath(IAxisMember m) {
		
		// This recurses once per ancestor and returns a mutable list ordered root first. For c
		// under b under a, it returns [a, b, c].
		if (m.getParent()==null) {
			List<IAxisMember> path = new ArrayList<IAxisMember>();
			path.add(m);
			return path;
		} else {
			List<IAxisMember> path = getPath(m.getParent());
			path.add(m);
			return path;
		}
		
	}


	/**
	 * Return the highest ancestor + it self
	 * @param m the leaf member
	 * @return the highest ancestor or it self
	 */
	public static IAxisMember getHighestAncestor(IAxisMember m) {
		
		IAxisMember result = m;
		
		// The loop climbs until getParent() returns null. A member with no parent is its own
		// highest ancestor.
		for (IAxisMember p = m.getParent(); null != p; p=p.getParent()) {
			result = p;
		}
		
		return result;
	}

	/**
	 * Returns the ancestor at a given depth of a given member. 
	 * Returns the member itself if its level corresponds to the given depth
	 *
	 * @param m a member
	 * @param depth a depth
	 * 
	 * @return the ancestor at a given depth
	 */
	public static IAxisMember getAncestorAtDepth(IAxisMember m, int depth) {
		// The valid range is 0 to m.getDepth(). Any other depth throws IllegalArgumentException
		// with the depth as its message.
		if (depth <= m.getDepth() && depth >= 0) {
			IAxisMember result = m;
			
			// The loop relies on each parent being exactly one level shallower. Otherwise it
			// overshoots the target depth and ends on a null parent.
			while(result.getDepth()!=depth) {
				result = result.getParent();
			}
			
			return result;
			
		}
		else {
			throw new IllegalArgumentException(Integer.toString(depth));
		}
	}


}
