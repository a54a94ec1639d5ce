package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.logging.MessagesServer;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * {@link XmlAdapter} for maps of formatters, keyed by unique name.
 * 
 */
public class FormattersAdapter extends XmlAdapter<FormattersAdapter.Formatters, Map<String, String>> {

	/**
	 * Shared by the static pivotToMdxName, which logs every rejected unique name.
	 */
	private static Logger logger = MessagesServer.getLogger(FormattersAdapter.class);

	@Override
	public Formatters marshal(Map<String, String> v) throws Exception {
		List<FormatterDescription> formatters = new ArrayList<FormatterDescription>();
		for (Map.Entry<String, String> entry : v.entrySet()) {
			// Entries with a null key or value are dropped rather than written as empty
			// attributes.
			if ((entry.getKey() != null) && (entry.getValue() != null)) {
				formatters.add(new FormatterDescription(entry.getKey(), entry.getValue()));
			}
		}
		return new Formatters(formatters);
	}

	@Override
	public Map<String, String> unmarshal(Formatters v) throws Exception {
		Map<String, String> formatters = new HashMap<String, String>();
		// Assumes the formatter list is non-null, which holds when the list keeps its field
		// initializer.
		for (FormatterDescription fd : v.formatters) {
			if (fd != null) {
				// A name rejected by pivotToMdxName comes back null, so its formatter is skipped
				// with a warning instead of failing the whole map.
				String pivotUniqueName = pivotToMdxName(fd.uniqueName);

				if ((fd.format != null) && (pivotUniqueName != null)) {
					// When several formatters share a unique name, the last one read wins.
					formatters.put(pivotUniqueName, fd.format);
				}
			}
		}
		return formatters;
	}
	@XmlRootElement(name = "formatters")
	/**
	 * 
	 * Datatransfer object
	 */
	public static class Formatters {
		/** Formatter descriptions */
		@XmlElement(name = "formatter")
		public List<FormatterDescription> formatters = new ArrayList<FormatterDescription>();

		/** Default constructor */
		public Formatters() {}

		/**
		 * Constructor
		 * @param formatters List of formatter descriptions
		 */
		public Formatters(List<FormatterDescription> formatters) {
			this.formatters = formatters;
		}
	}

	@XmlRootElement(name = "formatter")
	/**
	 * 
	 * Datatransfer object
	 */
	public static class FormatterDescription {

		/** ID of the measure to format */
		@XmlAttribute(required = true)
		public String uniqueName;

		/** Format to apply */
		@XmlAttribute(required = true)
		public String format;

		/** Default Constructor*/
		public FormatterDescription() {}

		/**
		 * Constructor
		 * @param uniqueName ID of the measure to format
		 * @param format Format to apply
		 */
		public FormatterDescription(String uniqueName, String format) {
			this.uniqueName = uniqueName;
			this.format = format;
		}
	}

	/**
	 * 
	 * @param pivotName simple measure where the formatter will be registered.
	 * @return <code>pivotName</code> if it is a unique name of two or three parts, null otherwise
	 */
	public static String pivotToMdxName(String pivotName) {
		// A name that fails to parse, or that parses to any part count other than two or three,
		// reaches the warning below and yields null. For example, a three-part name is returned
		// unchanged, while a one-part name is rejected.
		try {
			ICompoundIdentifier cId = MdxParsingUtils.parseUniqueName(pivotName);
			if ((cId.getParts().size() == 2) || (cId.getParts().size() == 3))

			{
				return pivotName;
			}
		} catch (MdxException e) {
			// Parse errors are swallowed on purpose so that they follow the same warn-and-null
			// path as a wrong part count.
			;
		}
		logger.warning("Wrong unique name " + pivotName);
		return null;
	}
}
