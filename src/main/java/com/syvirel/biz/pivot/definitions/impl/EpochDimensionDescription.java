package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IEpochDimensionDescription}: whether a cube shows the epoch
 * dimension (its branches and epochs), and how.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "epochDimension")
@XmlType(name = "epochDimension")
public class EpochDimensionDescription implements IEpochDimensionDescription {
	private static final long serialVersionUID = -1771880617305767412L;

	/** Whether the epoch dimension is enabled. */
	@XmlAttribute(name = "enabled")
	protected Boolean enabled;

	/** The plugin key of the comparator of the epoch level. */
	@XmlAttribute(name = "levelComparator")
	protected String levelComparator;

	/** Whether the epoch dimension is visible. */
	@XmlAttribute(name = "visible")
	protected Boolean visible;

	/** The display folder of the epoch dimension. */
	@XmlAttribute(name = "folder")
	protected String folder;

	/** The measure groups of the epoch dimension. */
	@XmlAttribute(name = "measureGroups")
	protected String measureGroups;

	/** The plugin key of the formatter of the epochs. */
	@XmlAttribute(name = "formatter")
	protected String formatter;

	/** Builds a description of a disabled epoch dimension. */
	public EpochDimensionDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param enabled whether the epoch dimension is enabled
	 */
	public EpochDimensionDescription(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Boolean isEnabled() {
		// An unset value means disabled, so the no-argument constructor describes a disabled
		// dimension.
		return enabled == null ? Boolean.FALSE : enabled;
	}

	@Override
	public void setLevelComparator(String levelComparator) {
		this.levelComparator = levelComparator;
	}

	@Override
	public String getLevelComparator() {
		return levelComparator;
	}

	@Override
	public Boolean isVisible() {
		// Unlike enabled, an unset visibility means visible.
		return visible == null ? Boolean.TRUE : visible;
	}

	@Override
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public void setMeasureGroups(String measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String getMeasureGroups() {
		return measureGroups;
	}

	@Override
	public String getFormatter() {
		return formatter;
	}

	@Override
	public void setFormatter(String formatter) {
		this.formatter = formatter;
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
	public EpochDimensionDescription clone() {
		try {
			// The copy is shallow. That is enough because every field is a Boolean or a String, so
			// nothing mutable is shared.
			return (EpochDimensionDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			// Object.clone declares a checked exception, and here it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// This prints the values in effect, with defaults applied, rather than the raw fields,
		// which may be null.
		return getClass().getSimpleName() + " [enabled=" + isEnabled() + ", levelComparator=" + levelComparator
				+ ", visible=" + isVisible() + ", folder=" + folder + ", measureGroups=" + measureGroups + ", formatter="
				+ formatter + "]";
	}
}
