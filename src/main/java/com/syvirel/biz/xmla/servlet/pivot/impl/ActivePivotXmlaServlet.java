package com.syvirel.biz.xmla.servlet.pivot.impl;

import com.selsaren.logging.MessagesXMLA;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IExecute;
import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IRequestUnmarshaller;
import com.syvirel.biz.xmla.IResponseMarshaller;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.IServletProperties;
import com.syvirel.biz.xmla.IXmlaContext;
import com.syvirel.biz.xmla.IXmlaError;
import com.syvirel.biz.xmla.IXmlaHandler;
import com.syvirel.biz.xmla.IXmlaRequestListener;
import com.syvirel.biz.xmla.XmlaException;
import com.syvirel.biz.xmla.impl.LoggingPerformanceXMLA;
import com.syvirel.biz.xmla.impl.XmlaContext;
import com.syvirel.biz.xmla.impl.XmlaUtil;
import com.syvirel.biz.xmla.servlet.impl.CompressionOutputStream;
import com.syvirel.biz.xmla.servlet.impl.SizeLimitedByteArrayOutputStream;
import com.syvirel.biz.xmla.servlet.impl.XmlaError;
import com.syvirel.biz.xmla.servlet.impl.XmlaServlet;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.MultipleOutputStream;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.perf4j.StopWatch;
import org.perf4j.javalog.JavaLogStopWatch;

/**
 * <p>XMLA servlet serving the pivots of an {@link IActivePivotManager}.
 * 
 */
public class ActivePivotXmlaServlet extends XmlaServlet {

	/** serialVersionUID */
	private static final long serialVersionUID = -3039858221691511652L;
	
	/** Default Bean name for the APManager */
	public static final String DEFAULT_APMANAGER_BEAN_NAME = "activePivotManager";

	public static final String DEFAULT_CONTEXT_VALUE_MANAGER_BEAN_NAME = "contextValueManager";
	
	/** The name of the initialization parameter that contains the alias of the MDX handler to use */
	public static final String MDX_HANDLER = "mdx.handler";
	
	/**
	 * Half of the maximum heap, capped at Integer.MAX_VALUE so it fits an int. For example, a 1 GB
	 * maximum heap gives about 512 MB, and a 16 GB heap gives 2147483647.
	 */
	public static final int LIMIT_SIZE_MESSAGE = (int)Math.min(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / 2, Integer.MAX_VALUE);

	/** The Active Pivot manager */
	protected IActivePivotManager activePivotManager;
	
	/** Active pivot context value manager */
	protected IContextValueManager contextValueManager;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);

		ServletContext servletContext = getServletContext();
		// The beans are read from the servlet context, so init cannot continue without it.
		if (servletContext == null)	{
			logger.log(Level.SEVERE, "EXC_INIT_NULL_SERVLET_CONTEXT");
			throw new IllegalStateException("Servlet context is null");
		}
		
		// Get the Active Pivot Manager
		this.activePivotManager = getAttribute(DEFAULT_APMANAGER_BEAN_NAME, servletContext,  IActivePivotManager.class);
		
		// Get the context value manager
		this.contextValueManager = getAttribute(DEFAULT_CONTEXT_VALUE_MANAGER_BEAN_NAME, servletContext, IContextValueManager.class);
		
		// Get the MDX handler
		this.mdxHandlerKey = servletConfig.getInitParameter(MDX_HANDLER);
		// Without the init parameter, the "MDX" handler key is used.
		if (this.mdxHandlerKey == null)
			this.mdxHandlerKey = "MDX";
		
		// Checks the key at startup, so an unknown handler fails init and not the first request.
		if(!Registry.getExtendedPlugin(IXmlaHandler.class).isValid(mdxHandlerKey)) {
			throw new ServletException("Unknown IXmlaHandler plugin key: " + mdxHandlerKey);
		}
		
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Logged at FINE; a lap is recorded after each stage, with a suffix for the request type.
		StopWatch stopWatch = new JavaLogStopWatch(LoggingPerformanceXMLA.logger, Level.FINE);
		final Map<String, IContextSnapshot> oldContext = new HashMap<>();
		
		try {
			stopWatch.start("XmlaServlet");
			
			IServletProperties servletProps = servletProperties;
			XmlaContext context = new XmlaContext();
			// An array, so that process and marshall can set or read the error and the caller sees
			// it.
			final XmlaError xmlaError[] = {null};
			IRequest request = null;
			
			try {
				// An MdxException is turned into a server error and reported to the listeners;
				// request then stays null and processing continues, so the error can be
				// marshalled.
				request = unmarshall(req, context, servletProps);
			}
			catch(MdxException e) {
				xmlaError[0] = new XmlaError(e, IXmlaError.Cause.Server);
				for(IXmlaRequestListener listener : getListeners()) {
					listener.onExecuteError(req, null, xmlaError[0], servletProperties);
				}
			}

			// Determine the string suffix
			// to identify the type of request
			String stopWatchSuffix;
			// request is null after a failed unmarshall; the stopwatch suffix is then empty.
			if(request instanceof IDiscovery)
				stopWatchSuffix = ".Discover."+((IDiscovery)request).getRequestType();
			else if(request instanceof IExecute)
				stopWatchSuffix = ".Execute";
			else
				stopWatchSuffix = "";
			// Inject the context with respect to the session Id
			long currentTime = System.currentTimeMillis();

			// Null when the request carried no session header.
			String sessionId = context.getSessionId();

			// Apply all contexts on all pivot
			for (IMultiVersionActivePivot apivot : activePivotManager.getActivePivots().values()) {
				IContextSnapshot snapshot = contextValueManager.getSessionContextValues(sessionId, apivot.getId(), currentTime);
				// Pivots with no session snapshot, or an empty one, keep their current context and
				// get no entry in oldContext.
				if (snapshot != null && !snapshot.isEmpty()) {
					// Inject values
					IContextSnapshot oldContextValue = ServicesUtil.applyContextValues(apivot, snapshot.getContextValues().values(), true);
					logger.log(Level.FINE, "pushed " + apivot.getContext().getAllUser());
					// Keeps the values that were replaced, keyed by pivot id, so the finally block
					// can put them back.
					oldContext.put(apivot.getId(), oldContextValue);
				}
			}
			
			// Get the request
			stopWatch.lap("XmlaServlet.Unmarshalled"+stopWatchSuffix);

			
			IResultSet result = super.process(request, req, context, servletProps, xmlaError);
			stopWatch.lap("XmlaServlet.Executed"+stopWatchSuffix);

			// Get the byte array output stream
			ByteArrayOutputStream osBuf = marshall(req, resp, context, servletProps, result, xmlaError);
			stopWatch.lap("XmlaServlet.Marshalled"+stopWatchSuffix);

			for (IXmlaRequestListener listener : getListeners()) {
				listener.afterMarshall(req, request, resp, result, osBuf, servletProps);
			}

			// Write to response output stream
			writeToResponse(resp, osBuf);

			stopWatch.stop("XmlaServlet");

		
		} catch (IllegalArgumentException e) {
			// Logged and not rethrown; the client gets a bad request status with the message.
			logger.log(Level.WARNING, "IllegalArgumentException", e);
			stopWatch.stop("XmlaServlet", "IllegalArgumentException");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			
		} catch (XmlaException e) {
			logger.log(MessageUtil.logRecord(Level.WARNING, e, "activepivot-xmla", "EXCEPTION_DOPOST"));
			stopWatch.stop("XmlaServlet", "XmlaException");
			
			// Wrapped because doPost cannot declare XmlaException.
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			logger.log(MessageUtil.logRecord(Level.WARNING, e, "activepivot-xmla", "EXCEPTION_DOPOST"));
			stopWatch.stop("XmlaServlet", "RuntimeException");
			
			throw e;
		} catch (Error e) {
			logger.log(MessageUtil.logRecord(Level.WARNING, e, "activepivot-xmla", "EXCEPTION_DOPOST"));
			stopWatch.stop("XmlaServlet", "Error");
			
			throw e;
		} finally {
			// Runs in finally, so the pivot contexts saved before processing are restored even
			// when processing throws.
			for (IMultiVersionActivePivot apivot : activePivotManager.getActivePivots().values()) {
				if (oldContext.containsKey(apivot.getId())) {
					logger.log(Level.FINE, "pop " + oldContext.get(apivot.getId()));
					ServicesUtil.replaceContextValues(apivot.getContext(), oldContext.get(apivot.getId()));
				}
			}
				
			// Empties the saved contexts so the next request starts with none.
			oldContext.clear();
		}
	}

	/**
	 * Writes the byte array contained in the given byte array output stream into
	 * the response output stream.
	 * 
	 * @param resp
	 *            the response
	 * @param osBuf
	 *            the byte array output stream
	 * @throws IOException
	 */
	protected void writeToResponse(ServletResponse resp, ByteArrayOutputStream osBuf) throws IOException {

		int bufferSize = 4096; // 4Ko
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		// Write to servlet response
		WritableByteChannel wch = Channels.newChannel(resp.getOutputStream());

		ReadableByteChannel rch;
		// With in-memory compression, marshall stored gzip bytes in osBuf; they are inflated here,
		// so the client receives the uncompressed bytes.
		if (servletProperties.getInMemoryCompression()) {
			rch = Channels.newChannel(new GZIPInputStream(new ByteArrayInputStream(osBuf.toByteArray())));
		} else {
			rch = Channels.newChannel(new ByteArrayInputStream(osBuf.toByteArray()));
		}

		int readSize;
		do {
			buffer.clear();
			readSize = rch.read(buffer);
			buffer.flip();
			int writeSize = 0;
			// A channel write may take only part of the buffer, so writes repeat until all bytes
			// from this read are sent.
			while ((writeSize += wch.write(buffer)) < readSize)
				;
		} while (readSize == bufferSize);
		rch.close();

		resp.getOutputStream().flush();
	}


	/**
	 * Marshall the result of an XMLA request by the service.
	 * 
	 * @param req
	 *            the http servlet request
	 * @param resp
	 *            the http servlet response
	 * @param context
	 *            the context of the request execution
	 * @param servletProps
	 *            the context properties for this servlet
	 * @param result
	 *            the result of the request's execution
	 * @param xmlaError
	 *            the xmla error
	 * @return the response in the body of the response
	 * @throws XmlaException
	 *             if a problem occurs during the marshalling process
	 * @throws IOException
	 */
	@Override
	protected ByteArrayOutputStream marshall(HttpServletRequest req, HttpServletResponse resp, XmlaContext context,
			IServletProperties servletProps, IResultSet result, XmlaError[] xmlaError) throws XmlaException, IOException {
		
		boolean nonNegociation = getResponseBinaryXml(req);
		boolean canUseBinary = clientAcceptsBinaryXml(req) && servletProps.isBinaryEnabled();
		boolean canCompress = clientAcceptsCompressed(req) && servletProps.isCompressedEnabled();

		// Determine the marshaller to use
		Set<Object> supportedResponseMarshallerKeys = XmlaUtil.getSupportedMarshallerKeys(req.getHeader("Accept"),
				servletProps.getResponseContentType(), nonNegociation && canUseBinary);
		IResponseMarshaller marshaller = XmlaUtil.selectMarshaller(supportedResponseMarshallerKeys);

		// Throw an exception if no marshaller
		if (marshaller == null)
			throw new IllegalArgumentException(MessagesXMLA.formMessage("INVALID_MARSHALLER_UNSUP_REQTYPE",
					supportedResponseMarshallerKeys,
					Registry.getExtendedPlugin(IResponseMarshaller.class).keys()));

		// Set content type, must be compatible with negotiation
		if (nonNegociation && canCompress) {
			// A compressed response negotiated by the client gets an xpress content type, binary
			// or XML, instead of the marshaller's own type.
			resp.setContentType(canUseBinary ? "application/sx+xpress" : "application/xml+xpress");
		} else {
			resp.setContentType(marshaller.getType());
		}

		// Set response character encoding if one is configured
		if (servletProps.getCharEncoding() != null) {
			resp.setCharacterEncoding(servletProps.getCharEncoding());
		}

		// Double-check
		String characterEncoding = resp.getCharacterEncoding();
		// The container may still report no encoding; the marshaller needs one, so the request is
		// refused.
		if (characterEncoding == null) {
			throw new IllegalArgumentException(MessagesXMLA.formMessage("INVALID_CHARACTER_ENCODING"));
		}
		context.setCharacterEncoding(characterEncoding);

		// The fourth flag reports binary XML and the fifth reports compression, matching
		// canUseBinary and canCompress.
		if (canUseBinary) {
			if (canCompress)
				resp.setHeader("X-Transport-Caps-Negotiation-Flags", "0,0,0,1,1");
			else
				resp.setHeader("X-Transport-Caps-Negotiation-Flags", "0,0,0,1,0");
		} else if (canCompress)
			resp.setHeader("X-Transport-Caps-Negotiation-Flags", "0,0,0,0,1");

		// Create an outputstream on a byte array to collect the response and
		// wrap in compressed stream if necessary
		OutputStream stream = new SizeLimitedByteArrayOutputStream(LIMIT_SIZE_MESSAGE);
		final OutputStream outputStreamBeforeXmlaCompression;
		if (servletProps.getInMemoryCompression()) {
			// Keeps the buffered response gzip-compressed in memory to reduce heap use;
			// writeToResponse inflates it again.
			outputStreamBeforeXmlaCompression = new GZIPOutputStream(stream);
		} else {
			outputStreamBeforeXmlaCompression = stream;
		}

		// Uses the non-short-circuit &, which gives the same result as && for two booleans.
		final OutputStream xmlaStream = (nonNegociation & canCompress) 
				? new CompressionOutputStream(outputStreamBeforeXmlaCompression, LIMIT_SIZE_MESSAGE, logger)
				: outputStreamBeforeXmlaCompression;

		// Serialize the result
		ByteArrayOutputStream resultLog = null;
		boolean fineLoggingEnabled = logger.isLoggable(Level.FINE);
		final OutputStream marshallStream; // stream receiving the marshalled response
		if (fineLoggingEnabled) {
			// We also log the result
			resultLog = new ByteArrayOutputStream();
			// Copies the marshaller output to the log buffer before any compression, so the log
			// holds the marshalled bytes.
			marshallStream = new MultipleOutputStream(resultLog, xmlaStream);
		} else
			// We do not log the result
			marshallStream = xmlaStream;

		marshaller.marshall(result, marshallStream, context, xmlaError[0]);

		if (fineLoggingEnabled) {
			// Log the result for debugging
			boolean canLog = true;
			assert resultLog != null; // already created when the logging is activated

			byte[] rawResponse = resultLog.toByteArray();
			String queryAdjectives = " "; // e.g. "binary", can be surrounded by whitespaces
			// Only a binary response chosen by negotiation needs decoding before it can be logged
			// as text.
			if (canUseBinary && nonNegociation) {
				try {
					rawResponse = decode(rawResponse);
					queryAdjectives = "binary ";
				} catch (IOException e) {
					logger.log(Level.FINE, "XML/A query result is in binary but could not be decoded for logging.", e);
					// A failed decode is logged and skips the result log; it does not fail the
					// request.
					canLog = false;
				}
			}

			if (canLog) {
				logger.fine("XML/A " + queryAdjectives + "query result: " + new String(rawResponse));
			}

			resultLog.close();
		}

		// Must run before the return: closing flushes and finishes every wrapping layer (GZIP
		// trailer, compression frames) into the underlying buffer.
		marshallStream.close();

		// Returns the innermost size-limited buffer, not the wrapped stream. Its contents are
		// complete only because marshallStream was closed above, which flushes the GZIP and XMLA
		// compression layers into it.
		return (ByteArrayOutputStream) stream;
	}

	/**
	 * Unmarshalls the request using the unmarshaller that matches the request content type.
	 * 
	 * @param req
	 *            the servlet input
	 * @param context
	 *            the context of the request execution
	 * @param servletProps
	 *            properties for servlet configuration
	 * @return the unmarshalled request
	 * @throws XmlaException
	 */
	@Override
	protected IRequest unmarshall(HttpServletRequest req, XmlaContext context, IServletProperties servletProps)
			throws XmlaException, IOException, MdxException {
		// Null properties are rejected before the content type is looked up.
		if (servletProps == null) {
			throw new IllegalArgumentException(MessagesXMLA.formMessage("INVALID_SERVLET_PROPERTIES", servletProps));
		}

		// Get the unmarshaller corresponding to the content type
		String reqContentType = req.getContentType();
		IFactoryValue<IRequestUnmarshaller> unmarshallerFactory = XmlaUtil.lookupUnmarshaller(reqContentType);
		if (unmarshallerFactory == null)
			throw new IllegalArgumentException(MessagesXMLA.formMessage("UNSUPPORTED_REQ_CONTENTTYPE", reqContentType));
		// A new unmarshaller is created for each request.
		IRequestUnmarshaller unmarshaller = unmarshallerFactory.create();

		// Unmarshall the request
		IRequest request = unmarshaller.unmarsharl(req.getInputStream(), context);

		// Add the request to the context
		context.setRequest(request);

		// Manage the session id
		if (null != context.getSessionRequestType()) {
			// BEGIN always gets a fresh session id; GET and END require an id already sent by the
			// client.
			if (context.getSessionRequestType() == IXmlaContext.SessionRequestType.BEGIN) {
				context.setSessionId(generateNewSessionId());
			} else if (context.getSessionRequestType() == IXmlaContext.SessionRequestType.GET) {
				if (null == context.getSessionId())
					throw new IllegalStateException("Getting a session while no session has been initialized");
			} else if (context.getSessionRequestType() == IXmlaContext.SessionRequestType.END) {
				if (null == context.getSessionId())
					throw new IllegalStateException("Ending a session while no session has been initialized");
			} else {
				// Any other session type is rejected.
				throw new IllegalStateException("Unexpected session type: " + context.getSessionRequestType());
			}
		}

		return request;
	}

	/**
	 * Looks up a bean in the servlet context. The name comes from the init parameter called
	 * defaultName; if that parameter is missing, empty or unreadable, defaultName itself is used.
	 * Throws IllegalStateException when no attribute has that name or when it is not an instance
	 * of clazz.
	 */
	protected <ManagerType> ManagerType getAttribute(String defaultName, ServletContext servletContext, Class<ManagerType> clazz) {
		// Get the bean name
		String bean;
		
		try {
			// Try to get the bean name from the configuration
			bean = this.getServletConfig().getInitParameter(defaultName);
			// An empty parameter is treated like a missing one.
			if (bean == null || bean.isEmpty()) {
				bean = defaultName;
			}
		} catch (RuntimeException e) {
			// Failing to read the parameter is logged at INFO only and falls back to the default
			// name.
			logger.log(MessageUtil.logRecord(Level.INFO, e, "activepivot-xmla", "EXC_NO_BEAN_NAME", defaultName));
			// Can't get the bean name, use default instead
			bean = defaultName;
		}
		
		// Get the manager bean from the application context
		Object managerBean = servletContext.getAttribute(bean);
		if (managerBean == null) {
			logger.log(Level.SEVERE, "Error, could not retrieve the " + bean + " bean. No bean named " + bean + " from servlet context");
			throw new IllegalStateException("Error, could not retrieve the " + bean + " bean. No bean named " + bean + " from servlet context");
		}
		else if (!clazz.isInstance(managerBean)) {
			logger.log(Level.SEVERE, "Error, the bean named " + bean + " is not a " + clazz.getSimpleName());
			throw new IllegalStateException("Error, the bean named " + bean + " is not a " + clazz.getSimpleName());
		}
		
		return clazz.cast(managerBean);
	}

	
	@Override
	protected IXmlaHandler createXmlaHandler() {
		// mdxHandlerKey was already checked in init, so valueOf finds a plugin here.
		return Registry.getExtendedPlugin(IXmlaHandler.class).valueOf(mdxHandlerKey).create(activePivotManager, contextValueManager);
	}

}
