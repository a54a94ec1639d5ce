package com.selsaren.pivot.rest.export;

import com.selsaren.pivot.json.export.JsonMdxQueryExport;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service exporting the result of an MDX query as CSV: to a file of the export folder of
 * the server, or downloaded.
 */
@Path("/export")
public interface IExportRestService {

	/**
	 * Writes the result of a query to a file of the export folder.
	 *
	 * @param mdxQueryExport the query, the separator and the path of the file
	 * @return where the file was written, as JSON
	 */
	@POST
	@Path("/mdx")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response exportMdxQuery(JsonMdxQueryExport mdxQueryExport);

	/**
	 * Sends the result of a query as CSV.
	 *
	 * @param mdxQueryExport the query and the separator
	 * @return the CSV
	 * @throws Exception if the export fails
	 */
	@POST
	@Path("/download")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	Response downloadMdxQuery(JsonMdxQueryExport mdxQueryExport) throws Exception;
}
