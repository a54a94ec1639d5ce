package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IMDDataSet;
import com.syvirel.biz.xmla.IOlapInfo;
import com.syvirel.biz.xmla.IResponseMarshaller;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.ITabularDataSet;
import com.syvirel.biz.xmla.IXmlaContext;
import com.syvirel.biz.xmla.IXmlaError;
import com.syvirel.biz.xmla.IXmlaSimpleType;
import com.syvirel.biz.xmla.IXmlaType;
import com.syvirel.biz.xmla.XmlaException;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.impl.XmlaSaxWriter;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes an XMLA reply in a SOAP envelope, in XML: a rowset for a Discover (or a drillthrough),
 * a multidimensional or tabular dataset for an Execute, an empty return for a command without
 * result, or a SOAP fault for an error.
 */
public class SoapResponseMarshaller implements IResponseMarshaller {

	private static final long serialVersionUID = 6046519582616130493L;

	/** Content type of the replies */
	public static final String TYPE = "text/xml";

	/** Namespace of the XMLA messages */
	public static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";

	/** Namespace of rowsets */
	public static final String ROWSET_NS = "urn:schemas-microsoft-com:xml-analysis:rowset";

	/** Namespace of multidimensional datasets */
	public static final String MDDATASET_NS = "urn:schemas-microsoft-com:xml-analysis:mddataset";

	/** Namespace of empty results */
	public static final String EMPTY_NS = "urn:schemas-microsoft-com:xml-analysis:empty";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void marshall(IResultSet resultSet, OutputStream outputStream, IXmlaContext context, IXmlaError xmlaError)
			throws XmlaException {
		// Without an encoding from the context the reply is UTF-8. The same name goes into the XML
		// declaration, so the bytes and the declared encoding agree.
		String encoding = context.getCharacterEncoding() == null ? StandardCharsets.UTF_8.name() : context.getCharacterEncoding();
		try {
			ISaxWriter writer = createWriter(outputStream, encoding);
			writer.startElement("soap:Envelope", "xmlns:soap", SoapRequestUnmarshaller.SOAP_NS);
			// A fault carries no session header, even within a session.
			if (context.getSessionId() != null && xmlaError == null) {
				writer.startElement("soap:Header");
				writer.element("Session", "xmlns", XMLA_NS, "SessionId", context.getSessionId());
				writer.endElement();
			}
			writer.startElement("soap:Body");
			if (xmlaError != null) {
				writeFault(writer, xmlaError);
			} else {
				// A Discover gets DiscoverResponse; any other request, or none, gets
				// ExecuteResponse.
				boolean discover = context.getRequest() instanceof com.syvirel.biz.xmla.IDiscovery;
				writer.startElement(discover ? "DiscoverResponse" : "ExecuteResponse", "xmlns", XMLA_NS);
				writer.startElement("return");
				if (resultSet instanceof IRowset) {
					writeRowset(writer, (IRowset) resultSet);
				} else if (resultSet instanceof ITabularDataSet) {
					writeTabular(writer, (ITabularDataSet) resultSet);
				} else if (resultSet instanceof IMDDataSet) {
					writeMDDataSet(writer, (IMDDataSet) resultSet);
				} else {
					// A result set of none of these kinds, or a null one, gives the empty root.
					writer.element("root", "xmlns", EMPTY_NS);
				}
				writer.endElement();
				writer.endElement();
			}
			// Closes soap:Body, then soap:Envelope. Every startElement needs its endElement for
			// the nesting to hold.
			writer.endElement();
			writer.endElement();
			// The text goes through an OutputStreamWriter, so it must be flushed to reach the
			// stream. The stream itself is left open.
			writer.flush();
		} catch (IOException e) {
			throw new XmlaException(e);
		}
	}

	/**
	 * Creates the writer of the reply: XML text in the given encoding, after the XML declaration.
	 * 
	 * @param outputStream the stream of the reply
	 * @param encoding the character encoding of the reply
	 * @return the writer
	 * @throws IOException when the declaration cannot be written
	 */
	protected ISaxWriter createWriter(OutputStream outputStream, String encoding) throws IOException {
		// An unknown or unsupported encoding name makes Charset.forName throw an unchecked
		// exception. Since it is not an IOException, it leaves marshall as it is.
		Writer out = new OutputStreamWriter(outputStream, Charset.forName(encoding));
		// The declaration goes straight to the stream, ahead of the first element.
		out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		return new XmlaSaxWriter(out, false);
	}

	/**
	 * Writes a SOAP fault.
	 */
	protected void writeFault(ISaxWriter writer, IXmlaError error) {
		writer.startElement("soap:Fault");
		// The fault code is the SOAP prefix plus the name of the error's cause: a cause named
		// Server gives soap:Server.
		writer.textElement("faultcode", "soap:" + error.getCause().name());
		writer.textElement("faultstring", error.getNiceMessage());
		writer.startElement("detail");
		Throwable e = error.getUnderlyingException();
		writer.element("Error", "Description", error.getNiceMessage(), "Source",
				e == null ? error.getCause().name() : e.getClass().getName());
		writer.endElement();
		writer.endElement();
	}

	/**
	 * Writes a rowset: its schema, then one row element a row, one element a non empty value. The
	 * names of its columns are element names already.
	 */
	protected void writeRowset(ISaxWriter writer, IRowset rowset) {
		// A rowset with no definition writes an empty schema and one empty row element for each
		// row.
		List<IRowsetColumn> columns = rowset.getDefinition() == null ? List.of() : rowset.getDefinition().getColumns();
		writer.startElement("root", "xmlns", ROWSET_NS, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema", "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		writeSchema(writer, columns.toArray(new IRowsetColumn[0]), false);
		for (int r = 0; r < rowset.getRowCount(); ++r) {
			writer.startElement("row");
			for (int c = 0; c < columns.size(); ++c) {
				// Column names are written as they are; unlike tabular columns, they are not
				// encoded.
				writeValue(writer, columns.get(c).getName(), rowset.read(r, c));
			}
			writer.endElement();
		}
		writer.endElement();
	}

	/**
	 * Writes a tabular dataset, populated when it was built, as a rowset whose columns are named
	 * after their tuples.
	 */
	protected void writeTabular(ISaxWriter writer, ITabularDataSet dataSet) {
		IRowsetColumn[] columns = dataSet.getRowColumns();
		writer.startElement("root", "xmlns", ROWSET_NS, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema", "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		writeSchema(writer, columns, true);
		for (int r = 0; r < dataSet.getRowsCount(); ++r) {
			writer.startElement("row");
			for (IRowsetColumn column : columns) {
				// Tuple names can hold characters that element names cannot, so they are encoded
				// here just as in the schema.
				writeValue(writer, XmlaUtil.encodeElementName(column.getName()), dataSet.getRowData(column, r));
			}
			writer.endElement();
		}
		writer.endElement();
	}

	/**
	 * Writes the schema of the rows of a rowset.
	 */
	protected void writeSchema(ISaxWriter writer, IRowsetColumn[] columns, boolean encode) {
		writer.startElement("xsd:schema", "targetNamespace", ROWSET_NS, "elementFormDefault", "qualified");
		writer.element("xsd:element", "name", "root");
		writer.startElement("xsd:complexType", "name", "row");
		writer.startElement("xsd:sequence");
		for (IRowsetColumn column : columns) {
			IXmlaType type = column.getType();
			// Types that are not simple are declared as strings.
			String xmlType = type instanceof IXmlaSimpleType ? ((IXmlaSimpleType<?>) type).getXmlType() : "xsd:string";
			String name = encode ? XmlaUtil.encodeElementName(column.getName()) : column.getName();
			// Array columns may repeat and declare no type. A null type counts as a scalar string.
			if (type != null && type.isArray()) {
				writer.element("xsd:element", "name", name, "minOccurs", "0",
						"maxOccurs", "unbounded");
			} else {
				writer.element("xsd:element", "name", name, "type", xmlType,
						"minOccurs", "0");
			}
		}
		// Closes the sequence, the complexType and the schema, in that order.
		writer.endElement();
		writer.endElement();
		writer.endElement();
	}

	/**
	 * Writes the value of a column; an empty value writes nothing, a collection of columns (the
	 * restrictions of a schema rowset) writes one element a column with its name and type.
	 */
	protected void writeValue(ISaxWriter writer, String name, Object value) {
		// A null value writes no element, so the row lacks it rather than holding an empty one;
		// minOccurs 0 in the schema allows this.
		if (value == null) {
			return;
		}
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				if (o instanceof IRowsetColumn) {
					IRowsetColumn column = (IRowsetColumn) o;
					writer.startElement(name);
					writer.textElement("Name", column.getName());
					writer.textElement("Type", column.getType() instanceof IXmlaSimpleType
							? ((IXmlaSimpleType<?>) column.getType()).getXmlType().replace("xsd:", "") : "string");
					writer.endElement();
				} else {
					// Other items give one element each under the same name; nested collections
					// are written recursively.
					writeValue(writer, name, o);
				}
			}
			return;
		}
		writer.startElement(name);
		// Enums are written by name, so overriding toString does not change the reply.
		writer.writeString(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		writer.endElement();
	}

	/**
	 * Writes a multidimensional dataset: OlapInfo, Axes and CellData.
	 */
	protected void writeMDDataSet(ISaxWriter writer, IMDDataSet dataSet) {
		IOlapInfo info = dataSet.getOlapInfo();
		writer.startElement("root", "xmlns", MDDATASET_NS, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.startElement("OlapInfo");
		writer.startElement("CubeInfo");
		writer.startElement("Cube");
		writer.textElement("CubeName", info.getCubeName());
		writer.endElement();
		writer.endElement();
		writer.startElement("AxesInfo");
		for (int a = 0; a < info.getAxesCount(); ++a) {
			writeAxisInfo(writer, info, a);
		}
		if (info.hasSlicerAxis()) {
			// The slicer axis follows the query axes
			writeAxisInfo(writer, info, info.getAxesCount());
		}
		writer.endElement();
		writer.startElement("CellInfo");
		for (IMDProperty p : info.getCellProperties()) {
			// Each cell property is declared by its XMLA name, the element name that the cells use
			// below.
			writer.element(p.getXmlaName(), "name", p.getName());
		}
		writer.endElement();
		writer.endElement();

		writer.startElement("Axes");
		IMdxAxesIterator<IMDProperty> axes = dataSet.getAxesIterator();
		while (axes.hasNextAxis()) {
			axes.nextAxis();
			// A filter that accepts everything, so no member property is dropped from the tuples.
			axes.filterProperties((hierarchy, level, property) -> true);
			// The slicer (index -1) is described after the query axes
			int axisIndex = axes.getAxisIndex() < 0 ? info.getAxesCount() : axes.getAxisIndex();
			writer.startElement("Axis", "name", axes.getAxisName());
			writer.startElement("Tuples");
			while (axes.hasNextPosition()) {
				axes.nextPosition();
				writer.startElement("Tuple");
				// Members count from 0 within each tuple and are matched by position with the
				// hierarchies of the axis info.
				int member = 0;
				while (axes.hasNextMember()) {
					axes.nextMember();
					writer.startElement("Member", "Hierarchy", info.getHierarchyUniqueName(axisIndex, member++));
					for (Map.Entry<IMDProperty, Object> property : axes.getFilteredMemberProperties().entrySet()) {
						writeValue(writer, property.getKey().getXmlaName(), property.getValue());
					}
					writer.endElement();
				}
				writer.endElement();
			}
			writer.endElement();
			writer.endElement();
		}
		writer.endElement();

		writer.startElement("CellData");
		IMdxCellIterator cells = dataSet.getCellDataIterator();
		List<IMDProperty> cellProperties = info.getCellProperties();
		while (cells.hasNextCell()) {
			cells.nextCell();
			// Null cells write no Cell element, so the ordinals in the reply can have gaps.
			if (cells.getCellIsNull()) {
				continue;
			}
			writer.startElement("Cell", "CellOrdinal", Integer.toString(cells.getCellOrdinal()));
			for (IMDProperty p : cellProperties) {
				// The ordinal is already the Cell's attribute. The test is by identity, so only
				// the static instance is skipped.
				if (p == MDSchema_Property_Static.CELL_ORDINAL) {
					continue;
				}
				writeValue(writer, p.getXmlaName(), cells.getPropertyValue(p.getName()));
			}
			writer.endElement();
		}
		writer.endElement();
		writer.endElement();
	}

	/**
	 * Writes the description of an axis: its hierarchies and their member properties.
	 */
	protected void writeAxisInfo(ISaxWriter writer, IOlapInfo info, int axisIndex) {
		writer.startElement("AxisInfo", "name", info.getAxisName(axisIndex));
		for (int h = 0; h < info.getHierarchiesCount(axisIndex); ++h) {
			String hierarchy = info.getHierarchyUniqueName(axisIndex, h);
			writer.startElement("HierarchyInfo", "name", hierarchy);
			for (IMDProperty p : info.getMemberProperties(axisIndex, h)) {
				// The property name is qualified by the hierarchy: [Time] and MEMBER_CAPTION give
				// [Time].[MEMBER_CAPTION].
				writer.element(p.getXmlaName(), "name", hierarchy + ".[" + p.getName() + "]");
			}
			writer.endElement();
		}
		writer.endElement();
	}

}
