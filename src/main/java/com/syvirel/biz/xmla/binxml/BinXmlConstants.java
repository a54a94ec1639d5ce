/*
 * Creates one shared instance of every binary XML token type and registers each in a 256-slot
 * table indexed by its integer id, so a token byte read as a value from 0 to 255 selects its
 * handler by plain indexing. The typed constants let callers use a token directly with its value
 * type, while the array serves lookup by id. The static block runs once at class load, after every
 * constant is set, because it calls getIntId on each of them.
 */
package com.syvirel.biz.xmla.binxml;

import com.syvirel.biz.xmla.binxml.impl.ElementObject;
import com.syvirel.biz.xmla.binxml.token.ILongToken;
import com.syvirel.biz.xmla.binxml.token.IToken;
import com.syvirel.biz.xmla.binxml.token.impl.Attribute;
import com.syvirel.biz.xmla.binxml.token.impl.Element;
import com.syvirel.biz.xmla.binxml.token.impl.EncodingToken;
import com.syvirel.biz.xmla.binxml.token.impl.EndAttributes;
import com.syvirel.biz.xmla.binxml.token.impl.EndElement;
import com.syvirel.biz.xmla.binxml.token.impl.NameDef;
import com.syvirel.biz.xmla.binxml.token.impl.QNameDef;
import com.syvirel.biz.xmla.binxml.token.impl.SQLBigInt;
import com.syvirel.biz.xmla.binxml.token.impl.SQLDateTime;
import com.syvirel.biz.xmla.binxml.token.impl.SQLFloat;
import com.syvirel.biz.xmla.binxml.token.impl.SQLInt;
import com.syvirel.biz.xmla.binxml.token.impl.SQLMoney;
import com.syvirel.biz.xmla.binxml.token.impl.SQLNChar;
import com.syvirel.biz.xmla.binxml.token.impl.SQLNVarChar;
import com.syvirel.biz.xmla.binxml.token.impl.SQLReal;
import com.syvirel.biz.xmla.binxml.token.impl.SQLSmallInt;
import com.syvirel.biz.xmla.binxml.token.impl.XMLDecl;
import com.syvirel.biz.xmla.binxml.token.impl.XSDBoolean;
import com.syvirel.biz.xmla.binxml.token.impl.XSDUnsignedInt;
import com.syvirel.biz.xmla.binxml.token.impl.XSDUnsignedShort;

public class BinXmlConstants {

    public static final IToken<Integer> SQL_SMALLINT_TK = new SQLSmallInt();
    public static final IToken<String[]> ATTRIBUTE_TK = new Attribute();
    public static final IToken<ElementObject> ELEMENT_TK = new Element();
    public static final IToken<Object> END_ATTRIBUTES_TK = new EndAttributes();
    public static final IToken<Object> END_ELEMENT = new EndElement();
    public static final IToken<String> NAME_DEF_TK = new NameDef();
    /**
     * Declared as ILongToken rather than IToken, yet it is stored in the same IToken array below,
     * so ILongToken must be an IToken subtype.
     */
    public static final ILongToken Q_NAME_DEF_TK = new QNameDef();
    public static final IToken<Long> SQL_BIGINT_TK = new SQLBigInt();
    public static final IToken<Long> SQL_DATETIME_TK = new SQLDateTime();
    public static final IToken<Double> SQL_FLOAT_TK = new SQLFloat();
    public static final IToken<Integer> SQL_INT_TK = new SQLInt();
    public static final IToken<Double> SQL_MONEY_TK = new SQLMoney();
    public static final IToken<String> SQL_NCHAR_TK = new SQLNChar();
    public static final IToken<String> SQL_NVARCHAR_TK = new SQLNVarChar();
    public static final IToken<Float> SQL_REAL_TK = new SQLReal();
    public static final IToken<Object> XML_DECL_TK = new XMLDecl();
    public static final IToken<Boolean> XSD_BOOLEAN_TK = new XSDBoolean();
    public static final IToken<Integer> XSD_UNSIGNED_INT_TK = new XSDUnsignedInt();
    public static final IToken<Integer> XSD_UNSIGNED_SHORT_TK = new XSDUnsignedShort();
    public static final IToken<Object> ENCODING_TK = new EncodingToken();
    /**
     * One slot per possible byte value; slots for ids with no registered token stay null, so
     * looking up an unknown byte gives null rather than throwing.
     */
    public static final IToken<?>[] tokens = new IToken<?>[0x100];

    static {
        // Each getIntId must lie in 0 to 255, or class initialization fails with an index error;
        // if two tokens shared an id, only the later assignment would remain in the table.
        tokens[SQL_SMALLINT_TK.getIntId()] = SQL_SMALLINT_TK;
        tokens[ATTRIBUTE_TK.getIntId()] = ATTRIBUTE_TK;
        tokens[ELEMENT_TK.getIntId()] = ELEMENT_TK;
        tokens[END_ATTRIBUTES_TK.getIntId()] = END_ATTRIBUTES_TK;
        tokens[END_ELEMENT.getIntId()] = END_ELEMENT;
        tokens[NAME_DEF_TK.getIntId()] = NAME_DEF_TK;
        tokens[Q_NAME_DEF_TK.getIntId()] = Q_NAME_DEF_TK;
        tokens[SQL_BIGINT_TK.getIntId()] = SQL_BIGINT_TK;
        tokens[SQL_DATETIME_TK.getIntId()] = SQL_DATETIME_TK;
        tokens[SQL_FLOAT_TK.getIntId()] = SQL_FLOAT_TK;
        tokens[SQL_INT_TK.getIntId()] = SQL_INT_TK;
        tokens[SQL_MONEY_TK.getIntId()] = SQL_MONEY_TK;
        tokens[SQL_NCHAR_TK.getIntId()] = SQL_NCHAR_TK;
        tokens[SQL_NVARCHAR_TK.getIntId()] = SQL_NVARCHAR_TK;
        tokens[SQL_REAL_TK.getIntId()] = SQL_REAL_TK;
        tokens[XML_DECL_TK.getIntId()] = XML_DECL_TK;
        tokens[XSD_BOOLEAN_TK.getIntId()] = XSD_BOOLEAN_TK;
        tokens[XSD_UNSIGNED_INT_TK.getIntId()] = XSD_UNSIGNED_INT_TK;
        tokens[XSD_UNSIGNED_SHORT_TK.getIntId()] = XSD_UNSIGNED_SHORT_TK;
        tokens[ENCODING_TK.getIntId()] = ENCODING_TK;
    }

}
