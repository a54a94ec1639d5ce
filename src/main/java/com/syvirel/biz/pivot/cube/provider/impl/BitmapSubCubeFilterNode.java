package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.impl.FastLogical;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.procedure.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the SubCube filtering as bitmap operations.
 *
 *
 * @see IBitmapSubCubeFilterNode
 */
public class BitmapSubCubeFilterNode implements IBitmapSubCubeFilterNode {

    /**
     * Interruption mask, 0x7F, results in performing an
     * interruption check every 128 patterns.
     */
    protected static final int INTERRUPTION_MASK = 0x7F;

    /**
     * Map of already computed filters by {@link IBitmapIndex}.
     */
    protected final Map<IBitmapIndex, IBitmap> subCubeFilterCache;

	/** Root node. */
	protected final SubCubeFilterNode rootNode;

	/** Filter patterns (null encodes "accept all") */
	protected final int[][] patterns;

	/**
	 * Constructor.
	 *
	 * @param rootNode Root node
	 */
	public BitmapSubCubeFilterNode(SubCubeFilterNode rootNode) {
		// Patterns are computed once here, so the root node's tree must be complete before this
		// node is created.
		this.rootNode = rootNode;
		this.subCubeFilterCache = new ConcurrentHashMap<>();
		this.patterns = getPatterns();
	}

	@Override
	public IBitmap getCachedFilter(IBitmapIndex bitmapIndex) {
		return subCubeFilterCache.get(bitmapIndex);
	}

	@Override
	public IBitmap subCubeFilter(IBitmapIndex bitmapIndex) {

	    // Check cache
	    IBitmap subCubeFilter = subCubeFilterCache.get(bitmapIndex);

	    // Concurrent misses may each compute the filter, and each one puts its own result.
	    if(subCubeFilter!=null) {
            return subCubeFilter;
        }

	    // Retrieve bitmap patterns
	    IInterruptor interruptor = null;
	    final int[][] patterns = this.patterns;
	    final int numPatterns = patterns.length;

	    // Fetch individual bitmaps
	    final List<QFSBitmap> filters = new ArrayList<>(numPatterns);

	    for(int i=0;i<numPatterns;i++) {

	        // Check interruption
	        if((i & INTERRUPTION_MASK)==INTERRUPTION_MASK) {
	            // The interruptor is fetched lazily, at the first check (i = 127, then 255, ...),
	            // so lists of fewer than 128 patterns never fetch it.
	            if(interruptor==null) {
	                interruptor = CancellationUtils.getCurrentInterruptor();
	            }
	            interruptor.checkInterruption();
	        }

	        // A null pattern contributes no bitmap.
	        if(patterns[i]==null) {
                continue;
            }

	        final QFSBitmap bitmap = (QFSBitmap) bitmapIndex.matchBitmap(patterns[i], false);

	        if(bitmap==null || bitmap.isEmpty()) {
                continue;
            }

	        // Add bitmap
	        filters.add(bitmap);
	    }

	    // Aggregate bitmaps
	    if(!filters.isEmpty()) {
            // A row passes if any pattern matches it.
            subCubeFilter = FastLogical.or(filters);
        } else if(numPatterns > 0) {
            // Transform to bitmap of size 3 to indicate no bit is accepted whereas a patterns is expected to be applied
            subCubeFilter = new QFSBitmap(3);
        }

	    // Update cache
	    if(subCubeFilter!=null) {
            subCubeFilterCache.put(bitmapIndex, subCubeFilter);
        }

	    return subCubeFilter;
	}

	@Override
	public boolean evaluate(int[] point) {
	    return rootNode.evaluate(point);
	}

	protected int[][] getPatterns() {
		// Fewer than one filtered child gives a single null pattern, the "accept all" encoding.
		if (rootNode.nbFiltered() < 1) {
			return new int[1][]; // accept all
		}

		// There is one slot per standard coordinate, and -1 means any value. Each leaf path then
		// fixes the coordinates of its own levels.
		final int[] rootPattern = new int[rootNode.mapping.getStandardCoordinateCount()];
		Arrays.fill(rootPattern, -1); // by default, accept anything

		final List<int[]> accumulatedPatterns = new ArrayList<int[]>();
		rootNode.allowedValuesChildren.forEachEntry(new TObjectObjectProcedure<Object, SubCubeFilterNode>() {
			@Override
			public boolean execute(Object discriminator, SubCubeFilterNode childNode) {
				findLeafPatterns(childNode, rootPattern, discriminator, accumulatedPatterns);
				return true;
			}
		});
		if (accumulatedPatterns.isEmpty()) { // accept all
			return new int[1][];
		} else {
			return accumulatedPatterns.toArray(new int[accumulatedPatterns.size()][]);
		}
	}

	private void findLeafPatterns(
			final SubCubeFilterNode node,
			final int[] parentPattern,
			Object discriminator,
			final List<int[]> accumulatedPatterns) {
		final int[] currentPattern = computePattern(node, parentPattern, discriminator);
		if (node.nbFiltered() == -1) { // if no more children
			if (currentPattern != null) { // Invalid members should be ignored.
				accumulatedPatterns.add(currentPattern);
			}
		} else if (currentPattern != null) { // Invalid members should be ignored.
			node.allowedValuesChildren.forEachEntry(new TObjectObjectProcedure<Object, SubCubeFilterNode>() {
				@Override
				public boolean execute(Object discriminator, SubCubeFilterNode childNode) {
					findLeafPatterns(childNode, currentPattern, discriminator, accumulatedPatterns);
					return true;
				}
			});
		}
	}

	protected int[] computePattern(SubCubeFilterNode node, int[] parentPattern, Object discriminator) {
		// The pattern is copied so sibling branches never write into their parent's pattern.
		int[] pattern = Arrays.copyOf(parentPattern, parentPattern.length);

		final IHierarchicalMapping mapping = node.mapping;
		final List<?> levels = mapping.getLevels(node.hierIdx + 1); // +1 skips the first hierarchy, which has no root node
		final ILevelInfo lvlInfo = (ILevelInfo) levels.get(node.lvlIdx);

		// Levels that cannot be in the provider keep their -1 wildcard.
		if (!lvlInfo.getClassificationType().canBeInProvider()) return pattern;

		final int dictionaryIdx = mapping.getCoordinate(node.hierIdx+1,node.lvlIdx); // +1 skips the first hierarchy, which has no root node

		final int indexedValue = mapping.getDictionaries()[dictionaryIdx].getPosition(discriminator);
		// A path member that is not in the dictionary is invalid and gives no pattern.
		if (indexedValue < 0) {
			return null;
		}

		// For example, with 3 coordinates, a discriminator at dictionary position 4 on coordinate
		// 1 turns [-1, -1, -1] into [-1, 4, -1].
		pattern[dictionaryIdx] = indexedValue;
		return pattern;
	}
}
