package com.selsaren.pivot.rest.export.impl;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.logging.MessagesServer;
import com.selsaren.pivot.json.export.JsonExportInfo;
import com.selsaren.pivot.json.export.JsonMdxQueryExport;
import com.selsaren.pivot.json.query.JsonMdxQuery;
import com.selsaren.pivot.rest.export.IExportRestService;
import com.selsaren.pivot.rest.export.IExportService;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.DateFormatter;
import com.syvirel.fwk.serialization.SerializerException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ExportRestService implements IExportRestService {

    protected static final Logger LOGGER = MessagesServer.getLogger(ExportRestService.class);

	protected static final String FILE_EXTENSION = ".csv";

	/** the class used to set the default date if no name is given. */
	public final IFormatter formatter;

	/**
	 * The interface corresponding to the service we want to expose.
	 */
	protected final IExportService exportService;

    /** The root path that must contain all the queries */
    protected final String rootPath;

	/**
	 * Builds a new instance of this web service.
	 *
	 * @param exportService The service providing an interface to activePivot that will be exposed by this service.
	 * @param rootPath The root path where the user is allowed to export the MDX queries on the server disk
	 */
	public ExportRestService(IExportService exportService, String rootPath) {
		this.exportService = exportService;
		this.rootPath = rootPath;
		this.formatter = new DateFormatter(Locale.getDefault(), "yyMMddHHmmssSSS");
	}

    @Override
    public Response exportMdxQuery(JsonMdxQueryExport mdxQueryExport) {
    	// t stays 0 unless FINER is enabled, and it is only read under the same check, so the
    	// elapsed time is never computed from 0.
    	long t = 0L;
		if (LOGGER.isLoggable(Level.FINER)) {
            t = System.nanoTime();
            LOGGER.finer("Received mdx query " + mdxQueryExport);
		}

        final char separator = mdxQueryExport.getSeparator();
        String relativePath = getFinalPath(mdxQueryExport.getPath());
        // Normalizing removes ".." segments before the prefix test, so "../x.csv" resolves outside
        // the root and is refused below.
        final Path path = Paths.get(this.rootPath).resolve(relativePath).normalize();
        // Path.startsWith compares whole name elements, so a root of "/exp" does not accept
        // "/export/a.csv".
        if (!path.startsWith(Paths.get(this.rootPath))) {
            throw ServiceException.create(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Trying to export a query to a forbidden path: " + relativePath,
                    null);
        }

        final JsonMdxQuery mdxQuery = mdxQueryExport.getJsonMdxQuery();
        // The query runs before the file is created, so a bad MDX query leaves nothing on disk.
        String content = this.exportService.executeMdxQuery(mdxQuery, separator);
        final JsonExportInfo result = writeFile(content, path);

        if (LOGGER.isLoggable(Level.FINER)) {
            long dt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t);
            LOGGER.finer("Export Service: " + dt + " ms");
            try {
	            LOGGER.finer("Sent answer " + JacksonSerializer.serialize(result));
            } catch (SerializerException e) {
               // A serialization failure only affects the log line; the export result is still
               // returned.
               e.printStackTrace();
               LOGGER.finer("Sent answer " + result);
            }
		}
        return Response.ok(result).build();
	}

	@Override
  public Response downloadMdxQuery(JsonMdxQueryExport mdxQueryExport) throws Exception {
	  long t = 0L;
		if (LOGGER.isLoggable(Level.FINER)) {
		  t = System.nanoTime();
      LOGGER.finer("Received mdx query " + mdxQueryExport);
		}
		char separator = mdxQueryExport.getSeparator();
		final JsonMdxQuery mdxQuery = mdxQueryExport.getJsonMdxQuery();
    String content = this.exportService.executeMdxQuery(mdxQuery, separator);
    // The CSV is encoded as UTF-8 bytes and sent whole from memory, with no file written.
    InputStream targetStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    Response.ResponseBuilder response = Response.ok(targetStream, MediaType.APPLICATION_OCTET_STREAM);
    Response result = response.build();

    if (LOGGER.isLoggable(Level.FINER)) {
      long dt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t);
      // The full CSV content goes into the FINER log, so its size grows with the result.
      LOGGER.finer("Download Service: " + dt + " ms. Sent answer " + content);
    }
    return result;
  }

	/**
	 * Write the given file to the server disk.
	 *
     * @param path the absolute path where the file will be written, including filename and extension
	 * @param content CSV formatted content of the file
	 * @return the JsonExportInfo corresponding to the state of the export
	 */
    protected static JsonExportInfo writeFile(String content, Path path) {

        final long t = System.nanoTime();

        final File file = path.toFile();
        // An existing file is never overwritten; the request fails with BadArgumentException
        // instead.
        if (file.exists()) {
            throw new BadArgumentException(
                    "The file already exits and it will not be overridden for security purposes");
        }

        // Create the file
        try {
            // FileWriter uses the platform default charset, unlike the UTF-8 download.
            final FileWriter fw = new FileWriter(file.getAbsoluteFile());
            final BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            bw.close();
        } catch (IOException | SecurityException e) {
            // Write failures and security refusals both surface as BadArgumentException carrying
            // the path.
            throw new BadArgumentException("A problem occurred while trying to write the file " + path, e);
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            long dt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t);
            LOGGER.finer("Write File time: " + dt + " ms");
        }

        return new JsonExportInfo(path.toAbsolutePath().toString());
	}

	/**
	 * Return the given path, or a file name based on the current date if no path is given
	 */
	protected String getFinalPath(String path) {
		if (path == null) {
			// A null path yields a name like "240131123045123.csv" from the yyMMddHHmmssSSS
			// pattern, so two exports in the same millisecond collide and the second is refused as
			// an existing file.
			return formatter.format(new Date()) + ExportRestService.FILE_EXTENSION;
		}
		return path;
	}
}
