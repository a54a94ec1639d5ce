/*
 * Adds to the decoding dictionaries a prefix-to-URI map, which BinXmlUtil.fillURIMap fills from
 * xmlns attributes.
 */
package com.syvirel.biz.xmla.binxml;

import java.util.Map;

public interface IEncodingContext extends IDecodingContext {
    public Map<String, String> getURIMap();
}
