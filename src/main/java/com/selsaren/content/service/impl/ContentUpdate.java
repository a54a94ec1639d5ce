package com.selsaren.content.service.impl;

import com.selsaren.content.service.IContentEntry;

/**
 * A change of the content service.
 *
 */
public class ContentUpdate {

	/** The kinds of changes */
	public enum Type {
		CREATE, UPDATE, DELETE
	}

	protected final String path;
	protected final Type type;
	protected final IContentEntry entry;

	/**
	 * @param path the changed path
	 * @param type the kind of change
	 * @param entry the entry after the change, null when deleted
	 */
	public ContentUpdate(String path, Type type, IContentEntry entry) {
		this.path = path;
		this.type = type;
		this.entry = entry;
	}

	public String getPath() {
		return path;
	}

	public Type getType() {
		return type;
	}

	public IContentEntry getEntry() {
		return entry;
	}

	@Override
	public String toString() {
		return type + " " + path;
	}

}
