package com.selsaren.content.service;

/**
 * An entry of the content service: a file with content, or a directory.
 *
 */
public interface IContentEntry {

	/** @return the path of the entry; directories end with the separator */
	String getPath();

	/** @return the content of a file, null for a directory */
	String getContent();

	/** @return the role that owns the entry: it may change it */
	String getOwner();

	/** @return the role that may read the entry */
	String getReader();

	/** @return true for a directory */
	boolean isDirectory();

	/** @return the time of the last change, in milliseconds */
	long getTimestamp();

}
