package com.syvirel.fwk.serialization.impl;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import com.syvirel.fwk.QuartetType;
import com.syvirel.fwk.serialization.IJaxbSerializer;
import com.syvirel.fwk.serialization.SerializerException;

/**
 * Serializer writing objects as XML with the project's JAXB configuration, which is made once and
 * shared.
 */
@QuartetType(intf = IJaxbSerializer.class, description = "JAXB serializer")
public class JaxbSerializer implements IJaxbSerializer {

	/** The shared configuration */
	private static volatile JaxbConfiguration configuration;

	public JaxbSerializer() {
	}

	/** @return the shared configuration, made on first use */
	protected static JaxbConfiguration getConfiguration() {
		// Double-checked locking on the volatile field: the configuration is published only after
		// configure() has returned, so no thread sees one without a context. If configure()
		// throws, the field stays null and the next call tries again.
		JaxbConfiguration c = configuration;
		if (c == null) {
			synchronized (JaxbSerializer.class) {
				c = configuration;
				if (c == null) {
					c = new JaxbConfiguration();
					c.configure();
					configuration = c;
				}
			}
		}
		return c;
	}

	@Override
	public void serialize(Object object, Writer writer) throws SerializerException {
		try {
			// A marshaller or unmarshaller is made per call: the context is shared across threads,
			// but marshallers and unmarshallers are not thread-safe.
			final Marshaller marshaller = getConfiguration().getContext().createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(object, writer);
		} catch (JAXBException | RuntimeException e) {
			throw new SerializerException("Cannot serialize " + object, e);
		}
	}

	@Override
	public Object deserialize(Object source) throws SerializerException {
		try {
			final Unmarshaller unmarshaller = getConfiguration().getContext().createUnmarshaller();
			final Object result;
			if (source instanceof String) {
				result = unmarshaller.unmarshal(new StringReader((String) source));
			} else if (source instanceof InputStream) {
				result = unmarshaller.unmarshal((InputStream) source);
			} else if (source instanceof Reader) {
				result = unmarshaller.unmarshal((Reader) source);
			} else if (source instanceof URL) {
				result = unmarshaller.unmarshal((URL) source);
			} else if (source instanceof File) {
				result = unmarshaller.unmarshal((File) source);
			} else {
				throw new SerializerException("Cannot deserialize from " + source);
			}
			// A root read through a declared element rather than XmlRootElement comes wrapped in a
			// JAXBElement; its value is returned instead.
			return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
		} catch (JAXBException | RuntimeException e) {
			throw new SerializerException("Cannot deserialize " + source, e);
		}
	}

}
