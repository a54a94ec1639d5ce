package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.pivot.mdx.result.IMdxCellIterator;

/**
 * <p>
 * Implementation of {@link com.syvirel.pivot.mdx.result.IMdxCellIterator} which does nothing it's just provided when there is no cell at all.
 */
public class DummyCellIterator implements IMdxCellIterator {

	/** Singleton */
	public static final DummyCellIterator INSTANCE = new DummyCellIterator();

	/**
	 * Private so that INSTANCE remains the only object of this class.
	 */
	private DummyCellIterator() {
		// Singleton
	}

	@Override
	public void nextCell() {
		// There is never a current cell: hasNextCell is always false, and every accessor throws if
		// a caller ignores that.
		throw new IllegalStateException();
	}

	@Override
	public boolean hasNextCell() {
		return false;
	}

	@Override
	public int getCellOrdinal() {
		throw new IllegalStateException();
	}

	@Override
	public boolean getCellIsNull() {
		throw new IllegalStateException();
	}

	@Override
	public Object getPropertyValue(String property) {
		throw new IllegalStateException();
	}
}
