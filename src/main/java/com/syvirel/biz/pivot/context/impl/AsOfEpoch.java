package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.QuartetType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IAsOfEpoch}: queries see the version of the cube at an epoch.
 * A strict value asks for exactly that epoch; otherwise the latest version at or before it is
 * used.
 */
@QuartetType(intf = IAsOfEpoch.class, description = "Default as-of-epoch context value")
@XmlRootElement(name = "asOfEpoch")
@XmlAccessorType(XmlAccessType.FIELD)
public class AsOfEpoch extends AContextValue implements IAsOfEpoch {
	private static final long serialVersionUID = -4212286367521718047L;

	/** The epoch. */
	@XmlAttribute(name = "epoch")
	protected Long epoch;

	/** Whether exactly this epoch is asked for. */
	@XmlAttribute(name = "strict")
	protected boolean strict = true;

	/** Builds a value without epoch. */
	public AsOfEpoch() {
	}

	/**
	 * Builds a strict value.
	 *
	 * @param epoch the epoch
	 */
	public AsOfEpoch(Long epoch) {
		// Strict is the default here, as it is for the no-argument constructor through the field
		// initializer.
		this(epoch, true);
	}

	/**
	 * Builds a value.
	 *
	 * @param epoch the epoch
	 * @param strict whether exactly this epoch is asked for
	 */
	public AsOfEpoch(Long epoch, boolean strict) {
		this.epoch = epoch;
		this.strict = strict;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	public Long getEpoch() {
		return epoch;
	}

	@Override
	public boolean isStrict() {
		return strict;
	}

	@Override
	public IAsOfEpoch clone() {
		return (IAsOfEpoch) super.clone();
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since both use only epoch and strict. For example, a strict value
		// without epoch hashes to 31 * 0 + 1231 = 1231.
		return 31 * (epoch == null ? 0 : epoch.hashCode()) + (strict ? 1231 : 1237);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact classes are compared, so a subclass instance is never equal to an AsOfEpoch.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AsOfEpoch other = (AsOfEpoch) obj;
		// Objects.equals lets two values without epoch be equal when their strict flags match.
		return java.util.Objects.equals(epoch, other.epoch) && strict == other.strict;
	}

	@Override
	public String toString() {
		return "AsOfEpoch [epoch=" + epoch + ", strict=" + strict + "]";
	}
}
