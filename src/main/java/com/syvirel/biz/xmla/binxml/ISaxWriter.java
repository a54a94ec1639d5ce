/*
 * Declares an event-style writer: startElement opens an element with attribute strings, the typed
 * write methods emit content, and endElement, which takes no name, closes an element.
 */
package com.syvirel.biz.xmla.binxml;

public interface ISaxWriter {

    void startDocument();

    void startElement(String name, String... attributes);

    void textElement(String name, String text);

    void element(String name, String... attributes);

    void endElement();

    void writeString(String data);

    void writeDouble(double data);

    void writeFloat(float data);

    void writeDate(long data);

    void writeBoolean(boolean data);

    void writeLong(long data);

    void writeInteger(int data);

    void flush();

    void writeObject(Object data);

    void addAttribute(String name);

}
