package com.selsaren.content.service.impl;

import com.selsaren.content.service.IContentEntry;

/**
 * An entry of the content service; never changed once made.
 *
 */
public class ContentEntry implements IContentEntry {

	protected final String path;
	protected final String content;
	protected final String owner;
	protected final String reader;
	protected final boolean directory;
	protected final long timestamp;

	/**
	 * The path is kept as given. The service gives directories a path with a trailing separator,
	 * so it can differ from the key the entry is stored under.
	 */
	public ContentEntry(String path, String content, String owner, String reader, boolean directory, long timestamp) {
		this.path = path;
		this.content = content;
		this.owner = owner;
		this.reader = reader;
		this.directory = directory;
		this.timestamp = timestamp;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getReader() {
		return reader;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return path + (directory ? " (directory)" : "") + " owner " + owner + " reader " + reader;
	}

}
