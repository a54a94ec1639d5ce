package com.selsaren.content.service;

import java.util.Map;

/**
 * A tree of entries: directories and files with content, each with an owner role (may change it)
 * and a reader role (may read it). Paths are made of names separated by {@code /}; directory
 * paths may end with it.
 *
 */
public interface IContentService {

	/** The root directory */
	String ROOT_DIRECTORY = "/";

	/** The role that may read and change every entry */
	String ROLE_ROOT = "ROLE_ROOT";

	/** Prepares the service */
	void init();

	/** @return the entry at a path, null if none or not readable */
	IContentEntry get(String path);

	/** @return true when an entry exists at a path */
	boolean exists(String path);

	/** @return the files below a directory, at any depth, by path */
	Map<String, IContentEntry> getFiles(String directory);

	/**
	 * Writes a file, created or replaced.
	 *
	 * @param recursive true to create the missing parent directories
	 */
	void put(String path, String content, String owner, String reader, boolean recursive);

	/**
	 * Creates a file.
	 *
	 * @param recursive true to create the missing parent directories
	 * @throws IllegalArgumentException if an entry exists at the path
	 */
	void createFile(String path, String content, String owner, String reader, boolean recursive);

	/**
	 * Creates a directory.
	 *
	 * @param recursive true to create the missing parent directories
	 */
	void createDirectory(String path, String owner, String reader, boolean recursive);

	/** Removes an entry, and everything under it */
	void remove(String path);

	/** Removes everything under a directory */
	void cleanDirectory(String directory);

	/** Changes the owner and reader of an entry */
	void changePermissions(String path, String owner, String reader);

	/**
	 * Registers a listener of the changes under a path.
	 *
	 * @param path the path
	 * @param filter a regular expression the changed paths must match, null for all
	 * @param listener the listener
	 * @return the id of the registration
	 */
	String register(String path, String filter, IContentListener listener);

	/**
	 * @param id the id of a registration
	 * @param notify true to tell the listener it is disconnected
	 */
	void unregister(String id, boolean notify);

	/** @return the same content, read and changed with every right */
	IContentService withRootPrivileges();

}
