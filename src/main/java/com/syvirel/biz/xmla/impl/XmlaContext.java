package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IXmlaContext;

/**
 * State of one XMLA request: its session, the unmarshalled request and the character encoding of
 * the response.
 */
public class XmlaContext implements IXmlaContext {

	/** Session mode asked by the request header, null when the request has no session header */
	protected SessionRequestType sessionRequestType;

	/** Session id, null when there is no session */
	protected String sessionId;

	/** The unmarshalled request */
	protected IRequest request;

	/** Character encoding of the response */
	protected String characterEncoding;

	/**
	 * Null when the request had no session header. Nothing here checks it against the session id.
	 */
	@Override
	public SessionRequestType getSessionRequestType() {
		return sessionRequestType;
	}

	@Override
	public void setSessionRequestType(SessionRequestType sessionRequestType) {
		this.sessionRequestType = sessionRequestType;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) {
		// Null means no session. The id is stored as given, whatever the session request type.
		this.sessionId = sessionId;
	}

	@Override
	public IRequest getRequest() {
		return request;
	}

	@Override
	public void setRequest(IRequest request) {
		this.request = request;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	@Override
	public String toString() {
		// The request prints through its own toString, e.g. "Discover ..." or "Execute ...". The
		// response encoding is not part of the text.
		return "XmlaContext [session=" + sessionId + ", sessionRequestType=" + sessionRequestType + ", request=" + request + "]";
	}

}
