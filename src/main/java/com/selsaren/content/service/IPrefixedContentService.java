package com.selsaren.content.service;

/**
 * A content service seen from one of its directories: paths are relative to that directory.
 *
 */
public interface IPrefixedContentService extends IContentService {

	/** @return the directory, in the underlying service, that the paths are relative to */
	String getPrefix();

}
