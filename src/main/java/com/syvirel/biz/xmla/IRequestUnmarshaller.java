/*
 * Plugin that reads a request from an input stream within an XMLA context, and may throw
 * XmlaException or MdxException.
 */
package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.pivot.mdx.MdxException;

import java.io.InputStream;

public interface IRequestUnmarshaller extends IExtendedPluginValue {

	IRequest unmarsharl(InputStream inputStream, IXmlaContext context)
			throws XmlaException, MdxException;

}
