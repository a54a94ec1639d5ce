/*
 * Exposes MDX execution over REST. Each handler runs the UI licence check on the request headers,
 * rejects a query whose MDX is null, delegates to the query service and wraps the result in a 200
 * response. The incoming query and the outgoing answer are logged only when FINE logging is
 * enabled.
 */
package com.selsaren.pivot.rest.query.impl;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.pivot.json.query.JsonMdxQuery;
import com.selsaren.pivot.rest.impl.RestServiceUtils;
import com.selsaren.pivot.rest.query.IQueriesRestService;
import com.syvirel.fwk.serialization.SerializerException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * REST interface for the queries service.
 */
public class QueriesRestService implements IQueriesRestService {

	protected static final Logger logger = Logger.getLogger(QueriesRestService.class.getName());

	/** The {@link JsonQueryService}*/
	protected JsonQueryService queriesService;

	public QueriesRestService(JsonQueryService queriesService) {
		this.queriesService = queriesService;
	}

	/**
	 * The result is cell-set data for a select statement or drillthrough data for a drillthrough
	 * statement. Licence and argument failures are thrown before anything is executed.
	 */
	public Response mdxQuery(HttpHeaders headers, JsonMdxQuery mdxQuery) throws ServiceException {
		// License Check, will throw exception if needed
		RestServiceUtils.checkUILicense(headers);

		// The guard avoids building the log message when FINE is disabled.
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Received mdx query " + mdxQuery);
		}

		// Extract fields from mdxQuery.
		Map<String, String> context = mdxQuery.getContext();
		String mdx = mdxQuery.getMdx();

		// Reject queries that carry no MDX.
		if (mdx == null) {
			// Only null is rejected here; an empty string is passed on to the query service and
			// its parser.
			throw new BadArgumentException("No MDX provided for the query: " + mdxQuery);
		}

		Object result = queriesService.executeMdxQuery(context, mdx);

		if (logger.isLoggable(Level.FINE)) {
			String serialized;
			try {
				// If JSON serialization fails, the answer is logged through its toString instead,
				// so a serialization failure does not fail the request.
				serialized = JacksonSerializer.serialize(result);
				logger.fine("Sent answer " + serialized);
			} catch (SerializerException e) {
				e.printStackTrace();
				logger.fine("Sent answer " + result);
			}
		}

		return Response.status(Status.OK)
				.entity(result)
				.build();
	}

	/**
	 * Same flow as mdxQuery but returns only the drillthrough column headers; the query service
	 * rejects any statement that is not a drillthrough.
	 */
	public Response mdxDrillthroughHeadersQuery(HttpHeaders headers, JsonMdxQuery mdxQuery) throws ServiceException {
		// License Check, will throw exception if needed
		RestServiceUtils.checkUILicense(headers);

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Received mdx drillthrough headers query " + mdxQuery);
		}

		// Extract fields from mdxQuery.
		Map<String, String> context = mdxQuery.getContext();
		String mdx = mdxQuery.getMdx();

		// Reject queries that carry no MDX.
		if (mdx == null) {
			throw new BadArgumentException("No MDX provided for the query: " + mdxQuery);
		}

		// Held as Object because it is only logged and placed in the response entity.
		Object result = queriesService.executeMdxDrillthroughHeadersQuery(context, mdx);

		if (logger.isLoggable(Level.FINE)) {
			String serialized;
			try {
				serialized = JacksonSerializer.serialize(result);
				logger.fine("Sent answer " + serialized);
			} catch (SerializerException e) {
				e.printStackTrace();
				logger.fine("Sent answer " + result);
			}
		}

		return Response.status(Status.OK)
				.entity(result)
				.build();
	}
}
