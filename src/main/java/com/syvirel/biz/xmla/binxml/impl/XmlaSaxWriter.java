package com.syvirel.biz.xmla.binxml.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;

/**
 * Implementation of a writer for a SAX-based parser
 * 
 */
public class XmlaSaxWriter extends ASaxWriter {

	/** Constants indicating the state */
	protected static final byte STATE_IN_TAG = 0;
	/**
	 * Set after a close tag; endElement then writes a newline and indentation before the closing
	 * tag when indenting.
	 */
	private static final byte STATE_END_ELEMENT = 1;
	protected static final byte STATE_AFTER_TAG = 2;
	/**
	 * Set after text; endElement then writes the closing tag on the same line so no whitespace is
	 * added to the content.
	 */
	private static final byte STATE_CHARACTERS = 3;
	private static final String DEFAULT_CHARSET = "UTF-8";

	/** The state */
	protected byte state = STATE_END_ELEMENT;

	/** The indentation depth */
	protected int indent = 0;

	/** Current stack of element names */
	protected LinkedList<String> stack = new LinkedList<>();

	/** The indentation string */
	protected static final String INDENTATION = "\t";

	/** The underlying output writer */
	private final Writer writer;

	/** If true, indentation will be written to allow formatted output */
	protected final boolean doIndent;

	/**
	 * If true indentation will be written to allow formatted output
	 * 
	 * @return whether indentation is written
	 */
	public boolean isDoIndent() {
		return doIndent;
	}

	/**
	 * Standard constructor
	 * 
	 * @param outputStream
	 */
	public XmlaSaxWriter(OutputStream outputStream) {
		this(outputStream, false);
	}

	/**
	 * Standard constructor
	 * 
	 * @param outputStream
	 * @param doIndent
	 *            If true indentation will be written to allow formatted output
	 */
	public XmlaSaxWriter(OutputStream outputStream, boolean doIndent) {
		// The stream is wrapped in a buffered UTF-8 writer; output reaches the stream only on
		// flush, which endElement calls.
		this(
				new BufferedWriter(new OutputStreamWriter(
						outputStream, Charset.forName(DEFAULT_CHARSET))),
				doIndent);
	}

	/**
	 * Standard constructor
	 * 
	 * @param writer
	 * @param doIndent
	 *            If true indentation will be written to allow formatted output
	 */
	public XmlaSaxWriter(Writer writer, boolean doIndent) {
		this.writer = writer;
		this.doIndent = doIndent;
	}

	@Override
	public void startElement(String element, String... attributes) {
		try {
			// A start tag left open by the previous startElement must get its '>' before a child
			// begins.
			ensureAfterTag();

			if (doIndent) {
				// The newline is skipped at depth zero so the document does not start with an
				// empty line.
				if (indent > 0) {
					writer.write("\n");
				}
				for (int i = 0; i < indent; ++i) {
					writer.write(INDENTATION);
				}
				indent++;
			}

			writer.write('<');
			writer.write(element);

			if (attributes != null) {
				// Attributes come as name, value pairs; an odd count has no value for the last
				// name.
				if (attributes.length % 2 > 0) {
					throw new IllegalArgumentException();
				}
				for (int i = 0; i < attributes.length; i += 2) {
					writer.write(' ');
					// Names and values go through characters, so quotes and ampersands inside them
					// are written as character references.
					characters(attributes[i]);
					writer.write("=\"");
					characters(attributes[i + 1]);
					writer.write('"');
				}
			}

			stack.push(element);

			// The tag is left open so endElement can still close it as an empty element with "/>".
			state = STATE_IN_TAG;
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	};

	/**
	 * Closes the current element, checking its name against the top of the stack.
	 */
	public void endElement(String checkCurrentElement) {
		// The check only runs when assertions are enabled.
		assert stack.getFirst().equals(checkCurrentElement) : "Trying to close "
				+ checkCurrentElement
				+ " while current element is "
				+ stack.getFirst();
		endElement();
	}

	@Override
	public void endElement() {
		try {
			if (doIndent) {
				// Depth drops before any indentation is written, so the closing tag lines up with
				// its start tag.
				indent--;
			}

			// An empty stack makes pop throw NoSuchElementException when endElement has no
			// matching startElement.
			String elementName = stack.pop();
			// No content was written since the start tag, so it is closed as "<name/>" instead of
			// getting a closing tag.
			if (state == STATE_IN_TAG) {
				writer.write("/>");
			} else {
				if (doIndent && state != STATE_CHARACTERS) {
					writer.write("\n");
					for (int i = 0; i < indent; ++i) {
						writer.write(INDENTATION);
					}
				}
				writer.write("</");
				writer.write(elementName);
				writer.write(">");
			}
			state = STATE_END_ELEMENT;
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
		// Every closed element flushes, so output is pushed to the stream element by element.
		flush();
	}

	@Override
	public void textElement(String element, String value) {
		// The cast picks the varargs call with a null array, which means no attributes.
		startElement(element, (String[]) null);
		characters(value);
		endElement();
	}

	@Override
	public void element(String element, String... attributes) {
		startElement(element, attributes);
		endElement();
	}

	/**
	 * Writes a string, escaping xml-specific characters
	 * 
	 * @param charSequence
	 *            the string to be escaped and written
	 */
	public void characters(CharSequence charSequence) {
		try {
			ensureAfterTag();

			int seqLgth = charSequence.length();
			int firstSpecChar = -1;

			for (int i = 0; i < seqLgth; ++i) {
				switch (charSequence.charAt(i)) {
				case '<':
				case '>':
				case '"':
				case '\'':
				case '&':
				case '\r':
				case '\n':
				case '\t':
					firstSpecChar = i;
					break;
				default:
				}

				if (firstSpecChar >= 0) {
					break;
				}
			}

			if (firstSpecChar >= 0) {

				this.writer.append(charSequence, 0, firstSpecChar);

				for (int i = firstSpecChar; i < charSequence.length(); ++i) {
					char ch = charSequence.charAt(i);
					switch (ch) {
					case '<':
					case '>':
					case '"':
					case '\'':
					case '&':
					case '\r':
					case '\n':
					case '\t':
						// Each special character becomes a decimal reference, e.g. '<' is written
						// as "&#60;" and a tab as "&#9;".
						this.writer.write("&#" + (int) ch + ";");
						break;
					default:
						this.writer.write(ch);
					}
				}

			} else {
				this.writer.append(charSequence);
			}

			// Recorded so that endElement adds no indentation inside text content.
			state = STATE_CHARACTERS;

		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * Writes text without escaping; callers pass only number, date or boolean text.
	 */
	public void verbatim(String text) {
		ensureAfterTag();
		try {
			writer.write(text);
			state = STATE_CHARACTERS;
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * Ensures that the tag is closed
	 */
	protected void ensureAfterTag() {
		if (state == STATE_IN_TAG) {
			try {
				writer.write('>');
			} catch (IOException e) {
				throw new QuartetRuntimeException(e);
			}
			state = STATE_AFTER_TAG;
		}
	}

	/**
	 * Flushes the underlying writer
	 */
	@Override
	public void flush() {

		try {
			writer.flush();
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void addAttribute(String attribute) {
		// Attributes are only supported through startElement's name, value pairs.
		throw new QuartetRuntimeException("add attribute not supported");
	}

	@Override
	public void writeString(String value) {
		characters(value);
	}

	@Override
	public void writeDouble(double d) {
		verbatim(Double.toString(d));
	}

	@Override
	public void writeFloat(float f) {
		verbatim(Float.toString(f));
	}

	@Override
	public void writeDate(long l) {
		verbatim(BinXmlUtil.EXCEL_DATE_FORMAT.format(new Date(l)));
	}

	@Override
	public void writeBoolean(boolean b) {
		verbatim(Boolean.toString(b));
	}

	@Override
	public void writeInteger(int integer) {
		verbatim(Integer.toString(integer));
	}

	@Override
	public void writeLong(long l) {
		verbatim(Long.toString(l));
	}

	public Writer getWriter() {
		return this.writer;
	}
}
