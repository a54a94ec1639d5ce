/*
 * Uses an LZFMatcher for each block and caps blocks at 65534 bytes, a limit that ACompressor
 * applies when planning block sizes.
 */
package com.syvirel.biz.xmla.compression.impl;

import com.syvirel.biz.xmla.compression.IBackwardMatcher;

import java.util.logging.Logger;

public class LZFCompressor extends ACompressor{

	public final int maxDataBlock = 65534;


	public LZFCompressor(Logger logger) {
		super(logger);
	}

	@Override
	public IBackwardMatcher createMatcher(byte[] in) {
		return new LZFMatcher(in);
	}

	@Override
	public int getMaxDataBlockSize() {
		return maxDataBlock;
	}

}
