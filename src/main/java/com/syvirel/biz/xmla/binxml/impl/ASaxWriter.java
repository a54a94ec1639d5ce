package com.syvirel.biz.xmla.binxml.impl;

import com.syvirel.biz.xmla.binxml.ISaxWriter;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class of the SAX writers: dispatches {@link #writeObject(Object)} to the typed write
 * method that matches the value's class.
 */
public abstract class ASaxWriter implements ISaxWriter {

	/**
	 * Writes a value through the typed method of its class: strings, doubles, floats, longs,
	 * integers (and shorts and bytes), booleans and dates; any other value is written as its
	 * string form. A null value writes nothing.
	 */
	@Override
	public void writeObject(Object data) {
		if (data == null) {
			return;
		}
		// Date and Calendar both reach writeDate as milliseconds since the epoch.
		if (data instanceof String) {
			writeString((String) data);
		} else if (data instanceof Double) {
			writeDouble((Double) data);
		} else if (data instanceof Float) {
			writeFloat((Float) data);
		} else if (data instanceof Long) {
			writeLong((Long) data);
		} else if (data instanceof Integer || data instanceof Short || data instanceof Byte) {
			writeInteger(((Number) data).intValue());
		} else if (data instanceof Boolean) {
			writeBoolean((Boolean) data);
		} else if (data instanceof Date) {
			writeDate(((Date) data).getTime());
		} else if (data instanceof Calendar) {
			writeDate(((Calendar) data).getTimeInMillis());
		} else {
			writeString(data.toString());
		}
	}

}
