package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link INativeMeasureDescription}: the description of one of the
 * native measures ({@link IMeasuresDescription#NATIVE_MEASURES}), with the alias it is shown under.
 */
@XmlType(name = "nativeMeasure")
public class NativeMeasureDescription extends MeasureMemberDescription implements INativeMeasureDescription {
	/**
	 * Only the alias is added to the base description, and a String never changes, so the copies
	 * may share it.
	 */
	private static final long serialVersionUID = -8232346101578209367L;

	/** The name under which the measure is shown. */
	@XmlAttribute(name = "alias")
	protected String alias;

	/** Builds an empty description. */
	public NativeMeasureDescription() {
	}

	/**
	 * Builds the description of a native measure.
	 *
	 * @param name the name of the native measure
	 * @param alias the name under which it is shown
	 */
	public NativeMeasureDescription(String name, String alias) {
		super(name);
		this.alias = alias;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// The base checks run first, so a description that fails them never reaches the
		// native-measure check.
		super.validate(arguments);
		// The name, not the alias, must be listed in NATIVE_MEASURES. The alias is never checked
		// and may be null.
		if (!IMeasuresDescription.NATIVE_MEASURES.contains(name)) {
			throw new QuartetRuntimeException(getClass().getName() + " --> " + name + " is not a native measure. The native measures are "
					+ IMeasuresDescription.NATIVE_MEASURES + ".");
		}
	}

	@Override
	public NativeMeasureDescription clone() {
		// The alias is an immutable String, so the base clone is enough and there is nothing more
		// to copy.
		return (NativeMeasureDescription) super.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", alias=" + alias + ", folder=" + folder + ", group="
				+ group + ", formatter=" + formatter + ", visible=" + isVisible() + "]";
	}
}
