package com.syvirel.biz.xmla;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An {@link IXmlaRequestListener} intercepts HTTP and XMLA requests at various steps, in order to apply custom logic (logging, performance measurement, security...).
 * <p>
 * <b>Usage:</b>
 * <ul>
 * <li>Implement this interface and declare the class in the Spring file under the bean name {@value #XMLA_LISTENERS}.
 * <li>Make sure the corresponding JAR file is also included in the classpath.
 * </ul>
 * <p>
 * <b>Constraints:</b>
 * <li>All implementation classes must have a public <code>default constructor</code>.
 */
public interface IXmlaRequestListener {
    /**
     * 
     * @param sevletConfig the XMLA servlet configuration object
     * @throws ServletException if any initialization is needed (reading properties files, etc) it will be done here. Throw an exception if it fails.
     */
    void init(ServletConfig sevletConfig) throws ServletException;

    /**
     * Attach a listener whose method is called before XMLA MDX query execution starts.
     * 
     * @param httpRequest the {@link HttpServletRequest} received from the web server.
     * @param xmlaRequest the {@link IRequest} received from the web server, deserialized from the HTTP request.
     * @param servletProperties The parameters of this servlet.
     */
    void beforeExecute(HttpServletRequest httpRequest, IRequest xmlaRequest, IServletProperties servletProperties);

    /**
     * Attach a listener whose method is called after the XMLA MDX query is executed (but before it is marshalled) if there was no exception.
     * 
     * @param httpRequest the {@link HttpServletRequest} received from the web server.
     * @param xmlaRequest the {@link IRequest} received from the web server, deserialized from the HTTP request.
     * @param xmlaResult the execution result.
     * @param servletProperties The parameters of this servlet.
     */
    void afterExecute(HttpServletRequest httpRequest, IRequest xmlaRequest, IResultSet xmlaResult, IServletProperties servletProperties);

    /**
     * Attach a listener whose method is called after the XMLA result is marshalled as an XML document.
     * <p>
     * This method is not called if an exception occurred before output marshalling.
     * 
     * @param httpRequest the {@link HttpServletRequest} received from the web server,
     * @param xmlaRequest the {@link IRequest} received from the web server, deserialized from the HTTP request.
     * @param httpResponse the {@link HttpServletResponse}.
     * @param xmlaResult result the execution result.
     * @param responseBytes the bytes that are transmitted to the client, one byte per char, allowing direct use of String objects.
     * @param servletProperties The parameters of this servlet.
     */
    void afterMarshall(HttpServletRequest httpRequest, IRequest xmlaRequest, HttpServletResponse httpResponse, IResultSet xmlaResult, ByteArrayOutputStream responseBytes, IServletProperties servletProperties);

    /**
     * Attach a listener whose method is called when an exception was thrown during query processing.
     * <p>
     * Used in place of {@link #afterMarshall(HttpServletRequest, IRequest, HttpServletResponse, IResultSet, ByteArrayOutputStream, IServletProperties)} when an error occurred.
     * 
     * @param httpRequest the {@link HttpServletRequest} received from the web server.
     * @param xmlaRequest the {@link IRequest} received from the web server, deserialized from the HTTP request.
     * @param xmlaError the execution error.
     * @param servletProperties the parameters of this servlet
     */
    void onExecuteError(HttpServletRequest httpRequest, IRequest xmlaRequest, IXmlaError xmlaError, IServletProperties servletProperties);

    /**
     * The listeners should be in the Spring configuration file, with a bean ID equals to {@link #XMLA_LISTENERS}
     */
    String XMLA_LISTENERS = "xmlaListeners";
}
