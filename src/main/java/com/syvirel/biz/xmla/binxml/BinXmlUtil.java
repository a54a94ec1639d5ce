/*
 * Static helpers for the binary XML format. Text is stored as a multi-byte length that counts
 * UTF-16 code units, followed by the UTF-16LE bytes. Integers use a little-endian 7-bit
 * variable-length form with a continuation bit. Qualified names are packed into one long.
 * getTextData and writeText mirror each other, as do createQNameDef and its three getters, and the
 * fillURIMap overloads copy xmlns declarations into the encoding context's URI map.
 */
package com.syvirel.biz.xmla.binxml;

import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TByteList;
import gnu.trove.list.array.TByteArrayList;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.xml.sax.Attributes;

public class BinXmlUtil {

    /**
     * Each code unit takes two bytes in this charset, which is how getTextData and writeText
     * convert between the stored length and a byte count.
     */
    public static final String CHARSET = "UTF-16LE";
    public static final String XMLNS = "xmlns";
    public static final String COLUMN = ":";
    private static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    public static SimpleDateFormat EXCEL_DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);

    public static final String FLAGS = "X-Transport-Caps-Negotiation-Flags";
    public static final String[] signatureHex = new String[] { "DF", "FF" };
    public static final byte[] signatureByte = convert(signatureHex);

    public static final String[] encodingHex = new String[] { "B0", "04" };
    public static final byte[] encodingByte = convert(encodingHex);

    public static final String EMPTY_STRING = "";
    public static final String COMMA = ",";
    public static final String RESPONSE_IN_BINARY = "0,0,0,1,0";
    public static final String RESPONSE_IN_COMPRESSED_BINARY = "0,0,0,1,1";
    public static final String RESPONSE_IN_COMPRESSED = "0,0,0,0,1";

    public final static int MASK_PREFIX = 0x30;
    public final static long SHORT_MASK = 0xFFFF;
    public final static int MASK_URI = 0x20;

    private static final long MAX_LENGTH_SHORT = 65536L;
    private static final long MAX_LENGTH_INT = 4294967296L;

    /**
     * BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, so "9A" gives
     * [0x00, 0x9A] and index 1 is taken, while "4F" gives [0x4F] and index 0 is taken.
     */
    public static final byte convert(String hexString) {
        final byte[] tmp = new BigInteger(hexString, 16).toByteArray();
        if (tmp.length > 1) {
            return tmp[1];
        } else {
            return tmp[0];
        }
    }

    /**
     * Masking undoes sign extension: the byte 0x9A, which Java reads as -102, becomes 154.
     */
    public static final int convertToInt(String hexString) {
        return convert(hexString) & 0xFF;
    }

    private static final byte[] convert(String[] hexString) {
        final byte[] bytes = new byte[hexString.length];
        for (int j = 0; j < bytes.length; j++) {
            bytes[j] = convert(hexString[j]);
        }
        return bytes;
    }

    public static final byte[] reverse(byte[] bytes) {
        final int length = bytes.length;
        final byte[] tmp = new byte[length];
        for (int i = 0; i < length; i++) {
            tmp[i] = bytes[length - 1 - i];
        }
        return tmp;
    }

    /**
     * Reads a multi-byte length in code units and then exactly twice that many bytes: a length of
     * 3 means 6 bytes, and a length of 0 reads nothing and returns an empty string.
     */
    public static final String getTextData(InputStream in) throws IOException {
        int totalLength = MultiByteInteger.fromMultiByte(in);
        // The upper bound keeps totalLength * 2 within int range.
        if (totalLength < 0 || totalLength > Integer.MAX_VALUE / 2) {
            throw new IOException("Invalid text length " + totalLength);
        }

        final int byteLength = totalLength * 2;
        // The buffer holds at most 8192 bytes whatever the declared length. InputStream.read may
        // return fewer bytes than asked, so the loop repeats until remaining reaches zero and
        // fails on end of stream rather than returning short text.
        final byte[] chunk = new byte[Math.min(byteLength, 8192)];
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = byteLength;
        while (remaining > 0) {
            final int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException("Unexpected end of stream while reading text data");
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }

        return new String(buffer.toByteArray(), CHARSET);
    }

    /**
     * Only local names containing "xmlns" are recorded. For "xmlns:x" the key is the second
     * colon-separated piece, "x"; a plain "xmlns" is stored under the empty-string key. A later
     * declaration of the same prefix replaces the earlier value.
     */
    public static final void fillURIMap(Attributes attributes, IEncodingContext context) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String localName = attributes.getLocalName(i);
            if (localName.contains(XMLNS)) {
                if (localName.contains(COLUMN)) {
                    context.getURIMap().put(localName.split(COLUMN)[1], attributes.getValue(i));
                } else {
                    context.getURIMap().put(EMPTY_STRING, attributes.getValue(i));
                }
            }
        }
    }

    /**
     * Same rule over a flat array of alternating names and values; null is ignored and an odd
     * length throws IllegalArgumentException.
     */
    public static final void fillURIMap(String[] attributes, IEncodingContext context) {
        if (attributes != null) {
            if (attributes.length % 2 > 0) {
                throw new IllegalArgumentException();
            }

            for (int i = 0; i < attributes.length; i += 2) {
                String localName = attributes[i];
                if (localName.contains(XMLNS)) {
                    if (localName.contains(COLUMN)) {
                        context.getURIMap().put(localName.split(COLUMN)[1], attributes[i + 1]);
                    } else {
                        context.getURIMap().put(EMPTY_STRING, attributes[i + 1]);
                    }
                }
            }
        }
    }

    public static final byte[] intToByteArray(final int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * The length prefix counts code units (byte count / 2), so "ab" is written as the byte 0x02
     * followed by four bytes, and a character outside the basic plane counts as two units.
     */
    public static final void writeText(OutputStream out, String textData) throws IOException {
        byte[] bytes = textData.getBytes(CHARSET);
        int length = bytes.length / 2;
        byte[] bytesLength = MultiByteInteger.toMultiByte(length);
        out.write(bytesLength);
        out.write(bytes);
    }

    /**
     * Drops every tab, newline and carriage return without putting anything in their place, so
     * "a\n  b" becomes "a  b".
     */
    public static final String cleanSoap(String nextSoap) {
        StringBuilder sb = new StringBuilder();
        String[] splitted = nextSoap.split("[\t\n\r]");
        for (String onePiece : splitted) {
            sb.append(onePiece);
        }
        return sb.toString();
    }

    /**
     * Packs the prefix (16 bits), the uri (16 bits) and the local name (32 bits) into a single long.
     */
    public static final long createQNameDef(final int uri, final int prefix, final int localName) {

        // The prefix has 16 bits, so only values from 0 to 65535 fit.
        if (prefix >= MAX_LENGTH_SHORT || prefix < 0) {
            throw new QuartetRuntimeException("Prefix maximum length is " + MAX_LENGTH_SHORT
                    + " and current prefix length is " + prefix);
        }

        if (uri >= MAX_LENGTH_SHORT || prefix < 0) {
            throw new QuartetRuntimeException("URI maximum length is " + MAX_LENGTH_SHORT
                    + " and current uri length is " + uri);
        }

        final long prefixLong = prefix;
        final long uriLong = uri;
        // Widened without sign extension, so a local name of -1 fills only the low 32 bits
        // (0xFFFFFFFF) and leaves the uri and prefix bits untouched.
        final long localNameLong = Integer.toUnsignedLong(localName);

        // Example: uri 1, prefix 2 and localName 3 give 0x0002000100000003, from which getPrefix,
        // getUri and getLocalName shift and mask back to 2, 1 and 3.
        return prefixLong << 48 | uriLong << 32 | localNameLong;

    }

    public static final int getLocalName(final long qName) {
        return (int) qName;
    }

    public static final int getUri(final long uri) {
        return (int) ((uri >>> 32) & SHORT_MASK);
    }

    public static final int getPrefix(final long prefix) {
        return (int) ((prefix >>> 48) & SHORT_MASK);
    }

    /**
     * Each byte carries seven value bits with the lowest group first, and bit 0x80 marks that
     * another byte follows.
     */
    public static class MultiByteInteger {

        public final static int MASK_SEVEN_BYTES = 0x7F;

        public final static int MASK_EIGHT_BYTE = 0x80;

        /**
         * byteNumber returns the index of the first bound above the value, and that index is the
         * encoded length: 127 needs 1 byte and 128 needs 2.
         */
        public static final int[] bounds = { 0, 128, 16384, 2097151, 268435455, Integer.MAX_VALUE };

        /**
         * Example: 300 splits into the groups 44 and 2, and every byte except the last gets the
         * continuation bit, giving [0xAC, 0x02].
         */
        public static byte[] toMultiByte(final int integer) {
            if (integer == 0) {
                return new byte[] { 0 };
            }

            final int byteNumber = byteNumber(integer);
            final byte[] result = new byte[byteNumber];

            for (int i = 0; i < byteNumber; i++) {
                result[i] = (byte) ((integer >>> 7 * i) & MASK_SEVEN_BYTES);
            }

            for (int i = 0; i < byteNumber - 1; i++) {
                result[i] = (byte) (result[i] | MASK_EIGHT_BYTE);
            }

            return result;
        }

        /**
         * Strips each continuation bit and ORs the seven bits in at 7 * index, so [0xAC, 0x02]
         * gives 44 | 2 << 7 = 300; the array must hold exactly one encoded integer.
         */
        public static int fromMultiByte(final byte[] bytes) {

            int result = 0;
            final int byteNumber = bytes.length;
            for (int i = 0; i < byteNumber; i++) {
                long sevenBits = (byte) (bytes[i] & MASK_SEVEN_BYTES);
                result = (int) (result | sevenBits << 7 * i);
            }

            return result;
        }

        /**
         * Collects bytes up to and including the first one with its top bit clear, which is
         * non-negative as a Java byte; reaching end of stream first throws EOFException.
         */
        public static int fromMultiByte(final InputStream in) throws IOException {
            byte b = 0;
            final TByteArrayList list = new TByteArrayList();
            do {
                final int read = in.read();
                if (read < 0) {
                    throw new EOFException("Unexpected end of stream while reading a multi-byte integer");
                }
                b = (byte) read;
                ((TByteList) list).add(b);
            } while (b < 0);

            return fromMultiByte(((TByteList) list).toArray());
        }

        public static int byteNumber(final int integer) {
            for (int i = 0; i < bounds.length; i++) {
                if (integer < bounds[i]) {
                    return i;
                }
            }
            throw new QuartetRuntimeException("Impossible " + integer + " not bigger than "
                    + bounds[bounds.length - 1]);
        }
    }

    public static void main(String[] args) {

        System.out.println(Arrays.toString(MultiByteInteger.bounds));
    }
}
