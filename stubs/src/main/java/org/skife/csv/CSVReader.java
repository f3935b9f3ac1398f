// Stand-in for org.skife.csv (not served): the parser settings and the callback-driven parse its callers use.
package org.skife.csv;

import java.io.IOException;
import java.io.Reader;

public interface CSVReader
{
	public void setEscapeCharacter(char cEscape);

	/** lines starting with this text are skipped */
	public void setLineCommentIndicator(String strCommentStart);

	/** the first character quotes cells; none: cells are not quoted */
	public void setQuoteCharacters(char[] caQuotes);

	public void setSeperator(char cSeparator);

	/** true: white space around the cells is dropped */
	public void setTrim(boolean bTrim);

	/** reads all rows of the reader and hands each to the callback */
	public void parse(Reader reader, ReaderCallback callback) throws IOException;
}
