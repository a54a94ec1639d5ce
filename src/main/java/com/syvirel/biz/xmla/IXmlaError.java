/*
 * A failure: its cause category, the underlying exception and a readable message.
 */
package com.syvirel.biz.xmla;

public interface IXmlaError {

	Cause getCause();

	Throwable getUnderlyingException();

	String getNiceMessage();

	public enum Cause {
		VersionMismatch, MustUnderstand, Client, Server
	}
}
