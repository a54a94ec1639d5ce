package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * {@link ITableBuilder} printing to an output stream, columns being separated by '|' and the
 * table framed by lines of '-'.
 */
public class TableBuilder implements ITableBuilder {

	/** Where the table is printed */
	protected final PrintStream out;

	/** The table being built */
	protected final StringBuilder table = new StringBuilder();

	/** The widths of the columns */
	protected int[] widths = new int[0];

	/**
	 * @param out where the table is printed
	 */
	public TableBuilder(OutputStream out) {
		// Autoflush is on, and text is encoded as UTF-8 whatever the platform default.
		this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
	}

	@Override
	public void startTable(int[] widths) {
		// Copied so that later changes to the caller's array cannot make rows and separators
		// disagree.
		this.widths = widths.clone();
		table.setLength(0);
		addLineSeparator();
	}

	@Override
	public void addCells(Orientation orientation, Object[] cells) {
		table.append('|');
		for (int c = 0; c < widths.length; c++) {
			// Missing cells print empty and extra cells are ignored, so every row has exactly
			// widths.length columns.
			final Object cell = c < cells.length ? cells[c] : null;
			String text = cell == null ? "" : String.valueOf(cell);
			final int width = widths[c];
			if (text.length() > width) {
				text = text.substring(0, width);
			}
			final int padding = width - text.length();
			final int before;
			switch (orientation) {
			case RIGHT:
				before = padding;
				break;
			case CENTER:
				// Width 5 and text "ab" give 1 space before and 2 after.
				before = padding / 2;
				break;
			default:
				before = 0;
			}
			pad(before);
			table.append(text);
			pad(padding - before);
			table.append('|');
		}
		table.append(System.lineSeparator());
	}

	@Override
	public void addLineSeparator() {
		table.append('+');
		for (int width : widths) {
			for (int i = 0; i < width; i++) {
				table.append('-');
			}
			table.append('+');
		}
		table.append(System.lineSeparator());
	}

	@Override
	public void endTableAndPrint() {
		addLineSeparator();
		out.print(table);
		out.flush();
		table.setLength(0);
	}

	protected void pad(int count) {
		for (int i = 0; i < count; i++) {
			table.append(' ');
		}
	}

}
