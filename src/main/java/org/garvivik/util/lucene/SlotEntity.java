/*
 * Represents a run of term occurrences as a window over a shared list of term positions, given by
 * a start index and a length into that list. Slots are compared by document position for
 * adjacency, overlap and containment, merged into wider windows, and sorted either by length or by
 * start position. The sort mode is one static setting shared by every slot, so it must be set
 * before sorting and applies to every sort using compareTo.
 */
package org.garvivik.util.lucene;

import java.util.ArrayList;

public class SlotEntity implements Comparable<SlotEntity> {
	public static final int SORTBYHITCOUNT = 0;
	public static final int SORTBYDOCPOS = 1;

	/**
	 * Shared by all instances; any value other than the two constants makes compareTo throw.
	 */
	private static int SORTCRITERIA = SORTBYHITCOUNT;

	public static void setSortCriteria(int iSortCriteria) {
		SORTCRITERIA = iSortCriteria;
	}

	public int iStartIndex4TermPosArray;
	public int iLength4TermPosArray;
	/**
	 * Only the reference is stored, and merge passes the same list on, so merged slots index the
	 * same positions.
	 */
	ArrayList<TermPosEntity> alTermPositions;

	public SlotEntity(int startIndex4TermPosArray, int length4TermPosArray,
			ArrayList<TermPosEntity> termPosArray) {
		this.iStartIndex4TermPosArray = startIndex4TermPosArray;
		this.iLength4TermPosArray = length4TermPosArray;
		this.alTermPositions = termPosArray;
	}

	/**
	 * Widens this slot in place to span both index ranges, e.g. indices 2-4 and 6-7 give start 2
	 * and length 6, which also covers the gap index 5.
	 */
	public void add(SlotEntity slot4Merge) {
		int iStartIndex = Math.min(iStartIndex4TermPosArray,
				slot4Merge.iStartIndex4TermPosArray);
		int iEndIndex = Math.max(getEndIndex4TermPosArray(), slot4Merge.getEndIndex4TermPosArray());
		iStartIndex4TermPosArray = iStartIndex;
		iLength4TermPosArray = iEndIndex - iStartIndex + 1;
	}

	@Override
	public int compareTo(SlotEntity o) {
		SlotEntity other = (SlotEntity) o;
		if (SORTCRITERIA == SORTBYHITCOUNT) {
			// Negated so longer slots sort first.
			return new Integer(iLength4TermPosArray)
					.compareTo(new Integer(other.iLength4TermPosArray)) * -1;
		} else if (SORTCRITERIA == SORTBYDOCPOS) {
			return new Integer(getStartTermDocPosition())
					.compareTo(new Integer(other.getStartTermDocPosition()));
		} else {
			throw new IllegalStateException("illegal sort criteria specified");
		}
	}

	public int getEndIndex4TermPosArray() {
		return iStartIndex4TermPosArray + iLength4TermPosArray - 1;
	}

	public int getEndTermDocPosition() {
		return alTermPositions.get(getEndIndex4TermPosArray()).termPos;
	}

	public int getStartTermDocPosition() {
		return alTermPositions.get(iStartIndex4TermPosArray).termPos;
	}

	public int getTermCount() {
		// Distance between the first and last document positions, e.g. positions 3 and 7 give 4.
		return getEndTermDocPosition() - getStartTermDocPosition();
	}

	public boolean isDistinct2(SlotEntity otherSlot) {
		// False when either end of this slot lies within the other slot's position range.
		if (getStartTermDocPosition() >= otherSlot.getStartTermDocPosition()
				&& getStartTermDocPosition() <= otherSlot
						.getEndTermDocPosition()) {
			return false;
		}
		if (getEndTermDocPosition() >= otherSlot.getStartTermDocPosition()
				&& getEndTermDocPosition() <= otherSlot.getEndTermDocPosition()) {
			return false;
		}
		return true;
	}

	public boolean isEqual(SlotEntity otherSlot) {
		if (iStartIndex4TermPosArray == otherSlot.iStartIndex4TermPosArray
				&& iLength4TermPosArray == otherSlot.iLength4TermPosArray) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLeftNeighbour2(SlotEntity otherSlot) {
		// Adjacent only when the other slot starts exactly one position after this one ends, e.g.
		// end 5 and start 6.
		if (otherSlot.getStartTermDocPosition() - 1 == getEndTermDocPosition()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLeftOverlappingNeighbour2(SlotEntity otherSlot) {
		// A slot lying inside the other counts as contained, not overlapping.
		if (this.isSubsetOf(otherSlot)) {
			return false;
		}
		if (otherSlot.getStartTermDocPosition() <= getEndTermDocPosition()
				&& otherSlot.getStartTermDocPosition() >= getStartTermDocPosition()
				&& otherSlot.getEndTermDocPosition() > getEndTermDocPosition()) {
			return true;
		}
		return false;
	}

	public boolean isNeighbour2(SlotEntity otherSlot) {
		if (isLeftNeighbour2(otherSlot)) {
			return true;
		}
		if (isRightNeighbour2(otherSlot)) {
			return true;
		}
		return false;
	}

	public boolean isRightNeighbour2(SlotEntity otherSlot) {
		return otherSlot.isLeftNeighbour2(this);
	}

	public boolean isRightOverlappingNeighbour2(SlotEntity otherSlot) {
		return otherSlot.isLeftOverlappingNeighbour2(this);
	}

	public boolean isSubsetOf(SlotEntity otherSlot) {
		if (getStartTermDocPosition() >= otherSlot.getStartTermDocPosition()
				&& getEndTermDocPosition() <= otherSlot.getEndTermDocPosition()) {
			return true;
		} else {
			return false;
		}
	}

	public SlotEntity merge(SlotEntity slot4Merge) {
		int iStartIndex = Math.min(iStartIndex4TermPosArray,
				slot4Merge.iStartIndex4TermPosArray);
		int iEndIndex = Math.max(getEndIndex4TermPosArray(), slot4Merge.getEndIndex4TermPosArray());
		SlotEntity merged = new SlotEntity(iStartIndex, iEndIndex - iStartIndex + 1,
				alTermPositions);
		return merged;
	}

}
