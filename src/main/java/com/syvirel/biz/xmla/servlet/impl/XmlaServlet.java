package com.syvirel.biz.xmla.servlet.impl;

import com.selsaren.logging.MessagesXMLA;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IDiscoveryHandler;
import com.syvirel.biz.xmla.IExecute;
import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.IServletProperties;
import com.syvirel.biz.xmla.IXmlaError;
import com.syvirel.biz.xmla.IXmlaHandler;
import com.syvirel.biz.xmla.IXmlaRequestListener;
import com.syvirel.biz.xmla.XmlaException;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.impl.XmlaContext;
import com.syvirel.pivot.mdx.MdxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the XMLA servlets: a SOAP request is unmarshalled into an XMLA request, processed by the
 * discovery or execute handler of an {@link IXmlaHandler}, and its result (or the {@link XmlaError}
 * that stopped it) marshalled into the response, in XML, binary XML or compressed as the client
 * negotiates it.
 * <p>
 * The settings of the servlet are its init parameters ({@link #RESPONSE_CONTENT_TYPE},
 * {@link #CHAR_ENCODING}, {@link #BINARY_ENABLED}, {@link #COMPRESSED_ENABLED},
 * {@link #IN_MEMORY_COMPRESSION}); the request listeners are the servlet context attribute
 * {@link IXmlaRequestListener#XMLA_LISTENERS}.
 */
public abstract class XmlaServlet extends HttpServlet {

	private static final long serialVersionUID = 4374815434478937393L;

	/** The logger of the XMLA servlets */
	protected static final Logger logger = Logger.getLogger(MessagesXMLA.LOGGER_NAME);

	/** Init parameter: content type of the responses (default text/xml) */
	public static final String RESPONSE_CONTENT_TYPE = "response.content.type";

	/** Init parameter: character encoding of the responses (default UTF-8) */
	public static final String CHAR_ENCODING = "char.encoding";

	/** Init parameter: whether replies may be in binary XML (default false) */
	public static final String BINARY_ENABLED = "binary.enabled";

	/** Init parameter: whether replies may be compressed (default false) */
	public static final String COMPRESSED_ENABLED = "compressed.enabled";

	/** Init parameter: whether replies are kept gzipped in memory until sent (default false) */
	public static final String IN_MEMORY_COMPRESSION = "in.memory.compression";

	/** The settings of the servlet */
	protected IServletProperties servletProperties;

	/** Key of the {@link IXmlaHandler} plugin that processes the requests */
	protected String mdxHandlerKey;

	/** The request listeners */
	protected List<IXmlaRequestListener> listeners = Collections.emptyList();

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Runs first so that the stored config is available to the rest of the setup and to
		// subclasses.
		super.init(servletConfig);

		// Missing or blank parameters take their defaults. parseBoolean gives true only for
		// "true", in any case, so any other value means false.
		this.servletProperties = new ServletProperties(
				initParameter(servletConfig, RESPONSE_CONTENT_TYPE, "text/xml"),
				initParameter(servletConfig, CHAR_ENCODING, "UTF-8"),
				Boolean.parseBoolean(initParameter(servletConfig, BINARY_ENABLED, "false")),
				Boolean.parseBoolean(initParameter(servletConfig, COMPRESSED_ENABLED, "false")),
				Boolean.parseBoolean(initParameter(servletConfig, IN_MEMORY_COMPRESSION, "false")));

		List<IXmlaRequestListener> found = new ArrayList<>();
		ServletContext servletContext = servletConfig.getServletContext();
		// The attribute may be a single listener, an array of them or a collection of them. Any
		// other non-null value fails the init.
		Object attribute = servletContext == null ? null : servletContext.getAttribute(IXmlaRequestListener.XMLA_LISTENERS);
		if (attribute instanceof IXmlaRequestListener) {
			found.add((IXmlaRequestListener) attribute);
		} else if (attribute instanceof IXmlaRequestListener[]) {
			found.addAll(Arrays.asList((IXmlaRequestListener[]) attribute));
		} else if (attribute instanceof Collection) {
			for (Object listener : (Collection<?>) attribute) {
				if (!(listener instanceof IXmlaRequestListener)) {
					// One wrong element fails the whole init before any listener is initialized.
					throw new ServletException("Not an XMLA request listener: " + listener);
				}
				found.add((IXmlaRequestListener) listener);
			}
		} else if (attribute != null) {
			throw new ServletException("Not an XMLA request listener: " + attribute);
		}
		// Listeners are initialized only after every one has been checked. If one init throws, the
		// field keeps its previous value, so the servlet keeps its previous listener list.
		for (IXmlaRequestListener listener : found) {
			listener.init(servletConfig);
		}
		// Unmodifiable, so the list cannot change while requests iterate it.
		this.listeners = Collections.unmodifiableList(found);
	}

	/**
	 * @return the value of the init parameter, or the default value when it is absent or empty
	 */
	protected static String initParameter(ServletConfig config, String name, String defaultValue) {
		String value = config.getInitParameter(name);
		// The value is trimmed, as well as tested for blankness.
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	/**
	 * @return the request listeners
	 */
	protected Collection<IXmlaRequestListener> getListeners() {
		return listeners;
	}

	/**
	 * Processes a request with the handler {@link #createXmlaHandler()} creates: a discover request
	 * goes to the discovery handler of its request type, an execute request to the execute handler.
	 * A failure is kept in <code>xmlaError[0]</code>, as a client fault when the request is wrong
	 * ({@link IllegalArgumentException}) and a server fault otherwise, and reported to the
	 * listeners.
	 * 
	 * @param request the request, null when unmarshalling failed
	 * @param req the HTTP request
	 * @param context the context of the request
	 * @param servletProps the settings of the servlet
	 * @param xmlaError holds the error of the request, if any
	 * @return the result, null when the request failed or has no result
	 */
	protected IResultSet process(IRequest request, HttpServletRequest req, XmlaContext context, IServletProperties servletProps,
			XmlaError[] xmlaError) {
		// An unmarshalling error is kept as it is, and the listeners are not told of the request
		// at all.
		if (xmlaError[0] != null || request == null) {
			return null;
		}

		for (IXmlaRequestListener listener : getListeners()) {
			listener.beforeExecute(req, request, servletProps);
		}

		IResultSet result = null;
		try {
			// A new handler is created for each request.
			IXmlaHandler handler = createXmlaHandler();
			if (request instanceof IDiscovery) {
				IDiscovery discovery = (IDiscovery) request;
				String type = discovery.getRequestType();
				// A null or unsupported request type is a client fault, and its message lists the
				// supported types.
				if (type == null || !handler.getAllDiscoveryHandlerKeys().contains(type)) {
					throw new IllegalArgumentException(MessagesXMLA.formMessage(MessagesXMLA.INVALID_DISC_UNSUP_REQTYPE, type,
							handler.getAllDiscoveryHandlerKeys()));
				}
				IDiscoveryHandler discoveryHandler = handler.getDiscoveryHandler(type);
				result = discoveryHandler.discover(discovery, context);
			} else if (request instanceof IExecute) {
				result = handler.getExecuteHandler().execute((IExecute) request, context);
			} else {
				throw new IllegalArgumentException("Unsupported XMLA request: " + request);
			}
		} catch (IllegalArgumentException e) {
			xmlaError[0] = new XmlaError(e, IXmlaError.Cause.Client);
		} catch (RuntimeException e) {
			// Errors are not caught here. They leave without a fault and without onExecuteError.
			xmlaError[0] = new XmlaError(e, IXmlaError.Cause.Server);
		}

		if (xmlaError[0] != null) {
			// Logged at FINE, so failed requests do not appear at the default INFO level.
			logger.log(Level.FINE, "XMLA request failed: " + request, xmlaError[0].getUnderlyingException());
			for (IXmlaRequestListener listener : getListeners()) {
				listener.onExecuteError(req, request, xmlaError[0], servletProps);
			}
			return null;
		}

		// Runs only on success, and the result passed on may be null.
		for (IXmlaRequestListener listener : getListeners()) {
			listener.afterExecute(req, request, result, servletProps);
		}
		return result;
	}

	/**
	 * Marshalls the result, or the error, of a request.
	 * 
	 * @return the bytes of the response body
	 */
	protected abstract ByteArrayOutputStream marshall(HttpServletRequest req, HttpServletResponse resp, XmlaContext context,
			IServletProperties servletProps, IResultSet result, XmlaError[] xmlaError) throws XmlaException, IOException;

	/**
	 * Unmarshalls the request body into an XMLA request.
	 * 
	 * @return the request
	 */
	protected abstract IRequest unmarshall(HttpServletRequest req, XmlaContext context, IServletProperties servletProps)
			throws XmlaException, IOException, MdxException;

	/**
	 * @return the handler that processes a request
	 */
	protected abstract IXmlaHandler createXmlaHandler();

	/**
	 * Whether the client has already switched to the binary or compressed forms negotiated before:
	 * its request is itself in binary XML ("application/sx") or compressed ("+xpress"). Only then
	 * does the reply take those forms; a plain request only learns, through the negotiation
	 * header, which forms the server accepts.
	 * 
	 * @param req the HTTP request
	 * @return whether the reply uses the negotiated forms
	 */
	protected boolean getResponseBinaryXml(HttpServletRequest req) {
		String contentType = lower(req.getContentType());
		// "xpress" may appear anywhere in the content type, for example "application/sx+xpress".
		return contentType.startsWith(NegotiatedTypes.BINARY) || contentType.contains(NegotiatedTypes.XPRESS);
	}

	/**
	 * Whether the client accepts binary XML: the fourth flag of its negotiation header is 1, or it
	 * sends or accepts "application/sx".
	 * 
	 * @param req the HTTP request
	 * @return whether the client accepts binary XML
	 */
	protected boolean clientAcceptsBinaryXml(HttpServletRequest req) {
		// Index 3 is the fourth flag of the negotiation header.
		return negotiationFlag(req, 3) || lower(req.getContentType()).startsWith(NegotiatedTypes.BINARY)
				|| lower(req.getHeader("Accept")).contains(NegotiatedTypes.BINARY);
	}

	/**
	 * Whether the client accepts compressed replies: the fifth flag of its negotiation header is 1,
	 * or it sends or accepts "+xpress" content.
	 * 
	 * @param req the HTTP request
	 * @return whether the client accepts compressed replies
	 */
	protected boolean clientAcceptsCompressed(HttpServletRequest req) {
		return negotiationFlag(req, 4) || lower(req.getContentType()).contains(NegotiatedTypes.XPRESS)
				|| lower(req.getHeader("Accept")).contains(NegotiatedTypes.XPRESS);
	}

	/**
	 * @return whether the flag of that index of the negotiation header is 1
	 */
	protected static boolean negotiationFlag(HttpServletRequest req, int index) {
		String flags = req.getHeader(BinXmlUtil.FLAGS);
		if (flags == null) {
			return false;
		}
		String[] values = flags.split(BinXmlUtil.COMMA);
		// A header with too few values counts as 0 for the missing flags, as does a missing
		// header. Values are trimmed, so " 1" counts as 1.
		return values.length > index && "1".equals(values[index].trim());
	}

	private static String lower(String s) {
		// A fixed locale keeps lowering independent of the default locale, where the Turkish
		// dotless i would change the result. A null becomes "", so the callers need no null
		// checks.
		return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Decodes a binary XML reply into XML text.
	 * 
	 * @param binaryXml the binary XML bytes
	 * @return the XML text, in UTF-8
	 * @throws IOException when the bytes are not binary XML
	 */
	protected byte[] decode(byte[] binaryXml) throws IOException {
		return BinXmlDecoder.decode(binaryXml);
	}

	/**
	 * @return a new, unique, session id
	 */
	protected String generateNewSessionId() {
		// A random (version 4) UUID, in upper case with a fixed locale.
		return UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
	}

	/** Content type fragments of the negotiated forms */
	private static final class NegotiatedTypes {
		static final String BINARY = "application/sx";
		static final String XPRESS = "xpress";
	}

	/**
	 * The settings of an XMLA servlet.
	 */
	public static class ServletProperties implements IServletProperties {

		/** Content type of the responses */
		protected final String responseContentType;

		/** Character encoding of the responses */
		protected final String charEncoding;

		/** Whether replies may be in binary XML */
		protected final boolean binaryEnabled;

		/** Whether replies may be compressed */
		protected final boolean compressedEnabled;

		/** Whether replies are kept gzipped in memory until sent */
		protected final boolean inMemoryCompression;

		/**
		 * Constructor
		 * 
		 * @param responseContentType content type of the responses
		 * @param charEncoding character encoding of the responses
		 * @param binaryEnabled whether replies may be in binary XML
		 * @param compressedEnabled whether replies may be compressed
		 * @param inMemoryCompression whether replies are kept gzipped in memory until sent
		 */
		public ServletProperties(String responseContentType, String charEncoding, boolean binaryEnabled, boolean compressedEnabled,
				boolean inMemoryCompression) {
			this.responseContentType = responseContentType;
			this.charEncoding = charEncoding;
			this.binaryEnabled = binaryEnabled;
			this.compressedEnabled = compressedEnabled;
			this.inMemoryCompression = inMemoryCompression;
		}

		@Override
		public boolean getInMemoryCompression() {
			return inMemoryCompression;
		}

		@Override
		public String getResponseContentType() {
			return responseContentType;
		}

		@Override
		public String getCharEncoding() {
			return charEncoding;
		}

		@Override
		public boolean isBinaryEnabled() {
			return binaryEnabled;
		}

		@Override
		public boolean isCompressedEnabled() {
			return compressedEnabled;
		}

		@Override
		public String toString() {
			return "ServletProperties [responseContentType=" + responseContentType + ", charEncoding=" + charEncoding
					+ ", binaryEnabled=" + binaryEnabled + ", compressedEnabled=" + compressedEnabled + ", inMemoryCompression="
					+ inMemoryCompression + "]";
		}
	}

}
