package com.syvirel.biz.xmla.impl;

import com.selsaren.logging.MessagesXMLA;
import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IRequestUnmarshaller;
import com.syvirel.biz.xmla.IXmlaContext;
import com.syvirel.biz.xmla.XmlaException;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.compression.impl.Decompressor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an XMLA request from its SOAP envelope: the session header (BeginSession, Session,
 * EndSession) goes to the context, the body's Discover or Execute becomes the request. The MDX of
 * an Execute command is parsed here, so a statement that does not parse fails the request.
 */
public class SoapRequestUnmarshaller implements IRequestUnmarshaller {

	private static final long serialVersionUID = -1530236693620221347L;

	/** Namespace of SOAP 1.1 envelopes */
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Content type this unmarshaller reads */
	public static final String TYPE = "text/xml";

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @param inputStream the request body
	 * @return the XML text of the request; here the body itself
	 * @throws IOException when the body cannot be read
	 */
	protected InputStream toXml(InputStream inputStream) throws IOException {
		return inputStream;
	}

	@Override
	public IRequest unmarsharl(InputStream inputStream, IXmlaContext context) throws XmlaException, MdxException {
		Document document;
		try {
			// Subclasses turn compressed or binary bodies into XML text here, before parsing.
			inputStream = toXml(inputStream);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Elements are matched below by local name and namespace, which needs a
			// namespace-aware parser.
			factory.setNamespaceAware(true);
			// Rejects any DOCTYPE, so request bodies cannot declare entities. A parser that lacks
			// this feature makes setFeature throw ParserConfigurationException, which is reported
			// as a document builder failure.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);
		} catch (ParserConfigurationException e) {
			throw new XmlaException(e, MessagesXMLA.BUNDLE, MessagesXMLA.EXC_CREATE_DOCBUILDER);
		} catch (SAXException | IOException e) {
			throw new XmlaException(e, MessagesXMLA.BUNDLE, MessagesXMLA.EXC_REQ_XML_PARSE);
		}

		Element envelope = document.getDocumentElement();
		if (!"Envelope".equals(envelope.getLocalName())) {
			throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_SOAP_TOPELT);
		}
		if (!SOAP_NS.equals(envelope.getNamespaceURI())) {
			throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_SOAP_ENVNS);
		}
		// No header is allowed; two or more fail.
		List<Element> headers = children(envelope, "Header");
		if (headers.size() > 1) {
			throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_SOAP_MULTHEAD);
		}
		List<Element> bodies = children(envelope, "Body");
		if (bodies.size() != 1) {
			throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_SOAP_MULTBODY);
		}
		// The session header is read before the body is checked, so the context holds the session
		// even when the body is rejected below.
		if (!headers.isEmpty()) {
			readSession(headers.get(0), context);
		}

		Element body = bodies.get(0);
		List<Element> discovers = children(body, "Discover");
		List<Element> executes = children(body, "Execute");
		// Exactly one Discover or one Execute: both, neither, or two of one kind fail.
		if (discovers.size() + executes.size() != 1) {
			throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_SOAP_DISCEXECCNT, discovers.size(), executes.size());
		}
		if (!discovers.isEmpty()) {
			Element discover = discovers.get(0);
			List<Element> requestTypes = children(discover, "RequestType");
			if (requestTypes.size() != 1) {
				throw new XmlaException(MessagesXMLA.BUNDLE, MessagesXMLA.INVALID_DISC_MANDELT, "RequestType");
			}
			return new XmlaDiscover(requestTypes.get(0).getTextContent().trim(),
					readList(discover, "Restrictions", "RestrictionList"), readProperties(discover));
		} else {
			Element execute = executes.get(0);
			XmlaExecute.Command command = null;
			// Without a Command or Statement element the command stays null. An empty statement
			// gives a command with no parsed MDX, so it skips the parser.
			for (Element c : children(execute, "Command")) {
				for (Element statement : children(c, "Statement")) {
					String mdx = statement.getTextContent().trim();
					command = new XmlaExecute.Command(mdx, mdx.isEmpty() ? null : MdxParsingUtils.parseMDX(mdx));
				}
			}
			return new XmlaExecute(command, readProperties(execute));
		}
	}

	/**
	 * Reads the session element of the SOAP header into the context.
	 */
	protected void readSession(Element header, IXmlaContext context) {
		for (Element e : children(header, null)) {
			// An absent attribute gives null rather than the empty string that getAttribute
			// returns.
			String sessionId = e.hasAttribute("SessionId") ? e.getAttribute("SessionId") : null;
			// Unknown header elements are ignored. When several session elements appear, the last
			// one sets the request type.
			switch (e.getLocalName()) {
			case "BeginSession":
				context.setSessionRequestType(IXmlaContext.SessionRequestType.BEGIN);
				break;
			case "Session":
				context.setSessionRequestType(IXmlaContext.SessionRequestType.GET);
				context.setSessionId(sessionId);
				break;
			case "EndSession":
				context.setSessionRequestType(IXmlaContext.SessionRequestType.END);
				context.setSessionId(sessionId);
				break;
			default:
			}
		}
	}

	/**
	 * @return the request properties (Properties/PropertyList), by name
	 */
	protected Properties readProperties(Element request) {
		Properties properties = new Properties();
		for (Map.Entry<String, List<String>> entry : readList(request, "Properties", "PropertyList").entrySet()) {
			// A property given several times keeps its first value.
			if (!entry.getValue().isEmpty()) {
				properties.setProperty(entry.getKey(), entry.getValue().get(0));
			}
		}
		return properties;
	}

	/**
	 * Reads the elements of a list (e.g. Restrictions/RestrictionList): their texts by element
	 * name, a repeated element, or an element holding Value elements, giving several texts.
	 */
	protected Map<String, List<String>> readList(Element request, String outer, String inner) {
		Map<String, List<String>> values = new LinkedHashMap<>();
		for (Element o : children(request, outer)) {
			for (Element list : children(o, inner)) {
				for (Element e : children(list, null)) {
					// Names keep the order of first appearance; a repeated element appends to the
					// same list.
					List<String> texts = values.computeIfAbsent(e.getLocalName(), k -> new ArrayList<>());
					List<Element> subValues = children(e, "Value");
					// An element with no Value children counts as one text, which may be empty.
					if (subValues.isEmpty()) {
						texts.add(e.getTextContent().trim());
					} else {
						for (Element v : subValues) {
							texts.add(v.getTextContent().trim());
						}
					}
				}
			}
		}
		return values;
	}

	/**
	 * @return the child elements with that local name, all of them for a null name
	 */
	protected static List<Element> children(Element parent, String localName) {
		List<Element> children = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct element children count: text, comments and deeper elements are skipped,
			// and the namespace is not checked.
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/**
	 * Reads requests compressed (XMLA compression) in XML ("application/xml+xpress").
	 */
	public static class Compressed extends SoapRequestUnmarshaller {

		private static final long serialVersionUID = 1L;

		@Override
		public String getType() {
			return "application/xml+xpress";
		}

		@Override
		protected InputStream toXml(InputStream inputStream) throws IOException {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			// The whole body is read into memory before it is decompressed.
			new Decompressor().decompress(new ByteArrayInputStream(inputStream.readAllBytes()), xml);
			return new ByteArrayInputStream(xml.toByteArray());
		}
	}

	/**
	 * Reads requests in binary XML ("application/sx").
	 */
	public static class Binary extends SoapRequestUnmarshaller {

		private static final long serialVersionUID = 1L;

		@Override
		public String getType() {
			return "application/sx";
		}

		@Override
		protected InputStream toXml(InputStream inputStream) throws IOException {
			return new ByteArrayInputStream(BinXmlDecoder.decode(inputStream.readAllBytes()));
		}
	}

	/**
	 * Reads requests in compressed binary XML ("application/sx+xpress"): decompressed as
	 * {@link Compressed} does, then decoded.
	 */
	public static class CompressedBinary extends Compressed {

		private static final long serialVersionUID = 1L;

		@Override
		public String getType() {
			return "application/sx+xpress";
		}

		@Override
		protected InputStream toXml(InputStream inputStream) throws IOException {
			// Decompressed first, through Compressed, then decoded from binary XML.
			return new ByteArrayInputStream(BinXmlDecoder.decode(super.toXml(inputStream).readAllBytes()));
		}
	}

}
