package com.syvirel.biz.pivot.webservices.impl;

import static com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper.extractCellPropertiesValues;
import static com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper.extractThrowableMessages;

import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper.StreamingCellIterator;
import com.syvirel.biz.pivot.webservices.impl.CellSetDTOState.LooseTupleHashingStrategy;
import com.syvirel.biz.pivot.webservices.impl.CellSetDTOState.LooseTupleWrapper;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.ICellPlanResultIterator;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TCustomHashMap;
import gnu.trove.procedure.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Worker for cells for the purpose of computing diffs between 2 {@link CellSetDTOState}s.
 * It needs a cell iterator to keep track of cells with their changes and will provide new list of modified cells when invoked.
 * It should not be shared among several CellSetState because of its implementation {@link #cellsByTuple}.
 *
 */
public class CellsFollower {

	/**
	 * Storage of cells bounded to their tuples and their ordinals.
	 * There can be several ordinals per tuple because empty ordinals are grouped in the AtScope results.
	 * Note that the grouping of the ordinals is useless in streaming context.
	 */
	protected TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> cellsByTuple = createNewStorage();

	protected static TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> createNewStorage() {
		return new TCustomHashMap<>(LooseTupleHashingStrategy.INSTANCE);
	}

	/**
	 * Retrieve the stored cell for the given tuple.
	 */
	protected CellDTO getCell(LooseTupleWrapper tuple) {
		IPair<CellDTO, TIntList> cellAndOrdinals =
				cellsByTuple.get(tuple);

		if (cellAndOrdinals == null) {
			return null;
		} else {
			return cellAndOrdinals.getLeft();
		}
	}

	/**
	 * Retrieve the stored cell for the given tuple.
	 */
	protected CellDTO getCell(ITuple tuple) {
		// The raw tuple is passed as the key of a map whose keys are LooseTupleWrapper instances.
		// The lookup relies on LooseTupleHashingStrategy matching the tuple against the stored
		// wrappers without allocating a new wrapper.
		IPair<CellDTO, TIntList> cellAndOrdinals =
				cellsByTuple.get(tuple);

		if (cellAndOrdinals == null) {
			return null;
		} else {
			return cellAndOrdinals.getLeft();
		}
	}

	protected static void insertCell(TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> storage,
	                                 LooseTupleWrapper tuple,
	                                 CellDTO cell) {
		// For a tuple that is already stored, the first cell is kept and only the new ordinal is
		// appended. For example, inserting ordinals 4 and then 9 for one tuple gives the first
		// cell with the list [4, 9].
		IPair<CellDTO, TIntList> cellAndOrdinals =
				storage.get(tuple);

		if (cellAndOrdinals == null) {
			// A new entry always starts with the cell's own ordinal. expandCellOnOrdinalsAndAppend
			// depends on this when it skips the first element.
			TIntList ordinals = new TIntLinkedList();
			ordinals.add(cell.getOrdinal());
			storage.put(tuple, new Pair<>(cell, ordinals));
		} else {
			cellAndOrdinals.getRight().add(cell.getOrdinal());
		}
	}

	protected static void insertCellAndOrdinals(TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> storage,
	                                            LooseTupleWrapper tuple,
	                                            CellDTO cell,
	                                            TIntList ordinals) {
		// This replaces any existing entry for the tuple, together with its ordinal list, instead
		// of appending to it.
		storage.put(
				tuple,
				new Pair<>(cell, ordinals));
	}


	/**
	 * Same as {@link #getCell(ITuple)} but returns the plain value.
	 */
	protected Object getValue(ITuple tuple) {
		CellDTO cell = getCell(tuple);

		if (cell == null) {
			return null;
		} else {
			return cell.getValue();
		}
	}

	protected void removeCell(LooseTupleWrapper tuple) {
		cellsByTuple.remove(tuple);
	}

	/**
	 * For each ordinal found associated to a cell (mainly for 'atScope' result),
	 * create a new dto and add it to the given collection.
	 */
	protected static void expandCellOnOrdinalsAndAppend(Collection<CellDTO> toAppendTo,
	                                                    CellDTO cell,
	                                                    TIntList ordinals) {
		// The given cell stands for the first ordinal. With ordinals [4, 9, 12], the output is the
		// cell at 4 plus copies at 9 and 12 that share its value, formatted value, previous value
		// and properties. An empty list still adds the cell itself.
		toAppendTo.add(cell);
		TIntIterator additionalOrdinals = ordinals.iterator();
		if(additionalOrdinals.hasNext()) {
			int firstOrdinal = additionalOrdinals.next();
			assert firstOrdinal == cell.getOrdinal();
			while (additionalOrdinals.hasNext()) {
				int ordinal = additionalOrdinals.next();
				CellDTO additionalCell = new CellDTO(
						ordinal, cell.getValue(), cell.getFormattedValue(), cell.getPreviousValue(), cell.getProperties());
				toAppendTo.add(additionalCell);
			}
		}
	}

	protected Object getValueOrThrowableMessage(StreamingCellIterator cellIterator) {
		final Object value = cellIterator.getValue();
		// A failed evaluation is reported as its extracted message rather than as the Throwable
		// itself.
		if (value instanceof Throwable) {
			return extractThrowableMessages((Throwable) value);
		}
		return value;
	}

	/**
	 * Register a storage to use.
	 * The new storage is self-standing, it should contain every datas.
	 * As an example, it can be only containing the cells of a specific tuple, ascendants and descendants for a moved member.
	 */
	protected void useStorage(TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> storage) {
		// The map is adopted by reference. Later inserts or removals on this follower change the
		// given map.
		this.cellsByTuple = storage;
	}

	/**
	 * Iterate over the given result and generate new cells while comparing them to old ones (stored in this object).
	 * This methods purpose is to integrate a MdxCellSet result on a difference-follower.
	 * This a special variation for CellSetEvent behaviour.
	 *
	 * The tuples in this result must not be discarded, and the cells must not be edited on the iteration. Precisely, the tuples
	 * are kept and added to this follower. Result's cells must not be updated before the end of the iteration because this
	 * implementation rely on the immutability of cells between origin and destination.
	 * @return the list of CellDTOs for this result
	 */
	public List<CellDTO> integrateNewResultForCellSetEvent(MdxCellSet result,
	                                                       List<String> cellProperties,
	                                                       boolean withFormattedValue) {
		TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> newCellsByTuple
				= createNewStorage();

		List<CellDTO> cells = new ArrayList<>();

		StreamingCellIterator cellIterator =
				new StreamingCellIterator(result);
		while (cellIterator.hasNextCell()) {
			cellIterator.nextCell();

			CellDTO newDTO;

			// The unsafe tuple is only read or wrapped during this step. getCell reads the old
			// storage, because the new map is not installed until the loop ends.
			final ITuple tuple = cellIterator.getCurrentUnsafeTuple();
			if(cellIterator.getCellIsNull()) {
				// no new value, look for the old one
				final CellDTO oldDTO = getCell(tuple);

				// A cell that became null is reported but not inserted into newCellsByTuple, so it
				// is gone from this follower after the swap.
				if(oldDTO == null) {
					// no old value either, true null acknowledged, we're done
					// no previous value
					continue;
				}

				// the cell became null, notify it with its previous value
				newDTO = new CellDTO(
						cellIterator.getCellOrdinal(), null, null, oldDTO.getValue());
			} else {
				List<Object> cProperties = extractCellPropertiesValues(cellIterator, cellProperties);
				final Object newValue = getValueOrThrowableMessage(cellIterator);
				final Object previousValue = getValue(tuple);

				newDTO = new CellDTO(
						cellIterator.getCellOrdinal(),
						newValue,
						withFormattedValue ? cellIterator.getFormattedValue() : null,
						previousValue,
						cProperties);
				// With duplicate tuples the first DTO stays stored and later ordinals are grouped
				// under it.
				insertCell(newCellsByTuple, new LooseTupleWrapper(tuple),
						newDTO);
			}
			cells.add(newDTO);
		}

		useStorage(newCellsByTuple);

		return cells;
	}


	/**
	 * Iterate over the given result and generate updated cells while comparing them to old ones (stored in this object).
	 * This methods purpose is to integrate {@link MdxCellSet} result/evolution on a difference-follower.
	 * This a special variation for CellsEvents behaviour : with this implementation a "no-new-value" at a one position
	 * reference that there's no difference for this position between the old and the new result.
	 *
	 * The tuples in this result must not be discarded, and the cells must not be edited on the iteration. Precisely, the tuples
	 * are kept and added to this follower. Result's cells must not be updated before the end of the iteration because this
	 * implementation rely on the immutability of cells between origin and destination.
	 * @return the list of CellDTOs for this result
	 */
	public List<CellDTO> integrateNewResultForCellsEvent(MdxCellSet result,
	                                                     List<String> cellProperties,
	                                                     boolean withFormattedValue) {
		TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> newCellsByTuple
				= createNewStorage();

		// init output, approx size that will not grow
		List<CellDTO> cells = new ArrayList<>(result.getCellCount());

		StreamingCellIterator cellIterator =
				new StreamingCellIterator(result);
		while (cellIterator.hasNextCell()) {
			cellIterator.nextCell();

			CellDTO newDTO;

			// The old DTO is looked up before the null check because both branches need it.
			final CellDTO oldDTO = getCell(cellIterator.getCurrentUnsafeTuple());
			if(cellIterator.getCellIsNull()) {
				if (oldDTO != null) {
					// the cell became null, notify it with its previous value
					newDTO = new CellDTO(
							cellIterator.getCellOrdinal(), null, null, oldDTO.getValue());
				} else {
					// the cell has no previous value
					continue;
				}
			} else {
				final Object newValue = getValueOrThrowableMessage(cellIterator);

				// prepare tuple, will be used later to put the cellDto
				final LooseTupleWrapper wrapper =
						new LooseTupleWrapper(
						cellIterator.getCurrentUnsafeTuple());

				final Object oldValue = oldDTO != null ? oldDTO.getValue() : null;
				// Current result value and formatted value will be the same.
				boolean same = Objects.equals(newValue, oldValue);

				final String newFormValueStr;
				if(withFormattedValue) {
					final Object newFormValue = cellIterator.getFormattedValue();
					newFormValueStr = newFormValue == null ? null : String.valueOf(newFormValue);
					// The formatted value is compared only when the raw values are equal, so a
					// change in value alone already triggers a notification.
					if(same) {
						// if value hasn't changed we recheck if the format has changed
						final String oldFormattedValue = oldDTO != null ? oldDTO.getFormattedValue() : null;
						same &= Objects.equals(newFormValueStr, oldFormattedValue);
					}
				} else {
					newFormValueStr = null;
				}

				// An unchanged cell is carried into the new storage without being reported. Cell
				// properties are extracted only for changed cells.
				if (same) {
					// the value has not changed, we just re-insert the old DTO under this new wrapper
					insertCell(newCellsByTuple, wrapper,
							oldDTO);

					// There is no new change about this cell, no need for any notification
					continue;
				} else {
					List<Object> cProperties = extractCellPropertiesValues(cellIterator, cellProperties);
					// new value, create the corresponding DTO
					newDTO = new CellDTO(
							cellIterator.getCellOrdinal(),
							newValue,
							newFormValueStr,
							oldValue,
							cProperties);
					insertCell(newCellsByTuple, wrapper,
							newDTO);
				}
			}
			cells.add(newDTO);
		}

		// The new storage is installed only after the whole result has been read. Cells absent
		// from the result, or null in it, are dropped.
		useStorage(newCellsByTuple);

		return cells;
	}
	/**
	 * Difference a new state of {@link CellSetDTOState}, iterating through both cells,
	 * and adding all modified cells (modified because of data update or because of position differences)
	 * to a returned listofcell.
	 * @param differentCellProps set to true if every cell have changed
	 */
	public List<CellDTO> integrateNewResultForNewState(final CellSetDTOState source,
	                                                   final boolean differentCellProps) {
		final List<CellDTO> outputCells = new ArrayList<>();
		final TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> newCellsByTuple = createNewStorage();

		// The source follower's storage drives the loop, so a tuple held only in this follower
		// gets no output and is absent from the new storage once it is swapped in.
		source.getCellsFollower().cellsByTuple.forEachEntry(new TObjectObjectProcedure<LooseTupleWrapper, IPair<CellDTO, TIntList>>() {
			@Override
			public boolean execute(LooseTupleWrapper tuple, IPair<CellDTO, TIntList> cellAndOrdinals) {
				CellDTO oldCell = getCell(tuple);
				final CellDTO updateCell = cellAndOrdinals.getLeft();

				// Current result value and formatted value will be the same.
				boolean same = false;
				// If there is no global changes in cellProperties, we can assume there is no global changes on this cell
				if(!differentCellProps && oldCell != null) {
					final Object oldValue = oldCell.getValue();
					final Object newValue = updateCell.getValue();
					same = Objects.equals(newValue, oldValue);
				}

				// A cell whose value equals the old one is neither emitted nor inserted into the
				// new storage, so it is not kept after the swap. When differentCellProps is true,
				// every cell goes through this branch.
				if (!same) {
					// We have to create a brand new cellDTO with the new position, baked with the update's property
					// cause it could be not entirely calculated at the last update
					final CellDTO newCell = oldCell == null ?
							updateCell
							: new CellDTO(
									updateCell.getOrdinal(), updateCell.getValue(), updateCell.getFormattedValue(), oldCell.getValue(), updateCell.getProperties() // use native remote position
							);
					insertCell(newCellsByTuple, tuple, newCell);
					// The ordinal list comes from the source entry, not from newCellsByTuple, so
					// each grouped ordinal of the source is emitted once.
					expandCellOnOrdinalsAndAppend(outputCells, newCell, cellAndOrdinals.getRight());
				}
				return true;
			}
		});
		useStorage(newCellsByTuple);
		return outputCells;
	}


	/**
	 * Difference a new state of {@link CellSetDTOState}, iterating through both cells,
	 * and adding all modified cells (modified because of data update or because of position differences)
	 * to a returned list of cell.
	 * @param differentCellProps set to true if every cell have changed
	 */
	public List<CellDTO> integrateNewResultForNewState(final CellSetState source,
	                                                   final boolean differentCellProps) {
		final List<CellDTO> outputCells = new ArrayList<>();
		final TCustomHashMap<LooseTupleWrapper, IPair<CellDTO, TIntList>> newCellsByTuple = createNewStorage();

		// The source follower's storage drives the loop, so a tuple held only in this follower
		// gets no output and is absent from the new storage once it is swapped in.
		source.getCellsFollower().cellsByTuple.forEachEntry(new TObjectObjectProcedure<LooseTupleWrapper, IPair<CellDTO, TIntList>>() {
			@Override
			public boolean execute(LooseTupleWrapper tuple, IPair<CellDTO, TIntList> cellAndOrdinals) {
				CellDTO oldCell = getCell(tuple);
				final CellDTO updateCell = cellAndOrdinals.getLeft();

				// Current result value and formatted value will be the same.
				boolean same = false;
				// If there is no global changes in cellProperties, we can assume there is no global changes on this cell
				if(!differentCellProps && oldCell != null) {
					final Object oldValue = oldCell.getValue();
					final Object newValue = updateCell.getValue();
					same = Objects.equals(newValue, oldValue);
				}

				// A cell whose value equals the old one is neither emitted nor inserted into the
				// new storage, so it is not kept after the swap. When differentCellProps is true,
				// every cell goes through this branch.
				if (!same) {
					// We have to create a brand new cellDTO with the new position, baked with the update's property
					// cause it could be not entirely calculated at the last update
					final CellDTO newCell = oldCell == null ?
							updateCell
							: new CellDTO(
							updateCell.getOrdinal(), updateCell.getValue(), updateCell.getFormattedValue(), oldCell.getValue(), updateCell.getProperties() // use native remote position
					);
					insertCell(newCellsByTuple, tuple, newCell);
					expandCellOnOrdinalsAndAppend(outputCells, newCell, cellAndOrdinals.getRight());
				}
				return true;
			}
		});
		useStorage(newCellsByTuple);
		return outputCells;
	}

	/**
	 * We can make a safe assertion about the tuples involved in this query: they are discarded afterward and the cells are not updated yet.
	 */
	public List<CellDTO> integrateNewResultNoNewCell(ICellPlanResultIterator it,
	                                                 List<String> cellProperties,
	                                                 boolean withFormattedValue) {
		final List<CellDTO> cells = new ArrayList<>();

		// The iteration is always stopped in the finally block, even if comparing or inserting
		// throws.
		it.startIteration();
		try {
			while (it.hasNext()) {
				it.next();

				final Object newValue = it.getValue();

				// prepare tuple, will be used later to put the cellDto
				final ITuple tuple = it.getCurrentUnsafeTuple();
				final LooseTupleWrapper wrapper =
						new LooseTupleWrapper(tuple);

				// This method updates cellsByTuple in place instead of building a new map. Only
				// tuples already followed are considered, so new positions are never added here.
				IPair<CellDTO, TIntList> cellAndOrdinals = cellsByTuple.get(tuple);

				if (cellAndOrdinals == null) {
					// Cell has been removed in the meantime, the notification has been already send
					continue;
				}

				final CellDTO oldDTO = cellAndOrdinals.getLeft();

				final CellDTO newDTO;
				// A null value removes the whole entry, including every grouped ordinal. The
				// notification carries only the stored cell's ordinal.
				if (null == newValue) {
					// new value is null, the cell is removed and notified with its previous value
					// We may have a problem if the cell is not the only one for this tuple : we should send a notification
					// with the right ordinal still.

					newDTO = new CellDTO(
							oldDTO.getOrdinal(), null, null, oldDTO.getValue());
					// The entry is removed using the new wrapper, which is expected to match the
					// stored key through the loose hashing strategy.
					removeCell(wrapper);
				} else {
					final Object updatedValue =
							newValue instanceof Throwable ?
									extractThrowableMessages((Throwable) newValue)
									: newValue;

					final Object oldValue = oldDTO.getValue();
					// Current result value and formatted value will be the same.
					boolean same = Objects.equals(updatedValue, oldValue);

					final String newFormValueStr;
					if(withFormattedValue) {
						final Object newFormValue = it.getPropertyValue(MdxCellProperty.FORMATTED_VALUE.name());
						newFormValueStr = newFormValue == null ? null : String.valueOf(newFormValue);
						if(same) {
							// if value hasn't changed we recheck if the format has changed
							final String oldFormattedValue = oldDTO != null ? oldDTO.getFormattedValue() : null;
							same &= Objects.equals(newFormValueStr, oldFormattedValue);
						}
					} else {
						newFormValueStr = null;
					}

					// The grouped ordinals are moved unchanged to the new entry, so later
					// expansion still covers every position.
					final TIntList ordinals = cellAndOrdinals.getRight();

					if(same) {
						// the value has not changed, we just re-insert the old DTO under this new wrapper (the old was discarded)
						insertCellAndOrdinals(cellsByTuple, wrapper,
								oldDTO, ordinals);
						// There is no new change about this cell, no need for any notification
						continue;
					}

					List<Object> cProperties = extractCellPropertiesValues(it, cellProperties);
					// Create the updated cell
					newDTO = new CellDTO(
							oldDTO.getOrdinal(),
							updatedValue,
							newFormValueStr,
							oldValue,
							cProperties);
					insertCellAndOrdinals(cellsByTuple, wrapper,
							newDTO, ordinals);
				}

				cells.add(newDTO);
			}
		} finally {
			it.stopIteration();
		}

		return cells;
	}

	/**
	 * Simply release the {@link #cellsByTuple}.
	 */
	public void clear() {
		// This empties the map in place. A map that was shared through useStorage or resetTo is
		// emptied for its other holders too.
		cellsByTuple.clear();
	}

	/**
	 * Clear the {@link #cellsByTuple} and refill it with cells from the given follower.
	 */
	public void resetTo(CellsFollower other) {
		this.cellsByTuple.clear();
		// putAll copies the entries, but the pair objects and their ordinal lists are shared with
		// the other follower. A later in-place change to an ordinal list is seen by both
		// followers.
		this.cellsByTuple.putAll(other.cellsByTuple);
	}

	/**
	 * Returns every stored cell for this result, expanding them on their ordinals.
	 */
	public Collection<CellDTO> values() {
		final Collection<CellDTO> result = new ArrayList<>();
		// The order of the output follows the hash map's iteration, not the cell ordinals.
		for (IPair<CellDTO, TIntList> cellAndOrdinals : cellsByTuple.values()) {
			expandCellOnOrdinalsAndAppend(result, cellAndOrdinals.getLeft(), cellAndOrdinals.getRight());
		}
		return result;
	}
}
