package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * Implementation of the {@link ILevelInfo} interface.
 * 
 *
 * 
 */
public class LevelInfo implements ILevelInfo {
	private static final long serialVersionUID = 1691067552494160831L;

	/** The default comparator to use: order natural */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static final IComparator<Object> defaultComparator = (IComparator) new NaturalOrderComparator();

	/** Level's name. */
	protected final String name;

	/** Level's properties */
	protected final Properties properties;

	/** Level ordinal. */
	protected final int ordinal;

	/** Default member comparator for level */
	protected final IComparator<Object> comparator;

	/** Member comparator for level */
	protected IComparator<IAxisMember> memberComparator;

	/** Level's classification type. */
	protected final ClassificationType classificationType;

	/**
	 * Never null: when no type is given, the constructor derives ALL or REGULAR.
	 */
	protected final LevelType levelType;

	/** Map of [{@link IProperty} name, {@link IProperty}] used as additional properties for axis members */
	protected final Map<String, IProperty> memberProperties;

	/** Level's hierarchy. */
	protected final IHierarchyInfo hierarchyInfo;

	/** Field associated with this level. */
	protected final IField field;

    /**
	 * Constructor of a {@link ILevelInfo} object.
	 *
	 * @param name                  name of the level.
	 * @param properties            level's properties.
	 * @param ordinal               level ordinal.
	 * @param field                 field associated with the level.
	 * @param comparator            comparator of the level's discriminators, the default one is used if null.
	 * @param classificationType    type of members' classification.
	 * @param levelType             type of the level, deduced from the classification type if null.
	 * @param memberProperties      additional properties for axis members.
	 * @param hierarchyInfo         level's hierarchy.
	 */
	public LevelInfo(String name, 
			Properties properties, 
			int ordinal, 
			IField field,
			IComparator<?> comparator,
			ClassificationType classificationType,
			LevelType levelType,
			Map<String, IProperty> memberProperties,
			IHierarchyInfo hierarchyInfo) {

		// The name is checked first because every later error message embeds it.
		if(null == name) { 
			throw new IllegalArgumentException("The name of a level cannot be null");
		}

		else if(name.isEmpty()) { 	
			throw new IllegalArgumentException("The name of a level cannot be empty");
		}

		this.name = name;

		// Ordinal must be zero or greater; LevelInfoNaturalOrderComparator sorts levels within a
		// hierarchy by it.
		if(ordinal < 0) {
			throw new IllegalArgumentException("Invalid ordinal for level " + name + ": " + ordinal);
		}

		this.ordinal = ordinal;

		// Both the field and its property are required; a null for either throws here.
		if (field == null) {
			throw new IllegalArgumentException("Invalid field for level " + name + ": field should not be null");
		}
		
		if (field.getProperty() == null) {
			throw new IllegalArgumentException("Invalid property for level " + name + ": property should not be null");
		}

		this.field = field;

		// A null comparator, or one equal to the default, is replaced by the shared default
		// instance, so such levels still compare equal in equals and hashCode. Any other
		// comparator is wrapped so that the data member sorts first.
		if(comparator != null && !defaultComparator.equals(comparator)) {
			// Local discriminator comparator
			this.comparator = new DiscriminatorComparator(comparator);
		} else {
			this.comparator = defaultComparator;
		}

		this.classificationType = classificationType;

		this.properties = properties;
		
		// An explicit level type wins. Otherwise the ALL classification gives an ALL level, and
		// anything else, including a null classification, gives REGULAR.
		if(levelType!=null) {
			// Use the specified type
			this.levelType = levelType;
		} else if (classificationType != null && ClassificationType.ALL.equals(classificationType)) {
			// "ALL" classification type means that there will be only one member in that level.
			this.levelType = LevelType.ALL;
		} else {
			// Default value: REGULAR level
			this.levelType = LevelType.REGULAR;
		}

		// A null argument becomes the empty map, so getMemberProperties never returns null.
		this.memberProperties = null != memberProperties? memberProperties : Collections.<String,IProperty>emptyMap();

		this.hierarchyInfo = hierarchyInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public int getOrdinal() { 
		return ordinal;
	}

	@Override
	public IComparator<Object> getComparator() {
		return comparator;
	}

	@Override
	public ClassificationType getClassificationType() {
		return classificationType;
	}

	@Override
	public LevelType getLevelType() {
		return this.levelType;
	}

	@Override
	public Map<String, IProperty> getMemberProperties() {
		return memberProperties;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	/**
	 * The discriminator for an unknown member is the default value of the level's field.
	 */
	public Object getUnknownMemberDiscriminator() {
		return field.getDefault();
	}

	@Override
	public IField getField() {
		return field;
	}

	/**
	 * hashCode and equals use the same fields, including the non-final memberComparator and the
	 * stored Properties reference. Changing either while the level sits in a hash-based collection
	 * changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((classificationType == null) ? 0 : classificationType.hashCode());
		result = prime * result
				+ ((comparator == null) ? 0 : comparator.hashCode());
		result = prime * result + ((field == null) ? 0 : field.hashCode());
		result = prime * result
				+ ((hierarchyInfo == null) ? 0 : hierarchyInfo.hashCode());
		result = prime * result
				+ ((levelType == null) ? 0 : levelType.hashCode());
		result = prime * result
				+ ((memberComparator == null) ? 0 : memberComparator.hashCode());
		result = prime * result
				+ ((memberProperties == null) ? 0 : memberProperties.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ordinal;
		result = prime * result
				+ ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring the exact class means a subclass never equals a LevelInfo, which keeps equals
		// symmetric.
		if (getClass() != obj.getClass())
			return false;
		LevelInfo other = (LevelInfo) obj;
		if (classificationType != other.classificationType)
			return false;
		if (comparator == null) {
			if (other.comparator != null)
				return false;
		} else if (!comparator.equals(other.comparator))
			return false;
		if (field == null) {
			if (other.field != null)
				return false;
		} else if (!field.equals(other.field))
			return false;
		if (hierarchyInfo == null) {
			if (other.hierarchyInfo != null)
				return false;
		} else if (!hierarchyInfo.equals(other.hierarchyInfo))
			return false;
		if (levelType != other.levelType)
			return false;
		if (memberComparator == null) {
			if (other.memberComparator != null)
				return false;
		} else if (!memberComparator.equals(other.memberComparator))
			return false;
		if (memberProperties == null) {
			if (other.memberProperties != null)
				return false;
		} else if (!memberProperties.equals(other.memberProperties))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (ordinal != other.ordinal)
			return false;
		if (properties == null) {
			if (other.properties != null)
				return false;
		} else if (!properties.equals(other.properties))
			return false;
		return true;
	}

	/**
	 * Protected implementation of {@link IComparator Member comparator}.
	 *
	 */
	protected class MemberComparator implements IComparator<IAxisMember> {

		private static final long serialVersionUID = 8655349848855315096L;

		public String getType() {
			return "MEMBER";
		}

		/**
		 * Members are ordered by their discriminators through the level's comparator, so members
		 * and discriminators sort alike.
		 */
		@Override
		public int compare(IAxisMember m1, IAxisMember m2) {
			return comparator.compare(m1.getDiscriminator(), m2.getDiscriminator());
		}

		/**
		 * All instances of this class are equal to each other, whatever the enclosing level or its
		 * comparator.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return getClass().hashCode();
		}

	}

	/**
	 * Implementation of {@link IComparator Discriminator comparator}.
	 *
	 */
	public static class DiscriminatorComparator implements IComparator<Object> {

		private static final long serialVersionUID = 5278718609153482244L;

		/**
		 * Type of the comparator.
		 */
		public static final String type = "DiscriminatorComparator";

		/**
		 * Never itself a DiscriminatorComparator; the constructor strips nested wrappers.
		 */
		protected final IComparator<Object> underlyingComparator;

		@SuppressWarnings("unchecked")
		public DiscriminatorComparator(IComparator<?> underlying) {
			this.underlyingComparator = (IComparator<Object>) unwrap(underlying);
		}

		/**
		 * Strips wrappers recursively, so wrapping a wrapper still gives one layer and equals
		 * compares the innermost comparators. The exact class check leaves subclasses wrapped as
		 * they are. A null argument throws NullPointerException.
		 */
		protected IComparator<?> unwrap(IComparator<?> c) {
			if(c.getClass() == DiscriminatorComparator.class) {
				return unwrap(((DiscriminatorComparator)c).underlyingComparator);
			} else {
				return c;
			}
		}


		/**
		 * @return the type of the comparator.
		 */
		public String getType() {
			return type;
		}

		/**
		 * Compare two discriminators using given comparator 
		 * handling the special value "_DATAMEMBER_" specifically.
		 *
		 * @param o1 first discriminator to compare.
		 * @param o2 second discriminator to compare.
		 *
		 * @return a negative integer, zero, or a positive integer as first object
		 * is less than, equal to, or greater than the second.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			// "_DATAMEMBER_" sorts before every other value, and two of them compare equal. For
			// example, compare("_DATAMEMBER_", "A") is -1 and compare("A", "_DATAMEMBER_") is 1.
			// Only pairs without it reach the underlying comparator.
			if("_DATAMEMBER_".equals(o1)) {
				if("_DATAMEMBER_".equals(o2)) {
					return 0;
				}
				// data member goes first
				return -1;
			}
			else if("_DATAMEMBER_".equals(o2)) {
				// data member goes first
				return 1;
			}
			return underlyingComparator.compare(o1, o2);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + underlyingComparator.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DiscriminatorComparator other = (DiscriminatorComparator) obj;
			if (!underlyingComparator.equals(other.underlyingComparator))
				return false;
			return true;
		}
	}


	@Override
	public String toString() {
		return this.getName();
	}
}
