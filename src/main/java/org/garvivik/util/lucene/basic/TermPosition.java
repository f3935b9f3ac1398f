package org.garvivik.util.lucene.basic;

import java.io.Serializable;

/**
 * One occurrence of a term inside a document field: its token position and its character offsets (start inclusive,
 * end exclusive) in the field's text. The values of a multi-valued field count as one text, joined by one character.
 */
public class TermPosition implements Serializable
{
	private static final long serialVersionUID = -1529006364950713346L;

	protected int m_iPosition;

	protected int m_iStartOffset;

	protected int m_iEndOffset;



	/**
	 * All three values stay 0 until they are set by the other constructor.
	 */
	public TermPosition()
	{
	}



	public TermPosition(int iPosition, int iStartOffset, int iEndOffset)
	{
		m_iPosition = iPosition;
		m_iStartOffset = iStartOffset;
		m_iEndOffset = iEndOffset;
	}



	public int getEndOffset()
	{
		return m_iEndOffset;
	}



	public int getPosition()
	{
		return m_iPosition;
	}



	public int getStartOffset()
	{
		return m_iStartOffset;
	}



	@Override
	public String toString()
	{
		// Position first, then offsets: "4[17,22]" is position 4 covering 22 - 17 = 5 characters,
		// since the end is exclusive.
		return m_iPosition + "[" + m_iStartOffset + "," + m_iEndOffset + "]";
	}
}
