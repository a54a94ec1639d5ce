package com.selsaren.content.service.impl;

import com.selsaren.content.service.IContentService;

/**
 * Utilities on content service paths.
 *
 */
public class ContentServiceHelper {

	/** The separator of path names */
	public static final String SEPARATOR = "/";

	private ContentServiceHelper() {}

	/**
	 * @return the path starting with the separator, without a trailing separator (the root
	 *         stays {@code /}), without empty names
	 */
	public static String normalize(String path) {
		StringBuilder sb = new StringBuilder();
		// Empty names are dropped. "//a//b/" gives "/a/b", and both "" and "/" give the root.
		for (String name : path.split(SEPARATOR)) {
			if (!name.isEmpty()) {
				sb.append(SEPARATOR).append(name);
			}
		}
		return sb.length() == 0 ? IContentService.ROOT_DIRECTORY : sb.toString();
	}

	/** @return true when two paths name the same entry */
	public static boolean arePathsEqual(String a, String b) {
		return normalize(a).equals(normalize(b));
	}

	/**
	 * @return the directory holding an entry, ending with the separator; the root for the root
	 */
	public static String getParent(String path) {
		String p = normalize(path);
		int i = p.lastIndexOf(SEPARATOR);
		// i is 0 for a name directly under the root, such as "/a", whose parent is then "/".
		// "/a/b" gives "/a/".
		return i <= 0 ? IContentService.ROOT_DIRECTORY : p.substring(0, i) + SEPARATOR;
	}

	/** @return a path under a directory */
	public static String join(String directory, String path) {
		return normalize(directory + SEPARATOR + path);
	}

	/** @return true when a path is the directory or under it */
	public static boolean isUnder(String path, String directory) {
		String p = normalize(path), d = normalize(directory);
		// The appended separator keeps "/ab" from counting as under "/a". The root needs its own
		// test, since no normalized path starts with "//".
		return p.equals(d) || d.equals(IContentService.ROOT_DIRECTORY) || p.startsWith(d + SEPARATOR);
	}

}
