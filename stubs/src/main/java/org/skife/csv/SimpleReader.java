// Stand-in for org.skife.csv (not served): a CSVReader handing the parsing on to opencsv's CSVParser.
package org.skife.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import au.com.bytecode.opencsv.CSVParser;

public class SimpleReader implements CSVReader
{
	protected char m_cEscape = CSVParser.DEFAULT_ESCAPE_CHARACTER;
	protected String m_strCommentStart = null;
	protected char m_cQuote = CSVParser.DEFAULT_QUOTE_CHARACTER;
	protected char m_cSeparator = CSVParser.DEFAULT_SEPARATOR;
	protected boolean m_bTrim = false;

	public void setEscapeCharacter(char cEscape)
	{
		m_cEscape = cEscape;
	}

	public void setLineCommentIndicator(String strCommentStart)
	{
		m_strCommentStart = strCommentStart;
	}

	public void setQuoteCharacters(char[] caQuotes)
	{
		m_cQuote = caQuotes.length == 0 ? CSVParser.NULL_CHARACTER : caQuotes[0];
	}

	public void setSeperator(char cSeparator)
	{
		m_cSeparator = cSeparator;
	}

	public void setTrim(boolean bTrim)
	{
		m_bTrim = bTrim;
	}

	public void parse(Reader reader, ReaderCallback callback) throws IOException
	{
		CSVParser parser = new CSVParser(m_cSeparator, m_cQuote, m_cEscape, false, m_bTrim);
		BufferedReader lineReader = new BufferedReader(reader);
		String[] straRow = null;
		String strLine;
		while ((strLine = lineReader.readLine()) != null)
		{
			if (!parser.isPending())
			{
				if (m_strCommentStart != null && m_strCommentStart.length() != 0 && strLine.startsWith(m_strCommentStart)) continue;
				if (strLine.trim().length() == 0)
				{
					callback.onRow(new String[0]);
					continue;
				}
			}
			// a quoted cell may go on in the next lines: the parser keeps it pending
			String[] straPart = parser.parseLineMulti(strLine);
			if (straRow == null) straRow = straPart;
			else
			{
				String[] straJoined = new String[straRow.length + straPart.length];
				System.arraycopy(straRow, 0, straJoined, 0, straRow.length);
				System.arraycopy(straPart, 0, straJoined, straRow.length, straPart.length);
				straRow = straJoined;
			}
			if (parser.isPending()) continue;
			if (m_bTrim) for (int i = 0; i < straRow.length; i++)
				straRow[i] = straRow[i].trim();
			callback.onRow(straRow);
			straRow = null;
		}
		lineReader.close();
	}
}
