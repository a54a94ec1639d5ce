package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IArray;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.ChunkDictionary;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.IntegerArrayList;
import com.selsaren.store.impl.ChunkArray;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.record.IDictionarizedRecordProperty;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordProperty;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDatastorePostProcessor;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class representing a block of records contributed to a cube.
 */
public class GlobalContributionHolder implements IGlobalContributionHolder {

	/** Mapping of the cube the records are attached to */
	protected final IHierarchicalMapping mapping;
	/** Contributed records */
	protected final IRecordBlock<?> contributions;

	/** Unique identifier of the partition the records are attached to */
	protected final int partitionId;
	/** Creation timestamp */
	protected final ITimestamp timestamp;

	/**
	 * Array containing the aggregated measures, without duplicates
	 */
	protected final IAggregatedMeasure<?, ?>[] aggregatedMeasures;

	/**
	 * Array containing the accessors of the measure fields
	 */
	protected final IProperty[] measureAccessors;

	/** drop condition for delete optimized contributions */
	protected final List<int[]> dropCondittionsFields;

	/**
	 * Constructor
	 * 
	 * @param mapping
	 *            Mapping of the recipient cube
	 * @param contributions
	 *            Block of contributed records
	 * @param dropCondittionsFields
	 *            Optional drop conditions
	 * @param partitionId
	 *            Id of the partition the contribution is attached to
	 * @param timestamp
	 *            Creation {@link ITimestamp}
	 */
	public GlobalContributionHolder(
			final IHierarchicalMapping mapping,
			final IRecordBlock<?> contributions,
			final List<int[]> dropCondittionsFields, 
			final int partitionId,
			final ITimestamp timestamp) {
		this.mapping = mapping;
		this.contributions = contributions;
		this.partitionId = partitionId;
		this.timestamp = timestamp;
		this.dropCondittionsFields = dropCondittionsFields;

		// Seeding the set with these names skips measures on those fields. Because add then
		// returns false on a repeat, only the first measure per field name is kept. "update" is
		// also the name given to the timestamp column in extractMeasureStore.
		final Set<String> filteredMeasures = new HashSet<String>();
		filteredMeasures.add("contributors");
		filteredMeasures.add("update");

		final List<IAggregatedMeasure<?, ?>> measureList = new ArrayList<IAggregatedMeasure<?, ?>>();
		final List<IProperty> accessorList = new ArrayList<IProperty>();

		// Keep each measure field once, skipping the contributors and update fields.
		for (final IAggregatedMeasure<?, ?> member : mapping.getAggregatedMeasureMembers()) {
			if (filteredMeasures.add(member.getFieldName())) {
				accessorList.add(member.getProperty());
				measureList.add(member);
			}
		}

		// The two arrays stay aligned: index i of each describes the same measure, in mapping
		// order.
		measureAccessors = new IProperty[accessorList.size()];
		aggregatedMeasures = new IAggregatedMeasure[measureList.size()];

		accessorList.toArray(measureAccessors);
		measureList.toArray(aggregatedMeasures);
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	@Override
	public IRecordBlock<?> getContributions() {
		return contributions;
	}

	@Override
	public ITimestamp getTimestamp() {
		return timestamp;
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	@Override
	public int size() {
		// Throws on a null block. The pipeline only builds holders for non-empty blocks.
		return contributions.size();
	}

	@Override
	public IContributionHolder convertContributions() throws QuartetException {
		// Each call converts again and returns a new holder.
		IPointList points = convertToPoints(contributions);
		IColumnarTable measureStore = createMeasureStore(contributions, timestamp);
		return new ContributionHolder(partitionId, points, measureStore, mapping);
	}

	/**
	 * If the input has direct access to an underlying columnar table,
	 * creates an {@link IPointList} that wraps the columns of the input.
	 * Otherwise the underlying columns are copied into an {@link IntegerArrayList}
	 *
	 * @param records The records to convert (can be a lazy wrapper of a columnar table)
	 * @return {@link ColumnWrappingPointList} or {@link IntegerArrayList}
	 */
	protected <T extends IRecordBlock<?> & IColumnarTable> IPointList convertToPoints(IRecordBlock<?> records) throws QuartetException {
		// Columnar inputs are wrapped without copying, so the point list shares their columns. The
		// records must not change while the holder is in use.
		if (records instanceof IColumnarTable) {
			@SuppressWarnings("unchecked")
			T recordTable = (T) records;
			return wrapAsPointList(recordTable);
		} else {
			return copyToPointList(records);
		}
	}

	/**
	 * Create a wrapping {@link IPointList} backed by the
	 * columns of the input {@link IRecordBlock}
	 *
	 * @param records which provides access to the underlying columns
	 * @return ColumnWrappingPointList backed by the input records
	 */
	protected <T extends IRecordBlock<?> & IColumnarTable> IPointList wrapAsPointList(T records) {
		IHierarchicalMapping mapping = this.mapping;
		int numCoordinates = mapping.getStandardCoordinateCount();
		IProperty[] accessors = mapping.getAccessors();

		IArray[] columns = new IArray[numCoordinates];

		for (int c = 0; c < numCoordinates; ++c) {
			IProperty accessor = accessors[c];

			// Wrapping needs every standard coordinate to be dictionarized so its column holds
			// integer keys. The copy path also accepts plain properties.
			if (!(accessor instanceof IDictionarizedRecordProperty)) {
				throw new IllegalStateException("Unexpected property type: " + accessor.getClass().getName() +
						" for field " + accessor.getName() +
						". Hint: make sure the field is dictionarized. You can use utility " +
						"methods in " + ActivePivotDatastorePostProcessor.class.getSimpleName());
			}

			int columnIdx = ((IDictionarizedRecordProperty) accessor).getFieldIndex();
			// Point coordinate c reads the record column behind accessor c.
			columns[c] = records.getColumn(columnIdx);
		}

		return new ColumnWrappingPointList(columns, records.size());
	}

	/**
	 * Read the records of the input block and convert it to coordinate points.
	 * 
	 * @param contributions
	 *            Block of contributions to convert
	 * @return Point list extracted from the contributions
	 */
	protected IPointList copyToPointList(final IRecordBlock<?> contributions)
			throws ContributionException {
		final int length = mapping.getStandardCoordinateCount();
		final int contributionCount = contributions.size();
		// One int array per record, one entry per standard coordinate. For example, 1000 records
		// with 5 coordinates take 5000 ints.
		final int[][] points = new int[contributionCount][length];

		try {
			int i = 0;
			final IProperty[] accessors = mapping.getAccessors();
			// Assumes iteration yields exactly size() records; more records would index past the
			// array.
			for (final Object contribution : contributions) {
				int[] point = points[i];

				for (int c = 0; c < length; c++) {
					final IProperty accessor = accessors[c];

					if (accessor instanceof IDictionarizedRecordProperty) {
						point[c] = ((IDictionarizedRecordProperty) accessors[c])
								.getDictionarizedValue(contribution);
					} else {
						final Object key = accessor.getValue(contribution);

						final IDictionary<Object> dictionary = (IDictionary<Object>) mapping
								.getDictionaries()[c];
						// A negative position means the key is not yet in the coordinate's
						// dictionary, so the mapping is asked for a position instead.
						final int position = dictionary.getPosition(key);
						if (position >= 0)
							points[i][c] = position;
						else
							points[i][c] = mapping.mapInDictionary(c, key);
					}
				}
				i++;
			}
		} catch (Exception e) {
			// Any failure during conversion, runtime ones included, surfaces as a
			// ContributionException.
			throw new ContributionException("Contribution point conversion failure", e);
		}

		return new IntegerArrayList(points);
	}

	/**
	 * Create the measure store for the input contributions
	 * <p>
	 * The {@link IAggregatedMeasure}s have been filtered in the constructor
	 * to contain no duplicate measures.
	 * 
	 * @param contributions
	 *            Contributions to extract measures from
	 * @return Measure store of the input contributions
	 */
	protected IColumnarTable createMeasureStore(final IRecordBlock<?> contributions, final ITimestamp timestamp)
			throws QuartetException {
		// A chunk-set block exposes its columns, so they are reused. Other blocks are read through
		// the measure accessors.
		if (contributions instanceof ChunkSetRecordBlock) {
			return extractMeasureStore((ChunkSetRecordBlock) contributions, timestamp);
		} else {
			final RecordBlockMeasureStore store = new RecordBlockMeasureStore(
					contributions,
					timestamp,
					measureAccessors,
					aggregatedMeasures);
			return store;
		}
	}

	/**
	 * Return a {@link IColumnarTable} containing the columns in this holder
	 * that are used in the cube.
	 * 
	 * @param contributions
	 *            Contributions to extract measures from
	 * @return Measure store of the input contributions
	 */
	protected IColumnarTable extractMeasureStore(final ChunkSetRecordBlock contributions, final ITimestamp timestamp)
			throws QuartetException {
		// Compute the measure chunks
		IChunk<?>[] measureColumns = new IChunk<?>[aggregatedMeasures.length + 1];
		String[] measureNames = new String[aggregatedMeasures.length + 1];
		int i = 0;
		for (; i < aggregatedMeasures.length; i++) {
			final String columnName = aggregatedMeasures[i].getFieldName();
			// Assumes every measure property is a record property; any other type fails the cast.
			final IRecordProperty accessor = (IRecordProperty) measureAccessors[i];
			final int columnIndex = accessor.getFieldIndex();
			final Object column;
			if (accessor instanceof IDictionarizedRecordProperty) {
				final IDictionarizedRecordProperty _accessor = (IDictionarizedRecordProperty) accessor;
				// A dictionarized column holds keys. Pairing it with its dictionary makes reads
				// return the values.
				column = new ChunkDictionary(_accessor.getDictionary(),
						(IChunkInteger) contributions.getColumn(columnIndex));
			} else {
				column = contributions.getColumn(columnIndex);
			}

			measureColumns[i] = (IChunk<?>) column;
			measureNames[i] = columnName;
		}

		// adds the timestamp.
		measureColumns[i] = new ChunkSingleTimestamp(timestamp);
		measureNames[i] = "update";
		return new ChunkArray(measureColumns, measureNames);
	}

	@Override
	public List<int[]> getDropConditionsFields() {
		// Returned as given. It is null for holders built from adds in the pipeline.
		return this.dropCondittionsFields;
	}
}
