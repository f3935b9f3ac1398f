/*
 * Produces highlighted excerpts of one field of a GarviVikDocument for a Lucene query, either as
 * an AttributedString with coloured backgrounds or as HTML with coloured spans.
 * getHitTermPositionArray reads the positions and character offsets of the query terms from the
 * document's index and filters out stray phrase words. getAllPossibleSlots groups nearby hits into
 * candidate windows, and selectBestSlots picks windows under a term budget. The create methods
 * then render those windows, with a few context words and ellipses, against the comma-joined field
 * values. The query, colour map, mode flag and limits are instance state read during each call, so
 * setters must run before snippets are requested; the slot sort criterion lives in SlotEntity and
 * is shared by all instances.
 */
package org.garvivik.util.lucene;

import de.dfki.inquisitor.collections.MultiValueLinkedHashMap;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import org.garvivik.util.lucene.basic.TermPosition;
import org.garvivik.util.text.AttributedTextUtilz;

public class GarviVikHighlighter
{
	/**
	 * Builds a one-off highlighter with default limits and phrase mode on, and returns an empty
	 * AttributedString when the field has no hits.
	 */
	public static AttributedString createHighlightedTermSnippets(GarviVikDocument doc, Query luceneQuery4UserString, HashMap<String,Color> hsTerm2Color, String strAttName2Highlight) throws IOException, Exception
	{
		GarviVikHighlighter garviVikHighlighter = new GarviVikHighlighter(luceneQuery4UserString, hsTerm2Color);
		return garviVikHighlighter.getHighlightedTermSnippets(doc, strAttName2Highlight);
	}

	public static String createHighlightedTermSnippetsHTML(GarviVikDocument doc, Query luceneQuery4UserString, HashMap<String,Color> hsTerm2Color, String strAttName2Highlight) throws IOException, Exception
	{
		GarviVikHighlighter garviVikHighlighter = new GarviVikHighlighter(luceneQuery4UserString, hsTerm2Color);
		return garviVikHighlighter.getHighlightedTermSnippetsHTML(doc, strAttName2Highlight);
	}

	/**
	 * When true, hits are grouped by the multi-term subqueries of m_luceneQuery4UserString and
	 * phrase words without an adjacent partner are dropped. When false, only the keys of
	 * m_hsTerm2Color are looked up and each hit is its own phrase.
	 */
	protected boolean m_bPhrase2TermQueryMode = true;
	
	/**
	 * Looked up by TermPosEntity.strPhrase: the space-joined phrase string in phrase mode, the
	 * bare term otherwise.
	 */
	protected HashMap<String,Color> m_hsTerm2Color;
	
	/**
	 * Largest difference in token positions allowed between the first hit of a slot and the hits
	 * it takes in.
	 */
	protected int m_iMaxSlotTermCount=15;

	/**
	 * Budget for selectBestSlots, counting slot terms plus m_iSlotStartEndTermCount context words
	 * on each side of every selected slot.
	 */
	protected int m_iMaxSnippetsTermCount=50;

	/**
	 * Number of context words shown before and after each slot; it is also charged twice per slot
	 * against m_iMaxSnippetsTermCount.
	 */
	protected int m_iSlotStartEndTermCount=5;

	protected Query m_luceneQuery4UserString;

	
	public GarviVikHighlighter(Query luceneQuery4UserString, HashMap<String,Color> hsTerm2Color) throws Exception
	{
		init(luceneQuery4UserString, hsTerm2Color);
	}
	
	/**
	 * Assembles the plain text of all slots first and only records each hit's span in a
	 * CharSlotAttributePair, because an AttributedString's text cannot grow once created; the
	 * spans are applied at the end.
	 */
	private AttributedString createHighlightedString(String strAttribute2HighlightContent, ArrayList<SlotEntity> alSelectedSlots, ArrayList<TermPosEntity> alHitTermPositions) throws Exception
	{
		StringBuffer strbHighlightSnippet = new StringBuffer();
		LinkedList<CharSlotAttributePair> llCharSlotAttributePairs = new LinkedList<CharSlotAttributePair>();
		for (SlotEntity selectedSlot : alSelectedSlots)
		{
			// A slot covers the characters from its first hit's start offset to its last hit's end
			// offset; these offsets index directly into the joined field text.
			int iStartOffset4Slot = alHitTermPositions.get(selectedSlot.iStartIndex4TermPosArray).termStartOffset;
			int iEndOffset4Slot = alHitTermPositions.get(selectedSlot.getEndIndex4TermPosArray()).termEndOffset;

			{
				int iBetweenTermCount = 0;
				boolean iLastWasDelimiter = false;
				StringBuffer strbPrefixWords=new StringBuffer();
				// "..." + prefix
				int iVisualizedSlotOffset=iStartOffset4Slot-1;
				for(; iVisualizedSlotOffset>=0; iVisualizedSlotOffset--)
				{
					Character charAt = strAttribute2HighlightContent.charAt(iVisualizedSlotOffset);
					if(Character.isLetterOrDigit(charAt))
					{
						iLastWasDelimiter=false;
					}
					else
					{
						if(iLastWasDelimiter==false)
						{
							iBetweenTermCount++;
							iLastWasDelimiter=true;
							if(iBetweenTermCount>=m_iSlotStartEndTermCount+1)
								break;
						}
					}
					strbPrefixWords.insert(0, charAt);
				}
				// A walk that ran past the start leaves -1 and adds no ellipsis; stopping early
				// means text was cut.
				if(iVisualizedSlotOffset>0)
					strbHighlightSnippet.append(" ...");
				strbHighlightSnippet.append(strbPrefixWords);
				
			}
			
			StringBuffer strbSlotSnippet=new StringBuffer(strAttribute2HighlightContent.substring(iStartOffset4Slot,iEndOffset4Slot));
			for(int y=selectedSlot.getEndIndex4TermPosArray(); y>=selectedSlot.iStartIndex4TermPosArray; y--)
			{
				int iTermOffset =alHitTermPositions.get(y).termStartOffset;
				int iHitStartOffsetInSlot=iTermOffset-iStartOffset4Slot;

				iTermOffset =alHitTermPositions.get(y).termEndOffset;
				int iHitEndOffsetInSlot=iTermOffset-iStartOffset4Slot;
				
				// These offsets add the length already built (earlier slots plus this prefix), so
				// they must be computed before the slot text is appended below.
				int iHitStartOffsetInSnippet=iHitStartOffsetInSlot+strbHighlightSnippet.length();
				int iHitEndOffsetInSnippet=iHitEndOffsetInSlot+strbHighlightSnippet.length();
				
				AttributedCharacterIterator.Attribute att4Format=TextAttribute.BACKGROUND;
				// Looked up by phrase, so every word of one phrase gets the same colour.
				Object attValue2Format=m_hsTerm2Color.get(alHitTermPositions.get(y).strPhrase);
				
				llCharSlotAttributePairs.add(new CharSlotAttributePair(iHitStartOffsetInSnippet, iHitEndOffsetInSnippet, att4Format, attValue2Format));
			}
			
			strbHighlightSnippet.append(strbSlotSnippet);
			
			{
				// "..." + suffix
				int iBetweenTermCount = 0;
				boolean iLastWasDelimiter = false;
				// Counts words forwards from the slot end in the same way; the delimiter that
				// triggers the break is not appended, and the ellipsis follows only when the walk
				// stopped before the last character.
				int iVisualizedSlotOffset=iEndOffset4Slot;
				for(; iVisualizedSlotOffset<strAttribute2HighlightContent.length(); iVisualizedSlotOffset++)
				{
					Character charAt = strAttribute2HighlightContent.charAt(iVisualizedSlotOffset);
					if(Character.isLetterOrDigit(charAt))
					{
						iLastWasDelimiter=false;
					}
					else
					{
						if(iLastWasDelimiter==false)
						{
							iBetweenTermCount++;
							iLastWasDelimiter=true;
							if(iBetweenTermCount>=m_iSlotStartEndTermCount+1)
								break;
						}
					}
					strbHighlightSnippet.append(charAt);
				}
				if(iVisualizedSlotOffset<strAttribute2HighlightContent.length()-1)
					strbHighlightSnippet.append(" ...");
			}
			
		}
		
		AttributedString highlightSnippetAttText=new AttributedString(strbHighlightSnippet.toString());
		for(CharSlotAttributePair charSlotAttributePair : llCharSlotAttributePairs)
		{
			highlightSnippetAttText.addAttribute(charSlotAttributePair.attribute, charSlotAttributePair.attValue, charSlotAttributePair.charSlotStartIndex, charSlotAttributePair.charSlotEndIndex);
		}
		// Line breaks are removed only after all attributes are set, so the recorded offsets were
		// applied to the text they were computed on.
		AttributedCharacterIterator itNoLineBreaks = AttributedTextUtilz.removeOccurences(highlightSnippetAttText, '\n');
		AttributedString noLineBreaks = new AttributedString(itNoLineBreaks);
		return noLineBreaks;
	}

	/**
	 * Same layout as createHighlightedString, but each character is escaped and hits are wrapped
	 * in inline tags; because escaping changes lengths, hit offsets are mapped through
	 * aiSlotOffsets.
	 */
	private String createHTMLHighlightedString(String strAttribute2HighlightContent, ArrayList<SlotEntity> alSelectedSlots, ArrayList<TermPosEntity> alHitTermPositions) throws Exception
	{
		StringBuffer strbHighlightSnippet = new StringBuffer();
		for (SlotEntity selectedSlot : alSelectedSlots)
		{
			int iStartOffset4Slot = alHitTermPositions.get(selectedSlot.iStartIndex4TermPosArray).termStartOffset;
			int iEndOffset4Slot = alHitTermPositions.get(selectedSlot.getEndIndex4TermPosArray()).termEndOffset;

			{
				int iBetweenTermCount = 0;
				boolean iLastWasDelimiter = false;
				StringBuffer strbPrefixWords=new StringBuffer();
				// "..." + prefix
				int iVisualizedSlotOffset=iStartOffset4Slot-1;
				for(; iVisualizedSlotOffset>=0; iVisualizedSlotOffset--)
				{
					Character charAt = strAttribute2HighlightContent.charAt(iVisualizedSlotOffset);
					if(Character.isLetterOrDigit(charAt))
					{
						iLastWasDelimiter=false;
					}
					else
					{
						if(iLastWasDelimiter==false)
						{
							iBetweenTermCount++;
							iLastWasDelimiter=true;
							if(iBetweenTermCount>=m_iSlotStartEndTermCount+1)
								break;
						}
					}
					strbPrefixWords.insert(0, escapeHTML(charAt));
				}
				strbHighlightSnippet.append(" ...");
				strbHighlightSnippet.append(strbPrefixWords);
			}
			
			String strRawSlot=strAttribute2HighlightContent.substring(iStartOffset4Slot,iEndOffset4Slot);
			StringBuffer strbSlotSnippet=new StringBuffer();
			// Maps each raw slot index to its index in the escaped text, with one extra entry for
			// the end offset. Example: raw "a<b" escapes to "a&lt;b" and gives [0,1,5,6].
			int[] aiSlotOffsets=new int[strRawSlot.length()+1];
			for(int c=0; c<strRawSlot.length(); c++)
			{
				aiSlotOffsets[c]=strbSlotSnippet.length();
				strbSlotSnippet.append(escapeHTML(strRawSlot.charAt(c)));
			}
			aiSlotOffsets[strRawSlot.length()]=strbSlotSnippet.length();
			// Hits are tagged from last to first, so inserting tags at later positions leaves the
			// escaped offsets of earlier hits, computed before any tag existed, still valid.
			for(int y=selectedSlot.getEndIndex4TermPosArray(); y>=selectedSlot.iStartIndex4TermPosArray; y--)
			{
				int iTermOffset =alHitTermPositions.get(y).termStartOffset;
				int iHitStartOffsetInSlot=iTermOffset-iStartOffset4Slot;

				iTermOffset =alHitTermPositions.get(y).termEndOffset;
				int iHitEndOffsetInSlot=iTermOffset-iStartOffset4Slot;
				
				Color termColor=m_hsTerm2Color.get(alHitTermPositions.get(y).strPhrase);
				
				// Math.min clamps hit offsets to the slot length before indexing aiSlotOffsets.
				formatSlotSnippetRelevancedBgHTML(strbSlotSnippet, termColor, aiSlotOffsets[Math.min(iHitStartOffsetInSlot, strRawSlot.length())], aiSlotOffsets[Math.min(iHitEndOffsetInSlot, strRawSlot.length())]);
			}
			
			strbHighlightSnippet.append(strbSlotSnippet);
			
			{
				// "..." + suffix
				int iBetweenTermCount = 0;
				boolean iLastWasDelimiter = false;
				int iVisualizedSlotOffset=iEndOffset4Slot;
				for(; iVisualizedSlotOffset<strAttribute2HighlightContent.length(); iVisualizedSlotOffset++)
				{
					Character charAt = strAttribute2HighlightContent.charAt(iVisualizedSlotOffset);
					if(Character.isLetterOrDigit(charAt))
					{
						iLastWasDelimiter=false;
					}
					else
					{
						if(iLastWasDelimiter==false)
						{
							iBetweenTermCount++;
							iLastWasDelimiter=true;
							if(iBetweenTermCount>=m_iSlotStartEndTermCount+1)
								break;
						}
					}
					strbHighlightSnippet.append(escapeHTML(charAt));
				}
				if(iVisualizedSlotOffset<strAttribute2HighlightContent.length()-1)
					strbHighlightSnippet.append(" ...");
			}
		}
		
		// Newlines become spaces here, which keeps the character count, whereas the attributed
		// variant deletes them.
		String strHighlightSnippet=strbHighlightSnippet.toString().replace('\n', ' ');
		return strHighlightSnippet;
	}

	/**
	 * Replaces the five HTML-special characters with entities; every other character passes
	 * through unchanged.
	 */
	private static String escapeHTML(char c)
	{
		switch(c)
		{
			case '&': return "&amp;";
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '"': return "&quot;";
			case '\'': return "&#39;";
			default: return String.valueOf(c);
		}
	}

	/**
	 * Returns the previous mode so a caller can restore it; the new mode applies from the next
	 * getHitTermPositionArray call.
	 */
	public boolean enablePhrase2TermQueryMode(boolean bTrueOrFalse)
	{
		boolean bOldMode=m_bPhrase2TermQueryMode;
		m_bPhrase2TermQueryMode=bTrueOrFalse;
		return bOldMode;
	}

	/**
	 * The closing tag is inserted first because the opening tag sits at a lower offset and would
	 * otherwise shift iHitEndOffset; an end at or past the buffer length appends instead.
	 */
	private void formatSlotSnippetFatHTML(StringBuffer strbSlotSnippet, int iHitStartOffset, int iHitEndOffset)
	{
		if(iHitEndOffset>=strbSlotSnippet.length())
			strbSlotSnippet.append("</b>");
		else
			strbSlotSnippet.insert(iHitEndOffset, "</b>");
		
		strbSlotSnippet.insert(iHitStartOffset, "<b>");
	}

	private void formatSlotSnippetRelevancedBgHTML(StringBuffer strbSlotSnippet, Color termColor, int iHitStartOffset, int iHitEndOffset)
	{
		// Keeps only the low 24 RGB bits, dropping alpha, as six hex digits; Color.RED
		// (0xFFFF0000) becomes #ff0000.
		String strRelevanceColor=String.format("#%06x", termColor.getRGB()&0x00FFFFFF);
		
		// Closing tag before opening tag, for the same offset reason as in
		// formatSlotSnippetFatHTML.
		if(iHitEndOffset>=strbSlotSnippet.length())
			strbSlotSnippet.append("</span>");
		else
			strbSlotSnippet.insert(iHitEndOffset, "</span>");
		
		strbSlotSnippet.insert(iHitStartOffset, "<span style=\"background-color:"+strRelevanceColor+"\">");
	}

	/**
	 * Creates one candidate slot per hit: starting at hit i, it takes the following hits while
	 * their position stays within m_iMaxSlotTermCount of hit i. Example with positions
	 * [3,10,20,40] and limit 15: i=0 stops after reading 20 (span 17) with z=3, giving 3-0-1=2
	 * (hits 3 and 10); i=3 reaches the list end, where the extra z++ gives z=5 and count 1.
	 */
	private ArrayList<SlotEntity> getAllPossibleSlots(ArrayList<TermPosEntity> alHitTermPositions)
	{
		ArrayList<SlotEntity> alSlots=new ArrayList<SlotEntity>();
		int i=0;
		for(; i<alHitTermPositions.size(); i++)
		{
			int iStartPos=alHitTermPositions.get(i).termPos;
			int iEndPos=iStartPos;
			int z=i;
			while(iEndPos-iStartPos<=m_iMaxSlotTermCount)
			{
				if(z>=alHitTermPositions.size())
				{
					z++;
					break;
				}
				iEndPos=alHitTermPositions.get(z).termPos;
				z++;
			}
			SlotEntity slotEntity=new SlotEntity(i, z-i-1, alHitTermPositions);
			alSlots.add(slotEntity);
		}
		// The sort criterion is a class-wide setting on SlotEntity, so it is set right before each
		// sort; selectBestSlots consumes slots in this order.
		SlotEntity.setSortCriteria(0);
		Collections.sort(alSlots);
		
		return alSlots;
	}

	/**
	 * Runs the pipeline: hit positions, candidate slots, greedy selection, then rendering against
	 * the field text.
	 */
	protected AttributedString getHighlightedTermSnippets(GarviVikDocument doc, String strAttName2Highlight) throws IOException, Exception
	{
		ArrayList<TermPosEntity> alHitTermPositions = getHitTermPositionArray(doc, strAttName2Highlight);
		if(alHitTermPositions==null)
			return new AttributedString("");
		
		ArrayList<SlotEntity> alSlots = getAllPossibleSlots(alHitTermPositions);
		
		ArrayList<SlotEntity> alSelectedSlots = selectBestSlots(alSlots);
		
		// Joins all values of the attribute with commas; the hit offsets are used as indices into
		// this joined string.
		String strAttribute2HighlightContent="";
		List<String> lValues = doc.getAttributeValues(strAttName2Highlight);
		for (String strValue : lValues)
		{
			strAttribute2HighlightContent+=strValue+",";
		}
		// Drops the trailing comma.
		strAttribute2HighlightContent=strAttribute2HighlightContent.substring(0, strAttribute2HighlightContent.length()-1);
		
		return createHighlightedString(strAttribute2HighlightContent, alSelectedSlots, alHitTermPositions);
	}

	protected String getHighlightedTermSnippetsHTML(GarviVikDocument doc, String strAttName2Highlight) throws IOException, Exception
	{
		ArrayList<TermPosEntity> alHitTermPositions = getHitTermPositionArray(doc, strAttName2Highlight);
		if(alHitTermPositions==null)
			return "";
		
		ArrayList<SlotEntity> alSlots = getAllPossibleSlots(alHitTermPositions);
		
		ArrayList<SlotEntity> alSelectedSlots = selectBestSlots(alSlots);

		String strAttribute2HighlightContent="";
		List<String> lValues = doc.getAttributeValues(strAttName2Highlight);
		for (String strValue : lValues)
		{
			strAttribute2HighlightContent+=strValue+",";
		}
		strAttribute2HighlightContent=strAttribute2HighlightContent.substring(0, strAttribute2HighlightContent.length()-1);

		return createHTMLHighlightedString(strAttribute2HighlightContent, alSelectedSlots, alHitTermPositions);
	}

	/**
	 * Returns the document's query-term hits in this field as TermPosEntity entries, or null when
	 * there is nothing to highlight.
	 */
	private ArrayList<TermPosEntity> getHitTermPositionArray(GarviVikDocument doc, String strAttName2Highlight) throws IOException, Exception
	{
		RemoteIndexReader reader = IndexAccessor.getMultiIndexReader(doc.getLuceneIndexSet().getIndexPaths(), true);
		
		ArrayList<TermPosEntity> alHitTermPositions=new ArrayList<TermPosEntity>();

		// fill up TermPosEntity's attributes: strTerm, strPhrase
		if(isPhrase2TermQueryModeEnabled())
		{
			MultiValueLinkedHashMap<String, String> terms2Phrases = getTerms4SubTermQueries(m_luceneQuery4UserString);
			// Queries all terms at once; each term-phrase pair then yields one entry per position,
			// so a term that belongs to several phrases appears once for each phrase.
			HashMap<String, List<TermPosition>> hsTerm2Positions = reader.getTermPositions(doc.getDocId(), strAttName2Highlight, 100, terms2Phrases.keySet().toArray(new String[0]));
			// Null tells both callers that there are no hits.
			if(hsTerm2Positions.isEmpty())
				return null;
			
			for (Map.Entry<String, String> term2phrase : terms2Phrases.entryList())
			{
				String strTerm = term2phrase.getKey();
				String strPhrase = term2phrase.getValue();
				if(hsTerm2Positions.containsKey(strTerm)==false)
					continue;
				
				List<TermPosition> lTermPositions = hsTerm2Positions.get(strTerm);
				for(int iTermPosIndex=0; iTermPosIndex<lTermPositions.size(); iTermPosIndex++)
				{
					TermPosEntity termPosEntity = new TermPosEntity();
					termPosEntity.strTerm=strTerm;
					termPosEntity.strPhrase=strPhrase;
					termPosEntity.termPos=lTermPositions.get(iTermPosIndex).getPosition();
					termPosEntity.termStartOffset=lTermPositions.get(iTermPosIndex).getStartOffset();
					termPosEntity.termEndOffset=lTermPositions.get(iTermPosIndex).getEndOffset();
					alHitTermPositions.add(termPosEntity);
				}
			}
		}
		else
		{
			// Without phrase mode the colour map keys are the terms, and each entry's phrase is
			// its own term.
			Collection<String> colQueryTerms = m_hsTerm2Color.keySet();
			HashMap<String, List<TermPosition>> hsTerm2Positions = reader.getTermPositions(doc.getDocId(), strAttName2Highlight, 100, colQueryTerms.toArray(new String[0]));
			if(hsTerm2Positions.isEmpty())
				return null;
			
			for (String strTerm : colQueryTerms)
			{
				if(hsTerm2Positions.containsKey(strTerm)==false)
					continue;

				List<TermPosition> lTermPositions = hsTerm2Positions.get(strTerm);
				for(int iTermPosIndex=0; iTermPosIndex<lTermPositions.size(); iTermPosIndex++)
				{
					TermPosEntity termPosEntity = new TermPosEntity();
					termPosEntity.strTerm=strTerm;
					termPosEntity.strPhrase=strTerm;
					termPosEntity.termPos=lTermPositions.get(iTermPosIndex).getPosition();
					termPosEntity.termStartOffset=lTermPositions.get(iTermPosIndex).getStartOffset();
					termPosEntity.termEndOffset=lTermPositions.get(iTermPosIndex).getEndOffset();
					alHitTermPositions.add(termPosEntity);
				}
			}
		}
		
		if(alHitTermPositions.size()==0)
			return null;
		
		// The neighbour checks below compare only adjacent list entries whose positions differ by
		// one.
		Collections.sort(alHitTermPositions);
		
		// Indices are pushed to the front, so deletion runs from highest to lowest and earlier
		// removals never shift pending indices; each index is added at most once.
		LinkedList<Integer> ll2delete = new LinkedList<Integer>(); 
		// check for throw away word/term occurrences which are not in neighbourhood to other terms of a phrase
		for(int i=0; i<alHitTermPositions.size(); i++)
		{
			TermPosEntity left=null;
			if(i>0)
				left=alHitTermPositions.get(i-1);

			TermPosEntity current=null;
			current=alHitTermPositions.get(i);

			TermPosEntity right=null;
			if(i<alHitTermPositions.size()-1)
				right=alHitTermPositions.get(i+1);

			// Only phrase members are filtered; single-term subqueries have strTerm equal to
			// strPhrase and are always kept. Example: for phrase "new york", the hits new@0 york@1
			// new@5 keep the first two but drop new@5, which has no same-phrase entry at position
			// 4 or 6.
			if(current.strTerm.equals(current.strPhrase)==false) // we are only interested in phrase terms
			{
				boolean bHasSameNeighbourPhrase=false;
				if(left!=null)
				{
					if(current.termPos==left.termPos+1) // immediate neighbour to a phrase term?
					{
						if(current.strPhrase.equals(left.strPhrase)) // same phrase?
						{
							bHasSameNeighbourPhrase=true;
						}
					}
				}
				if(right!=null)
				{
					if(current.termPos==right.termPos-1) // immediate neighbour to a phrase term?
					{
						if(current.strPhrase.equals(right.strPhrase)) // same phrase?
						{
							bHasSameNeighbourPhrase=true;
						}
					}
				}
				if(bHasSameNeighbourPhrase==false)
				{
					// throw away this term
					ll2delete.add(0, i);
				}
				else
				{
					// check also for different terms of a phrase, highlight only one specific term, this makes reading easier
					boolean bHasSameNeighbourTerm=false;
					// A phrase word that is kept is still dropped when an adjacent entry one
					// position away is the same term.
					if(left!=null)
					{
						if(current.termPos==left.termPos+1) // immediate neighbour to a phrase term?
						{
							if(current.strTerm.equals(left.strTerm)) // same term?
							{
								bHasSameNeighbourTerm=true;
							}
						}
					}
					if(right!=null)
					{
						if(current.termPos==right.termPos-1) // immediate neighbour to a phrase term?
						{
							if(current.strTerm.equals(right.strTerm)) // same term?
							{
								bHasSameNeighbourTerm=true;
							}
						}
					}
					if(bHasSameNeighbourTerm)
					{
						// throw away this term
						ll2delete.add(0, i);
					}
				}
			}
		} // for(int i=0; i<alHitTermPositions.size(); i++)
		
		for (Integer index2Delete : ll2delete)
		{
			// intValue() selects remove(int), which removes by position; passing the Integer would
			// call remove(Object) and remove nothing.
			alHitTermPositions.remove(index2Delete.intValue());
		}
		//TODO: check termQuery terms of boostedQueries
		return alHitTermPositions;
	}

	/**
	 * Maps each term of each boosted subquery to that subquery's terms joined by single spaces, in
	 * first-seen order without duplicates. Example: a subquery on new and york maps both to "new
	 * york"; a one-term subquery on paris maps paris to "paris", which later marks it as a
	 * non-phrase hit.
	 */
	private MultiValueLinkedHashMap<String, String> getTerms4SubTermQueries(Query query)
	{
		MultiValueLinkedHashMap<String, String> queryTerms2phrase	= new MultiValueLinkedHashMap<String, String>(HashSet.class);
		
//TODO: take TermQuery's boost value into consideration
		for (Query boostedQuery : BoostedQueriesExtractor.getBoostedSubQueries(query))
		{
			LinkedHashSet<Term> queryTerms_local = new LinkedHashSet<Term>();
			boostedQuery.extractTerms(queryTerms_local);
			StringBuilder strbConcatenatedTerms=new StringBuilder();
			for (Term queryTerm : queryTerms_local)
			{
				strbConcatenatedTerms.append(' ').append(queryTerm.text());
			}
			// Removes the leading space added before the first term.
			strbConcatenatedTerms.deleteCharAt(0);
			String strConcatenatedTerms=strbConcatenatedTerms.toString();
			
			for (Term queryTerm : queryTerms_local)
			{
				queryTerms2phrase.add(queryTerm.text(), strConcatenatedTerms);
			}
		}
		return queryTerms2phrase;
	}
	private void init(Query luceneQuery4UserString, HashMap<String,Color> hsTerm2Color) throws Exception
	{
		setHighlightingData(luceneQuery4UserString, hsTerm2Color);
	}

	public boolean isPhrase2TermQueryModeEnabled()
	{
		return m_bPhrase2TermQueryMode;
	}

	/**
	 * Takes slots greedily in their sorted order; a candidate absorbs every already selected slot
	 * that it neighbours or overlaps, and it is accepted only if the running cost stays within
	 * m_iMaxSnippetsTermCount.
	 */
	private ArrayList<SlotEntity> selectBestSlots(ArrayList<SlotEntity> alSlots)
	{
		ArrayList<SlotEntity> alSelectedSlots=new ArrayList<SlotEntity>();
		int iCurrentSlotIndex=-1;
		int iResultingTermCount;
		for(int iSnippetTermCount=0; iSnippetTermCount<=m_iMaxSnippetsTermCount; iSnippetTermCount=iResultingTermCount)
		{
			iCurrentSlotIndex++;
			if(iCurrentSlotIndex>=alSlots.size())
				break;
			SlotEntity currentSlot=alSlots.get(iCurrentSlotIndex);
			ArrayList<SlotEntity> oldSlots2Delete=new ArrayList<SlotEntity>();
			int iSlots2DeleteTermCount=0;
			for (SlotEntity selectedSlot : alSelectedSlots)
			{
				if(currentSlot.isNeighbour2(selectedSlot))
				{
					currentSlot.add(selectedSlot);
					oldSlots2Delete.add(selectedSlot);
					iSlots2DeleteTermCount+=selectedSlot.getTermCount();
				}
				else if(currentSlot.isDistinct2(selectedSlot)==false)
				{
					currentSlot.add(selectedSlot);
					oldSlots2Delete.add(selectedSlot);
					iSlots2DeleteTermCount+=selectedSlot.getTermCount();
				}
			}
			// Cost is the terms of the candidate minus the terms of absorbed slots, plus
			// 2*m_iSlotStartEndTermCount context for the candidate minus the same amount for each
			// absorbed slot. Example with defaults and distinct slots of 3, 4, 5 and 4 terms: 13,
			// 27, 42, then 56 > 50 stops selection, so three slots are kept.
			iResultingTermCount=iSnippetTermCount+currentSlot.getTermCount()-iSlots2DeleteTermCount;
			iResultingTermCount+=2 * m_iSlotStartEndTermCount - (oldSlots2Delete.size() * (2 * m_iSlotStartEndTermCount + 0));
			// A rejected candidate ends selection; alSelectedSlots stays unchanged because removal
			// and insertion happen only after this check.
			if(iResultingTermCount>m_iMaxSnippetsTermCount)
				break;
			alSelectedSlots.removeAll(oldSlots2Delete);
			alSelectedSlots.add(currentSlot);
		}
		// Re-sorts the chosen slots with criterion 1; the render methods emit slots in this order.
		SlotEntity.setSortCriteria(1);
		Collections.sort(alSelectedSlots);
		return alSelectedSlots;
	}
	
	/**
	 * Stores references only, so later changes to the passed map affect highlighting.
	 */
	protected void setHighlightingData(Query luceneQuery4UserString, HashMap<String,Color> hsTerm2Color) throws Exception
	{
		m_luceneQuery4UserString=luceneQuery4UserString;
		m_hsTerm2Color=hsTerm2Color;
	}
	
	/**
	 * Takes effect on the next getAllPossibleSlots call.
	 */
	public void setMaxSlotTermCount(int iMaxSlotTermCount)
	{
		m_iMaxSlotTermCount=iMaxSlotTermCount;
	}

	public void setMaxSnippetsTermCount(int iMaxSnippetsTermCount)
	{
		m_iMaxSnippetsTermCount=iMaxSnippetsTermCount;
	}
	
	/**
	 * Records one attribute run by snippet character range, applied once the snippet text is
	 * complete.
	 */
	private class CharSlotAttributePair
	{
		AttributedCharacterIterator.Attribute attribute;
		Object attValue;
		int charSlotEndIndex;
		int charSlotStartIndex;

		public CharSlotAttributePair(int iCharSlotStartIndex, int iCharSlotEndIndex, AttributedCharacterIterator.Attribute aAttribute, Object oAttValue)
		{
			charSlotStartIndex=iCharSlotStartIndex;
			charSlotEndIndex=iCharSlotEndIndex;
			attribute=aAttribute;
			attValue=oAttValue;
		}
	}
}
