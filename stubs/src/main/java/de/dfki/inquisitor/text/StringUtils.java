// Stand-in for de.dfki.inquisitor (not served): helpers for strings.
package de.dfki.inquisitor.text;

import java.text.NumberFormat;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
	/** True if the string is null, empty or only whitespace. */
	public static boolean nullOrWhitespace(String strText)
	{
		return strText == null || strText.trim().isEmpty();
	}



	/** True if the string has some character other than whitespace. */
	public static boolean notNullOrWhitespace(String strText)
	{
		return !nullOrWhitespace(strText);
	}



	/** The number with grouping separators of the default locale, e.g. 1234567 gives "1,234,567" (English) or "1.234.567" (German). */
	public static String beautifyNumber(Number number)
	{
		return NumberFormat.getNumberInstance().format(number);
	}



	/** The first match of the regular expression in the text, null if there is none. */
	public static MatchResult findFirstMatch(String strRegex, String strText)
	{
		Matcher matcher = Pattern.compile(strRegex).matcher(strText);
		return matcher.find() ? matcher.toMatchResult() : null;
	}



	/** The last match of the regular expression in the text (matches searched from the start, not overlapping), null if there is none. */
	public static MatchResult findLastMatch(String strRegex, String strText)
	{
		Matcher matcher = Pattern.compile(strRegex).matcher(strText);
		MatchResult lastMatch = null;
		while (matcher.find())
			lastMatch = matcher.toMatchResult();
		return lastMatch;
	}
}
