package com.selsaren.fwk.services;

import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.selsaren.jackson.impl.JsonError;

/**
 * Failure of a service call, carrying the HTTP status the caller receives. Its reply has its
 * {@link JsonError} as body, and its message ends with the message of its cause.
 * <p>
 * Client errors (4xx statuses) are expected and logged at a fine level; other failures are
 * reported as server errors.
 */
public class ServiceException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param cause the cause, may be null
	 * @param status the HTTP status
	 */
	public ServiceException(String message, Throwable cause, int status) {
		// withCause is static because it must run before the super constructor.
		super(withCause(message, cause), cause, status);
	}

	/**
	 * @param message the message, may be null
	 * @param cause the cause, may be null
	 * @return the message, ended with the message of the cause when it does not already end with it
	 */
	protected static String withCause(String message, Throwable cause) {
		// Nothing is added when the cause has no message or the message already ends with it, so
		// wrapping twice does not repeat it. "Load failed" with a cause "timeout" gives "Load
		// failed: timeout"; a null message gives "timeout".
		if (cause == null || cause.getMessage() == null || message != null && message.endsWith(cause.getMessage())) {
			return message;
		}
		return message == null ? cause.getMessage() : message + ": " + cause.getMessage();
	}

	/**
	 * Creates the exception matching an HTTP status.
	 *
	 * @param status the HTTP status
	 * @param message the message
	 * @param cause the cause, may be null
	 * @return the exception
	 */
	public static ServiceException create(int status, String message, Throwable cause) {
		// A status with no subclass of its own, 401 or 503 for instance, gives a plain
		// ServiceException with that status.
		switch (status) {
		case BadArgumentException.STATUS:
			return new BadArgumentException(message, cause);
		case PaymentRequiredException.STATUS:
			return new PaymentRequiredException(message, cause);
		case ForbiddenAccessException.STATUS:
			return new ForbiddenAccessException(message, cause);
		case NotFoundException.STATUS:
			return new NotFoundException(message, cause);
		case ConflictException.STATUS:
			return new ConflictException(message, cause);
		case InternalServiceException.STATUS:
			return new InternalServiceException(message, cause);
		default:
			return new ServiceException(message, cause, status);
		}
	}

	/**
	 * Wraps an exception into a service exception: a service exception is returned as is, an
	 * {@link IllegalArgumentException} becomes a {@link BadArgumentException}, anything else an
	 * {@link InternalServiceException}.
	 *
	 * @param e the exception
	 * @param message the message of the wrapping exception
	 * @return the service exception
	 */
	public static ServiceException wrap(Exception e, String message) {
		// Returned as is: the message argument is then ignored.
		if (e instanceof ServiceException) {
			return (ServiceException) e;
		}
		// An IllegalArgumentException counts as a client error.
		if (e instanceof IllegalArgumentException) {
			return new BadArgumentException(message, e);
		}
		return new InternalServiceException(message, e);
	}

	/**
	 * @param e an exception raised by a service call
	 * @return {@link Level#FINE} for client errors, {@link Level#WARNING} otherwise
	 */
	public static Level getLoggingLevel(Exception e) {
		// Every status below 500 counts as a client error, not only 4xx.
		if (e instanceof ServiceException && ((ServiceException) e).getStatus() < 500) {
			return Level.FINE;
		}
		if (e instanceof IllegalArgumentException) {
			return Level.FINE;
		}
		return Level.WARNING;
	}

	/**
	 * @return the reply: the HTTP status, with the {@link JsonError} of this exception as body
	 */
	@Override
	public Response getResponse() {
		// The response of the superclass carries only the status; this one adds the JSON body.
		return Response.status(getStatus()).entity(new JsonError(this)).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * @return the HTTP status
	 */
	public int getStatus() {
		// Read from the response the superclass constructor built, so asking the status builds no
		// JsonError.
		return super.getResponse().getStatus();
	}

}
