package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.ICompilableProperty;
import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.impl.APropertySerializer;
import com.syvirel.fwk.impl.DynamicProperty;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Default implementation of a cube level.
 * 
 * 
 *
 */
public abstract class ALevel implements ILevel {

	/** Serializable ID */
	private static final long serialVersionUID = 98136411475009759L;

	/** Logger */
	static final Logger logger = MessagesCore.getLogger(ALevel.class);

	/** True if the level property is an {@link ICompilableProperty} */
	protected final boolean compilableProperty;

	/** The optional compiled property */
	private transient ICompiledProperty<?> compiledProperty;

	/** Level generic information */
	protected final ILevelInfo levelInfo;

	/**
	 * Constructor
	 * 
	 * @param levelInfo the level generic information
	 */
	public ALevel(ILevelInfo levelInfo) {
		this.levelInfo = levelInfo;
		// Decided once at construction; getValueUsingProperty relies on this flag to choose the
		// compiled path.
		IProperty property = levelInfo.getField().getProperty();
		this.compilableProperty = property != null && property instanceof ICompilableProperty;
	}

	@Override
	public Object getValue(Object object) throws QuartetException {
		switch (levelInfo.getClassificationType()) {
		case ALL:
			// The all-member level gives the same constant for every object without reading the
			// property.
			return "AllMember";
		case NO_CLASSIFICATION:
			return null;
		case STANDARD:
		case FACTLESS_ON_ISOLATED_STORE:
			// Both types read the property; a null result is rejected, with the property
			// expression and a printable form of the object in the error.
			final Object discriminator = getValueUsingProperty(object);
			if (discriminator == null) {
				throw new ContributionException("activepivot-core", "EXC_CLASSIF_OBJECT_NULL_VALUE", this,
						getProperty().getExpression(), getValueAsString(object));
			}
			return discriminator;
		default:
			throw new IllegalArgumentException("Unknown level type: " + levelInfo.getClassificationType());
		}
	}

	/**
	 * Reads the value of the level property on the given object, compiling the
	 * property for the object's class when possible.
	 * 
	 * @param object the object to read
	 * @return the property value
	 * @throws QuartetException if the property cannot be read
	 */
	private final Object getValueUsingProperty(Object object) throws QuartetException {
		if (compilableProperty) {
			// The cached field is read once into a local so the check and the use below see the
			// same instance even if another thread replaces it.
			ICompiledProperty<?> compiledProperty = this.compiledProperty;
			// A compiled property is bound to one class: it is rebuilt whenever the object's class
			// differs from the last one, so alternating classes recompile on every call. The field
			// is transient, so it is also rebuilt after deserialization.
			if (null == compiledProperty || compiledProperty.getTargetClass() != object.getClass()) {
				compiledProperty = ((ICompilableProperty) getProperty()).compileFor(object.getClass());
				this.compiledProperty = compiledProperty;
			}
			return ((ICompiledProperty) compiledProperty).getValue(object);
		} else {
			return getProperty().getValue(object);
		}
	}

	/**
	 * @param o the value to print
	 * @return Printable {@link String} representation of this level value.
	 */
	public static String getValueAsString(Object o) {
		// Arrays are printed element by element, e.g. int[]{1, 2} gives "[1, 2]"; nested arrays
		// use their own toString. A null value gives "null".
		if (o != null && o.getClass().isArray()) {
			int len = Array.getLength(o);
			StringBuilder bdr = new StringBuilder("[");
			for (int i = 0; i < len; i++) {
				bdr.append(Array.get(o, i)).append(((i + 1 < len) ? ", " : ""));
			}
			bdr.append("]");
			return bdr.toString();
		} else {
			return String.valueOf(o);
		}
	}

	@Override
	public IProperty getProperty() {
		return getLevelInfo().getField().getProperty();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return getLevelInfo().getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return getLevelInfo().getOrdinal();
	}

	@Override
	public String getName() {
		return getLevelInfo().getName();
	}

	@Override
	public Properties getProperties() {
		return getLevelInfo().getProperties();
	}

	@Override
	public abstract ILevel clone();

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}
	
	@Override
	public String toString(){
		return getName();
	}

	/**
	 * Equality and hash depend only on levelInfo, plus the exact runtime class in equals, so
	 * levels of different subclasses are never equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((levelInfo == null) ? 0 : levelInfo.hashCode());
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
		final ALevel other = (ALevel) obj;
		if (levelInfo == null) {
			if (other.levelInfo != null)
				return false;
		} else if (!levelInfo.equals(other.levelInfo))
			return false;
		return true;
	}

	/**
	 * A {@link IProperty} that always returns its expression as a constant value.
	 * 
	 */
	public static class ConstantProperty extends DynamicProperty<Object> {

		/** Class fingerprint for Java serialization */
		private static final long serialVersionUID = 4443940146090742118L;

		/**
		 * Constructor
		 */
		public ConstantProperty(String name, String expression) {
			super(name, expression);
		}

		/**
		 * The object is ignored: the expression string itself is the value.
		 */
		@Override
		public Object getValue(Object object) {
			return getExpression();
		}

		/**
		 * Serialized as a Serializer carrying name and expression; createProperty rebuilds the
		 * ConstantProperty when it is read back.
		 */
		private Object writeReplace() throws ObjectStreamException {
			return new Serializer(getName(), getExpression());
		}

		/**
		 * The serializer for {@link ConstantProperty}
		 *
		 */
		static class Serializer extends APropertySerializer {

			/**
			 * Instantiates a new serializer.
			 */
			public Serializer() {
				// Nothing
			}

			/**
			 * Instantiates a new serializer.
			 * 
			 * @param name
			 *            The name of the property
			 * @param expression
			 *            The expression of the property
			 */
			public Serializer(String name, String expression) {
				super(name, expression);
			}

			@Override
			protected IProperty createProperty() {
				return new ConstantProperty(name, expression);
			}

		}
	}
}
