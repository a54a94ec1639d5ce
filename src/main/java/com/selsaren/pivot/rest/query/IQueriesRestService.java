package com.selsaren.pivot.rest.query;

import com.selsaren.fwk.services.ServiceException;
import com.selsaren.pivot.json.query.JsonMdxQuery;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service running MDX queries.
 */
@Path("/queries")
public interface IQueriesRestService {

	/**
	 * Runs an MDX query: a SELECT gives its cell set, a DRILLTHROUGH its rows.
	 *
	 * @param headers the headers of the request (a client that says it is the UI is checked
	 *        against the licence)
	 * @param mdxQuery the query and its context values
	 * @return the result, as JSON
	 * @throws ServiceException if the query is missing or fails
	 */
	@POST
	@Path("/mdx")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response mdxQuery(@Context HttpHeaders headers, JsonMdxQuery mdxQuery) throws ServiceException;

	/**
	 * Gives the headers of the columns of an MDX drillthrough query.
	 *
	 * @param headers the headers of the request
	 * @param mdxQuery the query and its context values
	 * @return the headers, as JSON
	 * @throws ServiceException if the query is missing or fails
	 */
	@POST
	@Path("/mdxDrillthroughHeaders")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response mdxDrillthroughHeadersQuery(@Context HttpHeaders headers, JsonMdxQuery mdxQuery) throws ServiceException;
}
