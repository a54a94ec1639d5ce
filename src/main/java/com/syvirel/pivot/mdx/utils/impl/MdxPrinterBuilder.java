package com.syvirel.pivot.mdx.utils.impl;

/**
 * Builds an {@link MdxPrinter}.
 */
public class MdxPrinterBuilder {

	protected MdxPrinter.IMdxPrinterLogger logger;

	/**
	 * @param logger receives the lines the printer writes
	 * @return this builder
	 */
	public MdxPrinterBuilder setLogger(MdxPrinter.IMdxPrinterLogger logger) {
		this.logger = logger;
		return this;
	}

	/**
	 * @return the printer
	 * @throws IllegalStateException if no logger was given
	 */
	public MdxPrinter build() {
		// The check is made here, so a missing logger fails at build time and not on the first
		// line written.
		if (logger == null) {
			throw new IllegalStateException("The printer has no logger");
		}
		return new MdxPrinter(logger);
	}

}
