/*
 * Pairs each block with a StandardMatcher and caps blocks at 8000 bytes, the maximum that
 * ACompressor uses when it splits the input into blocks.
 */
package com.syvirel.biz.xmla.compression.impl;

import com.syvirel.biz.xmla.compression.IBackwardMatcher;

import java.util.logging.Logger;

public class StandardCompressor extends ACompressor{

	public final int maxDataBlock = 8000;


	public StandardCompressor(Logger logger) {
		super(logger);
	}

	@Override
	public IBackwardMatcher createMatcher(byte[] in) {
		return new StandardMatcher(in);
	}

	@Override
	public int getMaxDataBlockSize() {
		return maxDataBlock;
	}

}
