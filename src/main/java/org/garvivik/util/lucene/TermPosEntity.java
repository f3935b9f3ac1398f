/*
 * Holds one term occurrence with its text, phrase, character offsets and token position; instances
 * are ordered by token position only.
 */
package org.garvivik.util.lucene;

public class TermPosEntity implements Comparable<TermPosEntity> {
	public String strTerm;
	public String strPhrase;
	public int termStartOffset;
	public int termEndOffset;
	public int termPos;

	public int compareTo(TermPosEntity o) {
		TermPosEntity other = (TermPosEntity) o;
		return new Integer(termPos).compareTo(new Integer(other.termPos));
	}
	
	@Override
	public String toString() {	
		return strTerm+" Pos: "+termPos+" Offset: "+termStartOffset+"-"+termEndOffset;
	}
}
