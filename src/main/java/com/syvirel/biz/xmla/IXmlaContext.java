/*
 * Mutable per-request state, each part with a getter and setter: the session id, the session phase
 * (begin, get or end), the parsed request and the character encoding.
 */
package com.syvirel.biz.xmla;

public interface IXmlaContext {

	SessionRequestType getSessionRequestType();

	void setSessionRequestType(SessionRequestType sessionRequestType);

	String getSessionId();

	void setSessionId(String sessionId);

	IRequest getRequest();

	void setRequest(IRequest request);

	String getCharacterEncoding();

	void setCharacterEncoding(String characterEncoding);

	public enum SessionRequestType {
		BEGIN, GET, END
	}
}
