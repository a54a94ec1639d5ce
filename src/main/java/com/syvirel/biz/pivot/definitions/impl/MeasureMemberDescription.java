package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base class of the descriptions of the members of the measure dimension: aggregated measures,
 * post-processed measures and native measures.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MeasureMemberDescription implements IMeasureMemberDescription, Cloneable {
	private static final long serialVersionUID = 1646452806342271402L;

	/** The name of the measure. */
	@XmlAttribute(name = "name")
	protected String name;

	/** Whether the measure is visible, visible when not set. */
	@XmlAttribute(name = "visible")
	protected Boolean visible;

	/** The display folder of the measure. */
	@XmlAttribute(name = "folder")
	protected String folder;

	/** The measure group of the measure. */
	@XmlAttribute(name = "group")
	protected String group;

	/** The plugin key of the formatter of the measure. */
	@XmlAttribute(name = "formatter")
	protected String formatter;

	/** Builds an empty description. */
	public MeasureMemberDescription() {
	}

	/**
	 * Builds a description for a measure name.
	 *
	 * @param name the name of the measure
	 */
	public MeasureMemberDescription(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean isVisible() {
		// A measure is visible unless told otherwise.
		return visible == null ? Boolean.TRUE : visible;
	}

	@Override
	public void setVisible(Boolean visible) {
		// Passing null clears the flag, so isVisible reports the default true again.
		this.visible = visible;
	}

	@Override
	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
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
		// Null or empty names fail. A name made only of blanks passes here.
		if (null == name || name.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A measure must have a name.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// Always empty, because a measure member refers to no import.
		return Collections.emptyList();
	}

	@Override
	public MeasureMemberDescription clone() {
		try {
			// A field-by-field copy. The fields of this class are strings and a Boolean, which
			// cannot change, so for them the copy stands on its own.
			return (MeasureMemberDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Prints isVisible(), so an unset flag shows as true.
		return getClass().getSimpleName() + " [name=" + name + ", folder=" + folder + ", group=" + group
				+ ", formatter=" + formatter + ", visible=" + isVisible() + "]";
	}
}
