/*
 * Builds one attributed text from several that are appended in turn, each keeping its own
 * attributes at its new place. Each append adds the characters to a StringBuilder and builds a
 * fresh AttributedString of the whole text. It copies in the runs of the previous merged iterator,
 * then the runs of the new part shifted to the part's start, and swaps in the new iterator. Every
 * iterator method delegates to that current iterator, so an append starts iteration over again at
 * the beginning.
 */
package org.garvivik.util.text;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Map;
import java.util.Set;

/**
 * An attributed text that is put together from several attributed texts: each appended text
 * follows the former ones with its own attributes. As an iterator it walks over the whole text.
 */
public class MergedAttributedCharacterIterator implements AttributedCharacterIterator
{
  protected StringBuilder m_strbText = new StringBuilder();

  /** iterator over the merged text, made anew on each append */
  protected AttributedCharacterIterator m_itMerged = new AttributedString("").getIterator();

  public void append(AttributedCharacterIterator itText)
  {
    // An empty part leaves the merged text and its iterator as they were.
    if (itText.getEndIndex() == itText.getBeginIndex())
      return;

    int iPartStart = m_strbText.length();
    // This reading loop, and copyAttributes below, move the position of the caller's iterator.
    for (char c = itText.first(); c != CharacterIterator.DONE; c = itText.next())
      m_strbText.append(c);

    AttributedString merged = new AttributedString(m_strbText.toString());
    // Earlier parts keep their positions, so their attributes are copied with offset 0.
    copyAttributes(m_itMerged, merged, 0);
    // The offset maps the part's own indices onto the merged text. With 5 characters already
    // merged and a part indexed 3 to 6, the offset is 2, and the part's run [3,6) lands on [5,8).
    copyAttributes(itText, merged, iPartStart - itText.getBeginIndex());
    m_itMerged = merged.getIterator();
  }

  /** adds the attributes of each run of itSource to target, shifted by iOffset */
  protected static void copyAttributes(AttributedCharacterIterator itSource, AttributedString target, int iOffset)
  {
    int iRunStart = itSource.getBeginIndex();
    while (iRunStart < itSource.getEndIndex())
    {
      itSource.setIndex(iRunStart);
      // A run ends where any attribute changes. All of its attributes are added over the shifted
      // range, and a run without attributes adds nothing.
      int iRunLimit = itSource.getRunLimit();
      for (Map.Entry<Attribute, Object> att : itSource.getAttributes().entrySet())
        target.addAttribute(att.getKey(), att.getValue(), iRunStart + iOffset, iRunLimit + iOffset);
      iRunStart = iRunLimit;
    }
  }

  public int getRunStart()
  {
    return m_itMerged.getRunStart();
  }

  public int getRunStart(Attribute attribute)
  {
    return m_itMerged.getRunStart(attribute);
  }

  public int getRunStart(Set<? extends Attribute> attributes)
  {
    return m_itMerged.getRunStart(attributes);
  }

  public int getRunLimit()
  {
    return m_itMerged.getRunLimit();
  }

  public int getRunLimit(Attribute attribute)
  {
    return m_itMerged.getRunLimit(attribute);
  }

  public int getRunLimit(Set<? extends Attribute> attributes)
  {
    return m_itMerged.getRunLimit(attributes);
  }

  public Map<Attribute, Object> getAttributes()
  {
    return m_itMerged.getAttributes();
  }

  public Object getAttribute(Attribute attribute)
  {
    return m_itMerged.getAttribute(attribute);
  }

  public Set<Attribute> getAllAttributeKeys()
  {
    return m_itMerged.getAllAttributeKeys();
  }

  public char first()
  {
    return m_itMerged.first();
  }

  public char last()
  {
    return m_itMerged.last();
  }

  public char current()
  {
    return m_itMerged.current();
  }

  public char next()
  {
    return m_itMerged.next();
  }

  public char previous()
  {
    return m_itMerged.previous();
  }

  public char setIndex(int iPosition)
  {
    return m_itMerged.setIndex(iPosition);
  }

  public int getBeginIndex()
  {
    return m_itMerged.getBeginIndex();
  }

  public int getEndIndex()
  {
    return m_itMerged.getEndIndex();
  }

  public int getIndex()
  {
    return m_itMerged.getIndex();
  }

  /**
   * Returns a copy of the current inner iterator, not of this object, so later appends do not show
   * in the copy.
   */
  public Object clone()
  {
    return m_itMerged.clone();
  }
}
