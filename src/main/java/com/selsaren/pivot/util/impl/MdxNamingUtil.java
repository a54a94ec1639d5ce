package com.selsaren.pivot.util.impl;

/**
 * Utility functions for creating Mdx compatible names for hierarchies, properties...
 * <br><em>A note on <code>null</code>s:</em>
 * <ul>
 * <li>Functions which create new {@link StringBuilder}s in case a <code>null</code> is passed have an argument named "buffer".</li>
 * <li>Functions which require non-null arguments have their arguments' names suffixed by "<code>Lit</code>" to hint that literals
 * are expected.</li>
 * </ul>
 * 
 *
 */
public class MdxNamingUtil {

	/** Reserved character used to separate segments. */
	static final char SEPARATOR = '.';

	/** Reserved character used for terminating segments. */
	static final char TERMINATOR = ']';

	/**
	 * Creates the Mdx unique name for a hierarchy.
	 * @param dimNameLit Dimension name.
	 * @param hierNameLit Hierarchy Name.
	 * @return The unique name of the hierarchy "[dimNameLit].[hierNameLit]" - built from the two arguments.<br/>
	 * <b>Nota bene:</b> Since hierNameLit is assumed <em>NOT</em> to be escaped, unwanted escaping can occur when processing
	 * unvalidated data!
	 */
	public static String hierarchyUniqueName(String dimNameLit, String hierNameLit){
		StringBuilder buffer = new StringBuilder();
		// Example: dimension "Geo" and hierarchy "City" give "[Geo].[City]".
		buffer = quoteAndAppend(dimNameLit, buffer); // Hierarchies expressions are surrounded by quotes
		// For "Measures" the hierarchy name is ignored and the result is just "[Measures]".
		if(!dimNameLit.equals("Measures")) { // Measures hierarchy does not follow the ["dim"].["hier"] format
			// If not measures, next segment.
			buffer.append(MdxNamingUtil.SEPARATOR);
			quoteAndAppend(hierNameLit, buffer);
		}
		return buffer.toString();
	}

	/**
	 * Quotes and appends all values of the passed vararg. Resulting quoted segments are separated by
	 * {@link MdxNamingUtil#SEPARATOR}. Uses a new {@link StringBuilder} to handle the work.
	 * @param segmentsLit array containing segment names that should be included in the frame identifier
	 * @return ['s1'].['s2'].['s3']...
	 */
	public static String quote(CharSequence... segmentsLit) {
		StringBuilder buffer = new StringBuilder();
		for (CharSequence segment : segmentsLit) {
			quoteAndAppend(segment, buffer);
			// Every segment is followed by a separator, and the last one is cut below; e.g. ("a",
			// "b") gives "[a].[b]".
			buffer.append(SEPARATOR);
		}
		buffer.setLength(buffer.length() - 1);
		return buffer.toString();
	}

	/**
	 * Quotes <code>toQuote</code> with brackets, escaping {@link #TERMINATOR} characters, and appends the result to the
	 * passed <code>buffer</code>.
	 * @param toQuote toQuote quoted
	 * @param buffer appended to; {@link StringBuilder#ensureCapacity(int)} is called before appending.
	 * @return buffer containing the result.
	 */
	public static StringBuilder quoteAndAppend(CharSequence toQuote, StringBuilder buffer) {
		// Calculates necessary size to avoid regrowing
		int toQL = toQuote.length();
		// Create buffer if necessary. Field names should not require regrowing.
		if(null == buffer) {
			// Two extra chars cover the brackets. Escaped terminators can still make the buffer
			// grow.
			buffer = new StringBuilder(toQL + 2);
		} else {
			buffer.ensureCapacity(buffer.length()+toQL+2);
		}

		buffer.append('['); // Starting the quote
		// Example: "a]b" is written as "[a]]b]".
		MdxNamingUtil.escapeAndAppend(toQuote, buffer); // Write quoted contents...
		buffer.append(']'); // Closing the quote.

		return buffer;
	}

	/**
	 * Removes the terminator characters <code>[</code> and <code>]</code> = {@link MdxNamingUtil#TERMINATOR}
	 * if the argument is a a fully quoted <code>sequence</code>, and unescapes doubled terminators.
	 * @param sequence possibly quoted sequence.
	 * @return the trimmed <code>sequence</code>.
	 */
	public static CharSequence unquote(CharSequence sequence) {
		CharSequence ret;
		// Remove escaped quotations and quotes.
		int from  = 1;
		boolean firstQuote = false;
		int initLength = sequence.length();
		// Only a sequence that both starts with '[' and ends with ']' is unquoted; anything else
		// is returned as the same instance.
		if(sequence.charAt(0) == '['
				&& sequence.charAt(initLength-1) == TERMINATOR) { // TERMINATOR = ']'
			StringBuilder tmpBuilder = null;

			for (int i = 1; i < initLength-1; i++) {
				// Each pair of ']' collapses to one; a single ']' not followed by another is kept
				// as is. Example: "[a]]b]" gives "a]b".
				if(TERMINATOR == sequence.charAt(i)) { // =]
					if(firstQuote) {
						if(tmpBuilder == null) {
							tmpBuilder = new StringBuilder();
						}

						// Copies up to and including the first ']' of the pair and skips the
						// second.
						tmpBuilder.append(sequence,from,i);
						from = i+1;
						// Resetting means "]]]]" yields two terminators, not three.
						firstQuote = false;
					} else {
						firstQuote = true;
					}
				} else {
					firstQuote = false;
				}
			}
			if(tmpBuilder != null) { // ]] wrecked the SubSequence. We had to rebuild.
				if(from < initLength -1) {
					tmpBuilder.append(sequence,from,initLength -1);
				}
				ret = tmpBuilder;
			} else { // No ]] found. Resulting CharSequence is just a SubSequence.
				// No doubled terminator: the inner part is returned as a subsequence without
				// copying.
				ret = sequence.subSequence(from, initLength -1);
			}
		} else { // If not a quoted sequence, do nothing and return the passed argument.
			ret = sequence;
		}
		return ret;

	}

	/**
	 * Assumes that <code>sequence</code>
	 * is not properly escaped yet. Doubles every <code>terminator</code> and appends the result to the passed <code>buffer</code>.
	 * @param sequence <b>Unescaped</b>.
	 * @param buffer appended to.
	 * @param terminator character to escape.
	 * @return the buffer appended to. If no <code>buffer</code> argument was passed, a new one is used.
	 */
	public static CharSequence escapeAndAppend(CharSequence sequence, StringBuilder buffer, char terminator) {
		// Calculates necessary size to avoid regrowing
		int size = sequence.length();
		// A null buffer gets a new builder sized to the input; escaped terminators may grow it.
		if(buffer == null) {buffer = new StringBuilder(size);}
		int from = 0, i;
		for (i = 0; i < size; i++) {
			if(terminator == sequence.charAt(i)){
				// Runs between terminators are copied in one call rather than char by char.
				if(from != i) { // Append contents from previous success to current match.
					buffer.append(sequence, from, i);
				}
				buffer.append(terminator); // Append the terminator sequence
				buffer.append(terminator);
				from = i+1;
			}
		}
		// Handles postfix part after ending ].
		if(from < i) {
			buffer.append(sequence, from, size);
		}
		return buffer;
	}

	/**
	 * @param sequence unescaped
	 * @param buffer appended escaped.
	 * @return the suffixedBuffer.
	 */
	public static CharSequence escapeAndAppend(CharSequence sequence, StringBuilder buffer) {
		MdxNamingUtil.escapeAndAppend(sequence, buffer, TERMINATOR);
		return buffer;
	}

}
