/*
 * Plugin that writes a result set to an output stream, given the XMLA context and an XMLA error
 * object.
 */
package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.OutputStream;

public interface IResponseMarshaller extends IExtendedPluginValue {

	void marshall(IResultSet resultSet, OutputStream outputStream,
			IXmlaContext context, IXmlaError xmlaError) throws XmlaException;

}
