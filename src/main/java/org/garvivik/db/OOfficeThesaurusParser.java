package org.garvivik.db;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OpenOffice thesaurus (.dat) file entry by entry. The first line names the file's
 * encoding; each entry is a line "term|number of meanings" followed by one line per meaning:
 * "(part of speech)|related term|related term (description)|...".
 */
public class OOfficeThesaurusParser {

  public static class Term {
    public String term;
    /** the text in brackets after the term, e.g. "generic term"; null if there is none */
    public String description;
  }

  /** the related terms of one meaning */
  public static class TermGroup {
    public String partOfSpeech;
    public List<Term> terms = new ArrayList<Term>();
  }

  public static class TermDataSet {
    public String term;
    public List<TermGroup> termGroups = new ArrayList<TermGroup>();
  }

  protected BufferedReader m_reader;
  protected TermDataSet m_currentTermDataSet = null;

  public OOfficeThesaurusParser(File fThesaurus) throws IOException {
    InputStream stream = new BufferedInputStream(new FileInputStream(fThesaurus));
    // the encoding line itself is plain ASCII
    ByteArrayOutputStream encodingLine = new ByteArrayOutputStream();
    int iByte;
    // The first line is read byte by byte from the raw stream, not through a reader. A reader
    // would read ahead with an unknown charset. The reader created below then starts exactly at
    // the byte after the newline.
    while ((iByte = stream.read()) != -1 && iByte != '\n') {
      encodingLine.write(iByte);
    }
    // trim removes the '\r' of a CRLF line end and surrounding blanks. An encoding name the JVM
    // does not know makes the constructor fail with an UnsupportedEncodingException.
    m_reader = new BufferedReader(new InputStreamReader(stream, encodingLine.toString("US-ASCII").trim()));
  }

  /**
   * Reads the next entry.
   * @return false at the end of the file
   */
  public boolean next() throws IOException {
    String strLine = m_reader.readLine();
    // Blank lines between entries are skipped. Blank lines at the end of the file just lead to the
    // false return below.
    while (strLine != null && strLine.trim().length() == 0) {
      strLine = m_reader.readLine();
    }
    if (strLine == null) {
      m_currentTermDataSet = null;
      return false;
    }
    // The last '|' separates the count, so a term containing '|' keeps it. For example, "cat|2"
    // gives term "cat" and two meaning lines to follow.
    int iSeparator = strLine.lastIndexOf('|');
    TermDataSet termDataSet = new TermDataSet();
    termDataSet.term = strLine.substring(0, iSeparator);
    int iMeanings = Integer.parseInt(strLine.substring(iSeparator + 1).trim());
    for (int i = 0; i < iMeanings; i++) {
      // The file must hold as many meaning lines as the header counts. An early end of file gives
      // null here. split drops trailing empty fields, so "(noun)|" yields a group without terms.
      String[] straFields = m_reader.readLine().split("\\|");
      TermGroup termGroup = new TermGroup();
      // Strips one pair of enclosing brackets, e.g. "(noun)" becomes "noun". Text without them is
      // kept as is.
      termGroup.partOfSpeech = straFields[0].replaceAll("^\\((.*)\\)$", "$1");
      for (int j = 1; j < straFields.length; j++) {
        Term term = new Term();
        // For example, "feline (generic term)" gives term "feline" and description "generic term".
        // "a (b" has no closing bracket, so it stays one term with a null description.
        int iBracket = straFields[j].indexOf(" (");
        if (iBracket >= 0 && straFields[j].endsWith(")")) {
          term.term = straFields[j].substring(0, iBracket);
          term.description = straFields[j].substring(iBracket + 2, straFields[j].length() - 1);
        }
        else {
          term.term = straFields[j];
        }
        termGroup.terms.add(term);
      }
      termDataSet.termGroups.add(termGroup);
    }
    m_currentTermDataSet = termDataSet;
    return true;
  }

  /**
   * @return the entry read by the last call of next()
   */
  public TermDataSet getCurrentTermDataSet() {
    return m_currentTermDataSet;
  }

  public void close() throws IOException {
    m_reader.close();
  }
}
