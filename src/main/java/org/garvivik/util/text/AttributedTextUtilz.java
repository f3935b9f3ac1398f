package org.garvivik.util.text;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Map;

/**
 * Helpers for attributed (formatted) texts.
 */
public class AttributedTextUtilz
{
	/**
	 * Removes every occurrence of a character from an attributed text. The remaining characters
	 * keep their attributes.
	 * 
	 * @param attText the text, which stays unchanged
	 * @param c2Remove the character to remove
	 * @return the text without the character
	 */
	public static AttributedCharacterIterator removeOccurences(AttributedString attText, char c2Remove)
	{
		AttributedCharacterIterator itSource = attText.getIterator();
		int iBegin = itSource.getBeginIndex();
		int iLength = itSource.getEndIndex() - iBegin;

		// aiKeptBefore[i]: number of kept characters before source position iBegin + i
		int[] aiKeptBefore = new int[iLength + 1];
		StringBuilder strbText = new StringBuilder(iLength);
		int i = 0;
		for (char c = itSource.first(); c != CharacterIterator.DONE; c = itSource.next(), i++)
		{
			aiKeptBefore[i] = strbText.length();
			if (c != c2Remove)
				strbText.append(c);
		}
		// The extra last entry maps the end of the text. For example, "a-b" without '-' gives [0,
		// 1, 1, 2].
		aiKeptBefore[iLength] = strbText.length();

		AttributedString result = new AttributedString(strbText.toString());
		// An empty result takes no attributes, since adding an attribute needs a non-empty range.
		if (strbText.length() == 0)
			return result.getIterator();

		// copy the attributes run by run, mapped to the positions in the shortened text
		int iRunStart = iBegin;
		while (iRunStart < itSource.getEndIndex())
		{
			itSource.setIndex(iRunStart);
			int iRunLimit = itSource.getRunLimit();
			int iNewStart = aiKeptBefore[iRunStart - iBegin];
			int iNewLimit = aiKeptBefore[iRunLimit - iBegin];
			// A run made only of removed characters maps to an empty range and is skipped.
			if (iNewLimit > iNewStart)
				for (Map.Entry<AttributedCharacterIterator.Attribute, Object> att : itSource.getAttributes().entrySet())
					result.addAttribute(att.getKey(), att.getValue(), iNewStart, iNewLimit);
			iRunStart = iRunLimit;
		}

		return result.getIterator();
	}
}
