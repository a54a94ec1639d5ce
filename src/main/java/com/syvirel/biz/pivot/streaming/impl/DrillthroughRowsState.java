package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughRow;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.dto.IDrillthroughResultDTOState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * State of the rows a drillthrough stream (or node) has sent: each row under the ordinal it was
 * sent with, the headers of the columns and the epoch of the rows. A row that is updated keeps
 * its ordinal; equal rows are told apart by their ordinals.
 */
public class DrillthroughRowsState implements IDrillthroughResultDTOState {

	/** The epoch of the rows */
	protected long epoch = -1L;

	/** The headers of the columns */
	protected List<IDrillthroughHeader> headers;

	/** The rows, by ordinal */
	protected final Map<Integer, DrillthroughRowDTO> rows = new TreeMap<>();

	/** The ordinals of the rows, by content */
	protected final Map<List<Object>, Deque<Integer>> ordinalsByContent = new HashMap<>();

	/** The next free ordinal */
	protected int maxOrdinal = 0;

	/**
	 * Converts headers into their transfer form.
	 *
	 * @param headers the headers (may be null)
	 * @return their transfer form (null for null headers)
	 */
	public static List<DrillthroughHeaderDTO> convert(List<IDrillthroughHeader> headers) {
		if (headers == null) {
			return null;
		}
		final List<DrillthroughHeaderDTO> result = new ArrayList<>(headers.size());
		for (IDrillthroughHeader header : headers) {
			result.add(new DrillthroughHeaderDTO(header.getName(), header.getCaption(), header.isVisible(), header.getType()));
		}
		return result;
	}

	/**
	 * Resets the state with an epoch and the headers of the columns.
	 *
	 * @param epoch the epoch
	 * @param headers the headers
	 */
	public synchronized void setState(long epoch, List<IDrillthroughHeader> headers) {
		// Rows, the content index and maxOrdinal are reset before the new epoch and headers are
		// set.
		clear();
		this.epoch = epoch;
		this.headers = headers;
	}

	@Override
	public synchronized long getEpoch() {
		return epoch;
	}

	/**
	 * Unlike setState, this keeps the rows.
	 */
	public synchronized void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	public synchronized List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	/**
	 * @return the rows, in the order of their ordinals
	 */
	public synchronized Collection<DrillthroughRowDTO> getRows() {
		// This returns a snapshot in ordinal order, so later changes to the state do not show in
		// it.
		return Collections.unmodifiableCollection(new ArrayList<>(rows.values()));
	}

	@Override
	public synchronized int getAndIncrementMaxOrdinal() {
		// Returns the current value and then advances it: the first call gives 0, the next gives
		// 1.
		return maxOrdinal++;
	}

	/**
	 * Null cells are sent as empty strings.
	 */
	@Override
	public IDrillthroughRow normalize(IDrillthroughRow row) {
		if (row == null) {
			return null;
		}
		final Object[] content = row.getContent();
		if (content == null) {
			return row;
		}
		Object[] normalized = content;
		// The array is copied only at the first null, so the caller's array is never changed. For
		// example, [a, null, b] becomes a new row [a, "", b] with the same ordinal, and a row with
		// no nulls is returned as is.
		for (int i = 0; i < content.length; i++) {
			if (content[i] == null) {
				if (normalized == content) {
					normalized = content.clone();
				}
				normalized[i] = "";
			}
		}
		return normalized == content ? row : new DrillthroughRow(normalized, row.getOrdinal());
	}

	@Override
	public synchronized DrillthroughRowDTO addRow(IDrillthroughRow row, int ordinal) {
		final IDrillthroughRow normalized = normalize(row);
		final Object[] content = normalized == null ? null : normalized.getContent();
		final DrillthroughRowDTO dto = new DrillthroughRowDTO(ordinal, content);
		// When a row replaces another at the same ordinal, that ordinal is first removed from the
		// old content's entry, so the index never points at a replaced row.
		final DrillthroughRowDTO previous = rows.put(ordinal, dto);
		if (previous != null) {
			forgetOrdinal(previous.getContent(), ordinal);
		}
		// The key uses normalized content, so null and "" cells match. Null content and an empty
		// array share one key.
		ordinalsByContent.computeIfAbsent(key(content), k -> new ArrayDeque<>()).addLast(ordinal);
		// maxOrdinal only grows. Adding ordinal 7 when it is 3 makes it 8.
		if (ordinal >= maxOrdinal) {
			maxOrdinal = ordinal + 1;
		}
		return dto;
	}

	/**
	 * Removes a row.
	 *
	 * @param row the content of the row
	 * @return the ordinal the row had, or -1 if the state did not hold it
	 */
	public synchronized int removeRow(IDrillthroughRow row) {
		final IDrillthroughRow normalized = normalize(row);
		final List<Object> key = key(normalized == null ? null : normalized.getContent());
		final Deque<Integer> ordinals = ordinalsByContent.get(key);
		if (ordinals == null || ordinals.isEmpty()) {
			return -1;
		}
		// Among equal rows, the one added first is removed.
		final int ordinal = ordinals.removeFirst();
		if (ordinals.isEmpty()) {
			ordinalsByContent.remove(key);
		}
		// maxOrdinal is not lowered here, so a freed ordinal is not handed out again by
		// getAndIncrementMaxOrdinal.
		rows.remove(ordinal);
		return ordinal;
	}

	@Override
	public synchronized void clear() {
		rows.clear();
		ordinalsByContent.clear();
		// The epoch and the headers are kept.
		maxOrdinal = 0;
	}

	protected void forgetOrdinal(Object[] content, int ordinal) {
		final List<Object> key = key(content);
		final Deque<Integer> ordinals = ordinalsByContent.get(key);
		if (ordinals != null) {
			// The int is boxed, so Deque.remove(Object) removes the first occurrence of that
			// ordinal by value, not the element at that position.
			ordinals.remove(ordinal);
			if (ordinals.isEmpty()) {
				ordinalsByContent.remove(key);
			}
		}
	}

	protected static List<Object> key(Object[] content) {
		// Arrays.asList wraps the array without copying, so content must not change while it is
		// indexed, or its hash would no longer match.
		return content == null ? Collections.emptyList() : Arrays.asList(content);
	}

	@Override
	public synchronized String toString() {
		return "DrillthroughRowsState [epoch=" + epoch + ", rows=" + rows.size() + ", maxOrdinal=" + maxOrdinal + "]";
	}
}
