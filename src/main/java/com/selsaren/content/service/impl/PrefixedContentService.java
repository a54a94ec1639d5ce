package com.selsaren.content.service.impl;

import com.selsaren.content.service.IContentEntry;
import com.selsaren.content.service.IContentListener;
import com.selsaren.content.service.IContentService;
import com.selsaren.content.service.IPrefixedContentService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A content service seen from one of its directories: every path given is relative to it.
 *
 */
public class PrefixedContentService implements IPrefixedContentService {

	/** The directory, ending with the separator */
	protected final String prefix;
	protected final IContentService underlying;

	/**
	 * @param prefix the directory, in the underlying service, the paths are relative to
	 * @param underlying the underlying service
	 */
	public PrefixedContentService(String prefix, IContentService underlying) {
		String p = ContentServiceHelper.normalize(prefix);
		// A prefix of "a" gives "/a/", while the root stays "/".
		this.prefix = IContentService.ROOT_DIRECTORY.equals(p) ? p : p + ContentServiceHelper.SEPARATOR;
		this.underlying = underlying;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	/** @return the path in the underlying service */
	protected String full(String path) {
		// With the prefix "/a/", "b/c" gives "/a/b/c", and an empty path gives "/a".
		return ContentServiceHelper.join(prefix, path);
	}

	@Override
	public void init() {
		underlying.init();
	}

	@Override
	public IContentEntry get(String path) {
		return underlying.get(full(path));
	}

	@Override
	public boolean exists(String path) {
		return underlying.exists(full(path));
	}

	@Override
	public Map<String, IContentEntry> getFiles(String directory) {
		Map<String, IContentEntry> files = new LinkedHashMap<>();
		for (Map.Entry<String, IContentEntry> e : underlying.getFiles(full(directory)).entrySet()) {
			final IContentEntry v = e.getValue();
			// Cutting one character short keeps the leading separator. With the prefix "/a/",
			// "/a/b/c" becomes "/b/c". With the root prefix the path is unchanged.
			final String path = v.getPath().substring(prefix.length() - 1);
			// A copy, so that the entry's own path is relative too.
			files.put(path, new ContentEntry(path, v.getContent(), v.getOwner(), v.getReader(), v.isDirectory(), v.getTimestamp()));
		}
		return files;
	}

	@Override
	public void put(String path, String content, String owner, String reader, boolean recursive) {
		// Only writes create the prefix. Reads under a missing prefix just find nothing.
		ensurePrefix();
		underlying.put(full(path), content, owner, reader, recursive);
	}

	@Override
	public void createFile(String path, String content, String owner, String reader, boolean recursive) {
		ensurePrefix();
		underlying.createFile(full(path), content, owner, reader, recursive);
	}

	@Override
	public void createDirectory(String path, String owner, String reader, boolean recursive) {
		ensurePrefix();
		underlying.createDirectory(full(path), owner, reader, recursive);
	}

	/** Creates the prefix directory, with root privileges, when it is missing */
	protected void ensurePrefix() {
		if (!underlying.exists(prefix)) {
			// Created with root privileges, whatever the caller's rights, with ROLE_ROOT as owner
			// and reader. Missing parents of the prefix are created too.
			underlying.withRootPrivileges().createDirectory(prefix, IContentService.ROLE_ROOT, IContentService.ROLE_ROOT, true);
		}
	}

	@Override
	public void remove(String path) {
		underlying.remove(full(path));
	}

	@Override
	public void cleanDirectory(String directory) {
		underlying.cleanDirectory(full(directory));
	}

	@Override
	public void changePermissions(String path, String owner, String reader) {
		underlying.changePermissions(full(path), owner, reader);
	}

	@Override
	public String register(String path, String filter, IContentListener listener) {
		// Only the registered path is translated. The updates the listener gets carry full
		// underlying paths.
		return underlying.register(full(path), filter, listener);
	}

	@Override
	public void unregister(String id, boolean notify) {
		underlying.unregister(id, notify);
	}

	@Override
	public IContentService withRootPrivileges() {
		// The same prefix over a privileged view of the underlying service.
		return new PrefixedContentService(prefix, underlying.withRootPrivileges());
	}

	@Override
	public String toString() {
		return "Content under " + prefix + " of " + underlying;
	}

}
