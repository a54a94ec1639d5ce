package com.selsaren.pivot.rest.export;

import com.selsaren.pivot.json.query.JsonMdxQuery;

/**
 * Exports the result of an MDX query (SELECT or DRILLTHROUGH) as CSV.
 */
public interface IExportService {

	/**
	 * @param mdxQuery the query and its context values
	 * @param separator the separator of the values
	 * @return the result, as CSV
	 */
	String executeMdxQuery(JsonMdxQuery mdxQuery, char separator);
}
