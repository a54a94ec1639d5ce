package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Describes a literal's validation rules: forbidden characters, forbidden first characters and
 * maximum length.
 */
public interface ILiteral extends IPluginValue {

    String getValue();

    /** A string listing the invalid characters for this Literal. */
    String getInvalidChars();

    /** A string listing the invalid first character for this Literal. */
    String getInvalidStartingChars();

    /** @return the maximal String length for this literal */
    int getMaxLength();

    int getEnumValue();

}
