/*
 * Gives access to a writable string dictionary for names and a long dictionary for qualified
 * names.
 */
package com.syvirel.biz.xmla.binxml;

import com.selsaren.dic.IWritableDictionary;

public interface IDecodingContext {

    public IWritableDictionary<String> getNameToken();

    public IWritableDictionary.ILongDictionary getQNameToken();
}
