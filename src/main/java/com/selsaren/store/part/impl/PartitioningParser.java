package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.record.IRecordFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses partitioning descriptions such as {@code hash8(currency)} or
 * {@code hash4(currency)|hash2(desk)}; {@code constant} or an empty text give one partition.
 *
 */
public class PartitioningParser {

	/**
	 * One segment: the number of parts, then a field name holding no ')' or whitespace. Spaces are
	 * allowed around both.
	 */
	protected static final Pattern HASH = Pattern.compile("\\s*hash(\\d+)\\(\\s*([^)\\s]+)\\s*\\)\\s*");

	private PartitioningParser() {}

	/**
	 * @param text the description
	 * @return the parsed description
	 * @throws IllegalArgumentException if the text is not a partitioning description
	 */
	public static IPartitioningDescription parsePartitioning(String text) {
		final List<String> fieldNames = new ArrayList<>();
		final List<Integer> moduli = new ArrayList<>();
		// Null, blank or "constant" in any case leaves no fields, which gives the single
		// partition.
		if (text != null && !text.trim().isEmpty() && !text.trim().equalsIgnoreCase("constant")) {
			// String.split drops trailing empty strings, so a trailing '|' is accepted, while an
			// empty leading or middle segment fails the match.
			for (String part : text.split("\\|")) {
				Matcher m = HASH.matcher(part);
				if (!m.matches()) {
					throw new IllegalArgumentException("Invalid partitioning: " + text);
				}
				// Too many digits throws NumberFormatException, an IllegalArgumentException. hash0
				// passes here and is only rejected by the ModuloPartitioning constructor.
				moduli.add(Integer.parseInt(m.group(1)));
				fieldNames.add(m.group(2));
			}
		}
		return new Description(text, fieldNames, moduli);
	}

	/** A parsed partitioning description */
	protected static class Description implements IPartitioningDescription {

		protected final String text;
		protected final List<String> fieldNames;
		protected final List<Integer> moduli;

		protected Description(String text, List<String> fieldNames, List<Integer> moduli) {
			this.text = text;
			this.fieldNames = fieldNames;
			this.moduli = moduli;
		}

		@Override
		public IPartitioning createPartitioning(IRecordFormat format) {
			if (fieldNames.isEmpty()) {
				return ConstantPartitioning.INSTANCE;
			}
			int[] fields = new int[fieldNames.size()];
			int[] mods = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				// Names are resolved against each format given, and a negative index means the
				// format lacks the field.
				fields[i] = format.getFieldIndex(fieldNames.get(i));
				if (fields[i] < 0) {
					throw new IllegalArgumentException("Unknown partitioning field " + fieldNames.get(i));
				}
				mods[i] = moduli.get(i);
			}
			return new ModuloPartitioning(fields, mods);
		}

		@Override
		public String toString() {
			return text;
		}
	}

}
