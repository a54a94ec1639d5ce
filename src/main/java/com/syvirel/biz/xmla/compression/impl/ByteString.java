/*
 * Wraps a byte array that is compared and hashed by content, with String-like helpers that return
 * other instances. The array is kept as passed rather than copied. The no-argument form holds
 * null, which equals, hashCode, addAndClone and clone accept.
 */
package com.syvirel.biz.xmla.compression.impl;

import java.util.Arrays;

public class ByteString {

	private final byte[] value;

	public ByteString(byte[] value) {
		this.value = value;
	}

	public ByteString(byte value) {
		this.value = new byte[] { value };
	}

	public ByteString() {
		this.value = null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ByteString other = (ByteString) obj;

		if (!Arrays.equals(value, other.value))
			return false;

		return true;
	}

	/*********** String like methods ************/

	ByteString addAndClone(byte aByte) {
		// A null value acts as empty, so appending to it yields a one-byte instance.
		if (value == null)
			return new ByteString(new byte[] { aByte });
		else {
			byte[] tmp = new byte[value.length + 1];
			for (int i = 0; i < value.length; i++) {
				tmp[i] = value[i];
			}
			tmp[value.length] = aByte;
			return new ByteString(tmp);
		}
	}

	/**
	 * Follows String.substring: endIndex is exclusive, and the full range returns this instance.
	 * For example, (1, 3) on bytes a b c d gives b c.
	 */
	ByteString subString(int beginIndex, int endIndex) {
		if (beginIndex < 0) {
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		if (endIndex > value.length) {
			throw new StringIndexOutOfBoundsException(endIndex);
		}
		if (beginIndex > endIndex) {
			throw new StringIndexOutOfBoundsException(endIndex - beginIndex);
		}
		if ((beginIndex == 0) && (endIndex == value.length)) {
			return this;
		} else {
			return new ByteString(Arrays.copyOfRange(value, beginIndex, endIndex));
		}
	}

	/**
	 * On an empty value the array length is -1, so NegativeArraySizeException is thrown.
	 */
	ByteString removeLastAndClone() {
		byte[] tmp = new byte[value.length - 1];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = value[i];
		}
		return new ByteString(tmp);
	}

	public String toString() {
		// The bytes are decoded with the platform default charset.
		return new String(value);
	}

	int length() {
		return value.length;
	}

	/**
	 * Counts the space bytes from position inclusive to index exclusive.
	 */
	public int getNumberOfWhiteSpaces(int position, int index) {
		int count = 0;
		for (int i = position; i < index; i++) {
			if (value[i] == ' ') {
				count++;
			}
		}
		return count;
	}

	public boolean contains(byte i) {
		for (int j = 0; j < value.length; j++) {
			if (value[j] == i) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The copy shares the same array as this instance.
	 */
	@Override
	protected ByteString clone() {
		return new ByteString(value);
	}
}
