package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

/**
 * Register of the nodes of the MDX streams.
 */
public interface IMdxStreamRegister extends IStreamRegister<IMdxStreamNode, IMdxStream, IMDXQuery>, IExtendedPluginValue {
}
