package com.syvirel.biz.xmla.binxml.token;

import com.syvirel.biz.xmla.binxml.IEncodingContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Interface which represents a {@link Long} {@link IToken}.
 * 
 */
public interface ILongToken extends IToken<Long> {

	/**
	 * Takes a boxed Long to satisfy IToken; encodeLong takes the primitive, so callers holding a
	 * long avoid boxing.
	 */
	@Override
	void encode(OutputStream out, Long entry, IEncodingContext encodingContext) throws IOException;

	/**
	 * Method which encodes a long <tt>entry</tt>.
	 * 
	 * @param out
	 *            The stream in which the entry has to be encoded.
	 * @param entry
	 *            The entry to encode.
	 * @param encodingContext
	 *            The {@link IEncodingContext}.
	 * @throws IOException
	 */
	void encodeLong(OutputStream out, long entry, IEncodingContext encodingContext) throws IOException;

}
