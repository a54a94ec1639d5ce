/*
 * Holds the DTO form of a cell set: axes, slicer axis, default members, cell property names and an
 * epoch, plus a CellsFollower whose values are the cells. updateFromAnotherState copies the axes,
 * slicer and cells from another instance of exactly this class, and leaves the default members,
 * cell properties and epoch as they are. The nested hashing strategy and LooseTupleWrapper let a
 * live tuple and a wrapped copy of it hash and compare equal. Both hash each hierarchy's member
 * discriminators from the member up to the root, in the same order, and equalsMatrixTuple walks
 * the tuple's parent chain against a matrix row read from its end.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.dto.AxisDTO;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.streaming.ICellSetDTOState;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.strategy.HashingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@Deprecated
public class CellSetDTOState implements ICellSetDTOState {

	protected IEpoch epoch;
	protected final CellsFollower cellsFollower;
	/**
	 * Starts as an empty mutable list. updateFromAnotherState clears and refills whatever list is
	 * held here, so a list passed to setAxesDTO is later changed in place.
	 */
	protected List<AxisDTO> axesDTO = new ArrayList<>();
	protected AxisDTO slicerAxisDTO;
	protected List<MemberDTO> defaultMembers;
	protected List<String> cellProperties;

	public CellSetDTOState(IEpoch epoch) {
		this.epoch = epoch;
		cellsFollower = new CellsFollower();
	}

	public List<AxisDTO> getAxesDTO() {
		return axesDTO;
	}

	public void setAxesDTO(List<AxisDTO> axesDTO) {
		this.axesDTO = axesDTO;

	}

	public AxisDTO getSlicerAxisDTO() {
		return slicerAxisDTO;
	}

	public void setSlicerAxisDTO(AxisDTO slicerAxisDTO) {
		this.slicerAxisDTO = slicerAxisDTO;

	}

	public List<MemberDTO> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(List<MemberDTO> defaultMembers) {
		this.defaultMembers = defaultMembers;

	}

	public Collection<CellDTO> getCells() {
		return cellsFollower.values();
	}

	public CellsFollower getCellsFollower() {
		return cellsFollower;
	}

	@Override
	public List<String> getCellProperties() {
		return cellProperties;
	}

	public void setCellProperties(List<String> cellProperties) {
		this.cellProperties = cellProperties;
	}

	public IEpoch getEpoch() {
		return epoch;
	}

	public void setEpoch(IEpoch epoch) {
		this.epoch = epoch;
	}

	public void updateFromAnotherState(final ICellSetDTOState newCellsState) {
		if (newCellsState == null) {
			throw new IllegalArgumentException("newCellsState should not be null");
		}
		// Requires the exact same runtime class, so a subclass instance on either side is rejected
		// even though the cast would succeed.
		if (this.getClass() != newCellsState.getClass()) {
			throw new IllegalArgumentException();
		}
		CellSetDTOState other = (CellSetDTOState) newCellsState;
		axesDTO.clear();
		axesDTO.addAll(other.getAxesDTO());
		slicerAxisDTO = other.getSlicerAxisDTO();
		// Cells are taken over through the follower's own reset rather than by replacing the
		// follower, which is final and shared through getCellsFollower.
		cellsFollower.resetTo(other.cellsFollower);
	}

	// Strategy for tuple & cellDTO key search
	// bypass LooseTupleWrapper class for hashcode/equals
	protected static class LooseTupleHashingStrategy implements HashingStrategy<Object> {

		private static final long serialVersionUID = 7703421406958982871L;

		/**
		 * Holds no state, so one shared instance serves every map that uses this strategy.
		 */
		protected final static LooseTupleHashingStrategy INSTANCE = new LooseTupleHashingStrategy();

		@Override
		public int computeHashCode(Object object) {
			if (object == null) {
				return 0;
			}
			// Only the exact wrapper class is accepted here. Any ITuple, including subclasses, is
			// hashed from its members, null hashes to 0, and any other type throws.
			if (object.getClass() == LooseTupleWrapper.class) {
				return object.hashCode();
			} else if (object instanceof ITuple) {
				return computeHashCodeTuple((ITuple) object);
			} else {
				throw new IllegalStateException();
			}
		}

		@Override
		public boolean equals(Object o1, Object o2) {
			if (o1 == o2) {
				return true;
			}
			if (o1 == null || o2 == null) {
				return false;
			}



			// Covers wrapper/wrapper, wrapper/tuple in either order, and tuple/tuple. Any other
			// pairing falls through to the IllegalStateException.
			if (o1.getClass() == LooseTupleWrapper.class) {

				if (o2.getClass() == LooseTupleWrapper.class) {
					return o1.equals(o2);
				} else if (o2 instanceof ITuple) {
					return equalsMatrixTuple(((LooseTupleWrapper) o1).getWrappedMatrix(), (ITuple) o2);
				}

			} else if (o1 instanceof ITuple) { //allowing subclass

				if (o2.getClass() == LooseTupleWrapper.class) {
					return equalsMatrixTuple(((LooseTupleWrapper) o2).getWrappedMatrix(), (ITuple) o1);
				} else if (o2 instanceof ITuple) {
					return equalsTupleTuple((ITuple) o1, (ITuple) o2);
				}
			}
			throw new IllegalStateException();
		}

	}

	/**
	 * Row i holds hierarchy i's discriminators with the root at index 0 and the member itself
	 * last. For a member C under B under A, the row is [A,B,C]: j=2 checks C, j=1 checks the
	 * parent B, j=0 checks A, and then the cursor must be null.
	 */
	protected static boolean equalsMatrixTuple(Object[][] m, ITuple t) {
		if (m.length != t.getHierarchyCount()) {
			return false;
		}

		for (int i = 0; i < m.length; ++i) {
			IMdxMember cursor = t.getMember(i);
			Object[] component = m[i];

			for (int j = component.length - 1; j >= 0; --j) { // going up on tuple tree
				// we attempt to fail fast (while everything is supposed to be successfully compared)
				if (cursor == null) {
					return false;
				}

				Object mVal = component[j];
				Object tVal = cursor.getDiscriminator();
				// Matches on identity or equals, so a null entry matches only a null
				// discriminator.
				if (mVal != tVal && (mVal == null || !mVal.equals(tVal))) { // checking value
					return false;
				}

				cursor = cursor.getParent();
			}

			// we attempt to fail fast (while everything is supposed to be successfully compared)
			if (cursor != null) {
				// last comparison is reached top on "t" but not on "m" => member depth are not equal => not equal
				return false;
			}

		}
		return true;
	}

	/**
	 * Two nulls compare equal through the identity test.
	 */
	public static boolean equalsTupleTuple(ITuple t1, ITuple t2) {
		return (t1 == t2) || (t1 != null && t1.equals(t2));
	}

	protected static boolean equalsMatrixMatrix(Object[][] m1, Object[][] m2) {
		if (m1.length != m2.length) {
			return false;
		}
		for (int i = 0; i < m1.length; ++i) {
			if (!Arrays.equals(m1[i], m2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same leaf-to-root order and 31-multiplier as the LooseTupleWrapper constructor, so
	 * a tuple and its wrapper get the same hash. A tuple with no hierarchies hashes to 1.
	 */
	protected static int computeHashCodeTuple(ITuple tuple) {
		int result = 1;
		for (int i = 0; i <  tuple.getHierarchyCount(); ++i) {

			IMdxMember cursor = tuple.getMember(i);
			do {
			 Object val = cursor.getDiscriminator();
			 result = 31 * result + (val == null ? 0 : val.hashCode());
			 cursor = cursor.getParent();
			} while (cursor != null);


		}
		return result;
	}

	// Class generating pseudo keys coming from a tuple
	public static class LooseTupleWrapper {

		protected final Object[][] wrappedMatrix;

		protected final int hashcode; // we anticipate tuple are not changing


		public LooseTupleWrapper(ITuple tuple) {
			wrappedMatrix = new Object[tuple.getHierarchyCount()][];
			int hashTmp = 1;
			for (int i = 0; i < tuple.getHierarchyCount(); ++i) {

				IMdxMember cursor = tuple.getMember(i);

				// The row is filled from its last index downward while walking to parents, so
				// index 0 ends up holding the topmost member reached.
				Object[] dest = new Object[cursor.getDepth()];
				wrappedMatrix[i] = dest;

				int j = dest.length - 1;
				do {
					Object val = cursor.getDiscriminator();
					dest[j] = val;
					hashTmp = 31 * hashTmp + (val == null ? 0 : val.hashCode());
					cursor = cursor.getParent();
					--j;
				} while (cursor != null);

			}
			hashcode = hashTmp;
		}

		/**
		 * Returns the internal array itself. Changing it would make equals disagree with the hash
		 * fixed at construction.
		 */
		public Object[][] getWrappedMatrix() {
			return wrappedMatrix;
		}

		@Override
		public String toString() {
			return new Location(wrappedMatrix).toString();
		}

		@Override
		public int hashCode() {
			return hashcode;
		}


		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;

			LooseTupleWrapper other = (LooseTupleWrapper) obj;
			// Differing cached hashes rule out equality before the per-row array comparison runs.
			if (other.hashcode != hashcode) {
				return false;
			}

			return equalsMatrixMatrix(wrappedMatrix, other.wrappedMatrix);

		}

	}

}
