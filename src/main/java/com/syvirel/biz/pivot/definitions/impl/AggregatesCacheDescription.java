package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.serialization.StringArrayAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IAggregatesCacheDescription}: the size of the aggregates cache
 * of a cube (negative: no cache) and the measures it keeps (or leaves out).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "aggregatesCache")
public class AggregatesCacheDescription implements IAggregatesCacheDescription {
	private static final long serialVersionUID = 2942451880738063453L;

	/** Size of a cache that is not described: no cache. */
	public static final int DEFAULT_SIZE = -1;

	/** The number of cached aggregates, negative for no cache. */
	@XmlAttribute(name = "size")
	protected Integer size;

	/** Whether the selected measures are the cached ones (true) or the ones left out (false). */
	@XmlAttribute(name = "includeMode")
	protected Boolean includeMode;

	/** The selected measures. */
	@XmlAttribute(name = "selectedMeasures")
	@XmlJavaTypeAdapter(StringArrayAdapter.class)
	protected String[] selectedMeasures;

	/** Builds the description of no cache. */
	public AggregatesCacheDescription() {
	}

	/**
	 * Builds the description of a cache of all the measures.
	 *
	 * @param size the number of cached aggregates
	 */
	public AggregatesCacheDescription(Integer size) {
		this.size = size;
	}

	@Override
	public Integer getSize() {
		// An unset size reads as DEFAULT_SIZE (-1), meaning no cache, so callers never see null.
		return size == null ? DEFAULT_SIZE : size;
	}

	@Override
	public void setSize(Integer size) {
		this.size = size;
	}

	@Override
	public Boolean isIncludeMode() {
		// Unset reads as false, so the selected measures are the ones left out. With nothing
		// selected, no measure is left out.
		return includeMode == null ? Boolean.FALSE : includeMode;
	}

	@Override
	public void setIncludeMode(Boolean includeMode) {
		this.includeMode = includeMode;
	}

	@Override
	public String[] getSelectedMeasures() {
		// When unset, a new empty array is returned each time. Otherwise the stored array itself
		// is returned, so writes to it reach this object.
		return selectedMeasures == null ? new String[0] : selectedMeasures;
	}

	@Override
	public void setSelectedMeasures(String[] selectedMeasures) {
		this.selectedMeasures = selectedMeasures;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Every combination of the values is valid.
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public AggregatesCacheDescription clone() {
		try {
			final AggregatesCacheDescription clone = (AggregatesCacheDescription) super.clone();
			if (null != selectedMeasures) {
				// The array is copied so the clone and the original do not share one measure list.
				clone.selectedMeasures = selectedMeasures.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked so that clone() needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// The getters show the defaults for unset values, while a null selectedMeasures prints as
		// "null".
		return getClass().getSimpleName() + " [size=" + getSize() + ", includeMode=" + isIncludeMode()
				+ ", selectedMeasures=" + Arrays.toString(selectedMeasures) + "]";
	}
}
