package com.syvirel.biz.pivot.webservices;

import javax.xml.ws.WebFault;

/**
 * Exception thrown by the administration service (no manager, unknown schema or cube...). It is
 * unchecked: every operation of the service may throw it.
 */
@WebFault(name = "AdministrationServiceFault", targetNamespace = "http://www.syvirel.com")
public class AdministrationServiceException extends RuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = -2571934405926349745L;

	/**
	 * @param message the message
	 */
	public AdministrationServiceException(String message) {
		// Unchecked, so operations can list it in their throws clause without forcing callers to
		// catch it. @WebFault names the SOAP fault it becomes.
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public AdministrationServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
