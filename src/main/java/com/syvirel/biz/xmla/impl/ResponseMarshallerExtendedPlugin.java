package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IResponseMarshaller;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Registry plug-in of the XMLA response marshallers, by response media type.
 */
@QuartetExtendedPlugin(intf = IResponseMarshaller.class, description = "XMLA response marshallers")
public class ResponseMarshallerExtendedPlugin extends ExtendedPlugin<IResponseMarshaller> {

	private static final long serialVersionUID = -3175046335419883014L;

	/** Registers the SOAP marshallers, in XML and in binary XML */
	public ResponseMarshallerExtendedPlugin() {
		super();
		// Plain XML replies are registered under both XML media types.
		add("text/xml", "SOAP XMLA response", SoapResponseMarshaller.class);
		add("application/xml", "SOAP XMLA response", SoapResponseMarshaller.class);
		// Compression is applied by the servlet to what the marshaller writes
		add("application/xml+xpress", "SOAP XMLA response", SoapResponseMarshaller.class);
		// The media type comes from the marshaller class itself, so the key and the class keep the
		// same value.
		add(BinarySoapResponseMarshaller.BINARY_TYPE, "Binary XML SOAP XMLA response", BinarySoapResponseMarshaller.class);
	}

}
