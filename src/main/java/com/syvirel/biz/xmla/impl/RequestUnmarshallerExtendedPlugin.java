package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IRequestUnmarshaller;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Registry plug-in of the XMLA request unmarshallers, by request media type.
 */
@QuartetExtendedPlugin(intf = IRequestUnmarshaller.class, description = "XMLA request unmarshallers")
public class RequestUnmarshallerExtendedPlugin extends ExtendedPlugin<IRequestUnmarshaller> {

	private static final long serialVersionUID = 5393128567432911270L;

	/** Registers the SOAP unmarshallers: XML, compressed XML, binary XML and compressed binary XML */
	public RequestUnmarshallerExtendedPlugin() {
		super();
		// Three media types share the plain SOAP unmarshaller and are read the same way.
		add("text/xml", "SOAP XMLA request", SoapRequestUnmarshaller.class);
		add("application/xml", "SOAP XMLA request", SoapRequestUnmarshaller.class);
		add("application/soap+xml", "SOAP XMLA request", SoapRequestUnmarshaller.class);
		// Each variant only changes how the body becomes XML text before the common SOAP reading.
		add("application/xml+xpress", "Compressed SOAP XMLA request", SoapRequestUnmarshaller.Compressed.class);
		add("application/sx", "Binary XML SOAP XMLA request", SoapRequestUnmarshaller.Binary.class);
		add("application/sx+xpress", "Compressed binary XML SOAP XMLA request", SoapRequestUnmarshaller.CompressedBinary.class);
	}

}
