/*
 * Imports rows from one or more CSV files into Lucene indexes, one document per data row.
 * performImport reads the importer configuration and, for each csvFile entry, builds a parser from
 * that entry's description, opens an index writer and passes every parsed row to the inner
 * callback. The callback and the importer share the writer, the current line index and the written
 * count, and these are reset before each file is parsed. When the description has sourceColumnName
 * keys, the first row is read as a header that maps column names to positions; sourceColumnIndex
 * entries map cells by zero-based position.
 */
package org.garvivik.index.importer;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import org.garvivik.util.lucene.basic.IndexAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.skife.csv.CSVReader;
import org.skife.csv.ReaderCallback;
import org.skife.csv.SimpleReader;

public class CSVImporter
{
	/**
	 * Zero-based index of the row the callback is handling; row 0 is the header when column names
	 * are configured. It is incremented in onRow's finally block, so empty or failing rows still
	 * count.
	 */
	int m_iLineIndex = 0;
	/**
	 * Documents added for the current file, used for progress logging and the final report.
	 */
	int m_writtenEntryCount = 0;
	/**
	 * Writer for the current file's index; it is set here and used by the callback.
	 */
	IndexWriter m_writer;

	public static void main(String[] args) throws Exception
	{
		// The empty default path is used for any csvFile entry whose description has no
		// targetLuceneIndexPath.
		new CSVImporter().performImport("");
	}

	public void performImport(String strDefaultIndexPath) throws Exception
	{
		MultiValueConfiguration config = new MultiValueConfiguration(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/csvImporter.conf")));

		for (ConfigurationValue cvCSVPath : config.get("csvFile"))
		{
			//name, path etc of the csv file
			String strCSVPath = cvCSVPath.getAsString();
			MultiValueConfiguration csvConfig = cvCSVPath.getDescription();
			String strEncoding = csvConfig.getUniqueAsString("encoding");
			// Only the first character of delimiter and escapeCharacter is used, while every
			// character of encapsulator becomes a quote character.
			char cDelimiter = csvConfig.getUniqueAsString("delimiter").charAt(0);
			char cEscapeCharacter = csvConfig.getUniqueAsString("escapeCharacter").charAt(0);
			String strEncapsulator = csvConfig.getUniqueAsString("encapsulator");
			String strCommentStart = csvConfig.getUniqueAsString("commentstart");
			// new Boolean(String) is true only for "true" in any letter case; any other value,
			// including null, gives false.
			boolean bIgnoreLeadingWhitespace = new Boolean(csvConfig.getUniqueAsString("ignoreLeadingWhitespace")).booleanValue();
			String strLuceneIndexPath = csvConfig.getFirstAsString("targetLuceneIndexPath");
			if (strLuceneIndexPath == null) strLuceneIndexPath = strDefaultIndexPath;
			
			Logger.getLogger(this.getClass().getName()).info("Will import csv file '" + strCSVPath + "' to index '" + strLuceneIndexPath + "'" );
			// A missing file is logged and skipped, and the remaining files are still imported.
			if (!new File(strCSVPath).exists())
			{
				Logger.getLogger(this.getClass().getName()).severe("csv file '" + strCSVPath + "' not found");
				continue;
			}
			// Having any sourceColumnName key is what marks the first row as a header.
			boolean bFirstLineExists = csvConfig.containsKey("sourceColumnName");
			LuceneIndexSet luceneIndexSet = new LuceneIndexSet("defaultIndexSet", strLuceneIndexPath);

			try
			{// open index/writer
				m_writer = IndexAccessor.getIndexWriter(luceneIndexSet.getDefaultIndexPath(), LuceneIndexSet.getGarviVikAnalyzer());

				// A fresh map for each file, filled by the callback from that file's header row.
				HashMap<String, Integer> hsColumnName2ColumnIndex = new HashMap<String, Integer>();
				Reader csvReader = new InputStreamReader(new FileInputStream(strCSVPath), strEncoding);
				CSVReader csvParser = new SimpleReader();
				csvParser.setEscapeCharacter(cEscapeCharacter);
				csvParser.setLineCommentIndicator(strCommentStart);
				csvParser.setQuoteCharacters(strEncapsulator.toCharArray());
				csvParser.setSeperator(cDelimiter);
				csvParser.setTrim(bIgnoreLeadingWhitespace);
				// Reset before parsing because the callback reads these fields; without the reset,
				// a second file's first row would not be treated as its header.
				m_iLineIndex = 0;
				m_writtenEntryCount = 0;
				csvParser.parse(csvReader, new MyReaderCallback(csvConfig, bFirstLineExists, hsColumnName2ColumnIndex));
				Logger.getLogger(this.getClass().getName()).info("Import is finished. " + m_writtenEntryCount + " entries imported");
			}
			finally
			{
				// Runs even when parsing throws, so the writer is released before the next file or
				// before the exception propagates.
				if (m_writer != null) IndexAccessor.releaseIndexWriter(m_writer);
			}
		}
	}

	private final class MyReaderCallback implements ReaderCallback
	{
		protected MultiValueConfiguration m_csvConfig;
		protected boolean m_firstLineExists;
		protected HashMap<String, Integer> m_hsColumnName2ColumnIndex;

		private MyReaderCallback(MultiValueConfiguration csvConfig, boolean firstLineExists, HashMap<String, Integer> hsColumnName2ColumnIndex)
		{
			try
			{
				m_csvConfig = csvConfig;
				m_firstLineExists = firstLineExists;
				m_hsColumnName2ColumnIndex = hsColumnName2ColumnIndex;
			} catch (Exception e)
			{
				Logger.getLogger(this.getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
			}
		}

		/**
		 * For each cell of a data row, fields are added for each targetAttributeName of the first
		 * sourceColumnName entry whose header position matches, and of the first sourceColumnIndex
		 * entry with that position. For example, with header "id;name" and sourceColumnName
		 * "name", the map holds name→1, and in row "7;x" cell 1 produces the fields. Any exception
		 * is logged and only that row is lost.
		 */
		public void onRow(String[] straLine)
		{
			try
			{
				// Empty rows add no document, but the finally block still advances the line index.
				if (straLine.length == 0) return;
				Document newDoc = new Document();

				for (int iCurrentColumnIndex = 0; iCurrentColumnIndex < straLine.length; iCurrentColumnIndex++)
				{ // a cell in a row
					String strAttValue = straLine[iCurrentColumnIndex];

					if (!(m_iLineIndex == 0 && m_firstLineExists))
					{ // a data line, not the line with the column names
						if (m_firstLineExists)
							for (ConfigurationValue columnName : m_csvConfig.get("sourceColumnName"))
							{
								String strColumnName = columnName.getAsString();
								// The configured column name is looked up in the map built from
								// the header row.
								int iColumnIndex4CColumnName = m_hsColumnName2ColumnIndex.get(strColumnName).intValue();

								if (iColumnIndex4CColumnName == iCurrentColumnIndex)
								{
									for (String strAttName : columnName.getDescription().getAllAsString("targetAttributeName"))
									{ // write these cells
										Field newField = FieldFactory.createField(strAttName, strAttValue);
										// FieldFactory may return null, and such values are left
										// out of the document.
										if (newField != null) newDoc.add(newField);
									}
									// only the first matching column entry is used
									break;
								}

							}
						for (ConfigurationValue columnIndex : m_csvConfig.get("sourceColumnIndex"))
						{
							// Positions are parsed as integers; a non-numeric value throws, which
							// the catch below logs, dropping the row.
							Integer iColumnIndex = new Integer(columnIndex.getAsString());
							if (iColumnIndex.intValue() == iCurrentColumnIndex)
							{
								for (String strAttName : columnIndex.getDescription().getAllAsString("targetAttributeName"))
								{ // write these cells
									Field newField = FieldFactory.createField(strAttName, strAttValue);
									if (newField != null) newDoc.add(newField);
								}
								// only the first matching column entry is used
								break;
							}
						}
					} else
					{ // get the column/attribute names from the first line
						// If two header cells have the same name, the later column's position
						// overwrites the earlier one.
						m_hsColumnName2ColumnIndex.put(strAttValue, iCurrentColumnIndex);
					}
				}

				// The header row only fills the name map and yields no document.
				if (m_iLineIndex == 0 && m_firstLineExists) return;

				// These name and value pairs are added unchanged to every data document.
				MultiValueConfiguration staticAttVals = m_csvConfig.getFirstAsConfiguration("staticAttributeValues");
				for (Map.Entry<String, ConfigurationValue> staticAttVal : staticAttVals.entryList())
				{
					String strAttName = staticAttVal.getKey();
					String strAttValue = staticAttVal.getValue().getAsString();
					Field newField = FieldFactory.createField(strAttName, strAttValue);
					if (newField != null) newDoc.add(newField);
				}

				m_writer.addDocument(newDoc);
				m_writtenEntryCount++;
				// Progress is logged at every multiple of 1000 documents, e.g. after the 1000th
				// and 2000th.
				if (m_writtenEntryCount % 1000 == 0) if (m_iLineIndex != 0) Logger.getLogger(this.getClass().getName()).info("written " + m_writtenEntryCount + " entries");
			} catch (Exception e)
			{
				Logger.getLogger(this.getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
			} finally
			{
				m_iLineIndex++;
			}
		}
	}

}
