package com.selsaren.pivot.util.impl;

/**
 * Wrapper class for {@link StringBuilder} which indents 
 * each new line according to the current depth.
 */
public class IndentedStringBuilder {
	/** The backing {@link StringBuilder} */
	protected final StringBuilder underlying;
	/** Current depth. */
	protected int depth = 0;
	
	/** Constructor. */
	public IndentedStringBuilder() {
		this(new StringBuilder());
	}
	
	/**
	 * Constructor
	 * @param capacity
	 */
	public IndentedStringBuilder(int capacity) {
		this(new StringBuilder(capacity));
	}
	
	/**
	 * Constructor.
	 * @param builder
	 */
	public IndentedStringBuilder(StringBuilder builder) {
		this.underlying = builder;
	}
	
	/** @return the backing {@link StringBuilder}. */
	public StringBuilder getUnderlying() {
		return this.underlying;
	}
	
	/**
	 * @param i Integer to append.
	 * @return this builder.
	 */
	public IndentedStringBuilder append(int i) {
		underlying.append(i);
		return this;
	}
	
	/**
	 * @param lng Long to append.
	 * @return this builder.
	 */
	public IndentedStringBuilder append(long lng) {
		underlying.append(lng);
		return this;
	}
	
	/**
	 * @param str String to append.
	 * @return this builder.
	 */
	public IndentedStringBuilder append(String str) {
		// Line separators inside str are copied as they are and get no indentation; use newLine to
		// indent.
		underlying.append(str);
		return this;
	}
	
	/**
	 * @param obj Object to append.
	 * @return this builder.
	 */
	public IndentedStringBuilder append(Object obj) {
		underlying.append(obj);
		return this;
	}
	
	/** Increases current depth. */
	public IndentedStringBuilder increaseDepth() {
		// Depth affects only the next newLine; text already on the current line keeps its
		// indentation.
		depth++;
		return this;
	}
	
	/** Decreases current depth.  */
	public IndentedStringBuilder decreaseDepth() {
		// Rejecting a decrease at zero keeps depth from going negative.
		if(0 == depth) {
			throw new IllegalStateException();
		}
		depth--;
		return this;
	}
	
	/** Opens a new line. */
	public IndentedStringBuilder newLine() {
		// One tab per depth level follows the separator, e.g. depth 2 gives a separator then two
		// tabs.
		underlying.append(System.lineSeparator());
		for(int i = 0; i < depth; i++) {
			underlying.append('\t');
		}
		return this;
	}
	
	@Override
	public String toString() {
		return underlying.toString();
	}
}
