package org.garvivik.util.lucene.basic;

import de.dfki.inquisitor.text.DateParser;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.util.Version;
import org.garvivik.util.DateUtils;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * A Lucene field type that also knows the analyzer for the field's values and whether the values are dates. As JSON
 * (see {@link FieldConfig#fromJson(String)}), it has the keys of Lucene's FieldType (indexed, stored, tokenized,
 * storeTermVectors, storeTermVectorPositions, storeTermVectorOffsets, omitNorms, indexOptions, numericType,
 * numericPrecisionStep) plus "analyzer" (a class name), "stopWords" (a file path) and "dateParsing"; missing keys keep the values of
 * {@link #DynamicFieldType()}.
 */
public class DynamicFieldType extends FieldType
{
	/** one analyzer instance per class name and stop word file; analyzers can be shared between threads */
	protected static final ConcurrentHashMap<String, Analyzer> m_hsClassName2Analyzer = new ConcurrentHashMap<String, Analyzer>();

	/** class name of the analyzer for the field's values */
	protected String analyzer = "org.garvivik.util.lucene.GarviVikAnalyzer";

	/**
	 * the stop word file (one word a line) given to the analyzer's constructor, a path relative to the program's base
	 * dir; null: the analyzer's no-arg constructor is used
	 */
	protected String stopWords;

	/**
	 * true: the values are dates, stored as the long numbers of {@link DateUtils#date2Number(Date)}; values given as
	 * numbers are taken as they are, other values are parsed as dates
	 */
	protected boolean dateParsing = false;



	/**
	 * An indexed, stored and tokenized text field with term vectors (with positions and offsets).
	 */
	public DynamicFieldType()
	{
		// Gson calls this constructor before it fills in the JSON keys, which is why missing keys
		// keep these values. The JSON keys are the field names, so renaming a field changes the
		// format.
		setIndexed(true);
		setStored(true);
		setTokenized(true);
		setStoreTermVectors(true);
		setStoreTermVectorPositions(true);
		setStoreTermVectorOffsets(true);
	}



	/**
	 * @return the analyzer of the field, or a StandardAnalyzer if the configured one can not be created
	 */
	public Analyzer createAnalyzer()
	{
		// The key is the class name, plus "|" and the stop word path if one is set. Types with
		// equal keys share one instance, and a failed creation caches the StandardAnalyzer, so it
		// is not retried.
		return m_hsClassName2Analyzer.computeIfAbsent(analyzer + (stopWords == null ? "" : "|" + stopWords), strKey -> {
			try
			{
				Class<?> analyzerClass = Class.forName(analyzer);
				File fStopWords = stopWords == null ? null : new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(stopWords));
				// With an existing stop word file the class needs a public File constructor.
				// Without one, the outer catch returns the StandardAnalyzer, and the no-arg
				// constructor is not tried.
				if (fStopWords != null && fStopWords.isFile()) return (Analyzer) analyzerClass.getConstructor(File.class).newInstance(fStopWords);
				if (fStopWords != null) Logger.getLogger(DynamicFieldType.class.getName()).warning("stop word file '" + fStopWords + "' not found");
				try
				{
					return (Analyzer) analyzerClass.getConstructor().newInstance();
				}
				catch (NoSuchMethodException e)
				{
					// For analyzers whose public constructor takes only a Version.
					return (Analyzer) analyzerClass.getConstructor(Version.class).newInstance(Version.LUCENE_4_9);
				}
			}
			catch (Exception | LinkageError e)
			{
				Logger.getLogger(DynamicFieldType.class.getName()).log(Level.WARNING,
						"can not create analyzer '" + analyzer + "', will use the StandardAnalyzer", e);
				return new StandardAnalyzer(Version.LUCENE_4_9);
			}
		});
	}



	/**
	 * @return a field of this type with the value, null if the value is null or is no valid number (or date) for a
	 *         numeric type
	 */
	public Field createField(String strName, String strValue)
	{
		if (strValue == null) return null;
		// Non-numeric types keep the value untrimmed, empty strings included.
		if (numericType() == null) return new Field(strName, strValue, this);

		String strNumber = strValue.trim();
		// Only an optional minus followed by digits is taken as a number. Anything else, "1.5"
		// included, goes to the date parser and is read in GMT.
		if (dateParsing && !strNumber.matches("-?\\d+"))
		{
			Date date = DateParser.parseDateString(strNumber, TimeZone.getTimeZone("GMT"));
			if (date == null) return null;
			// The date's long number then goes through the numeric parse below; for an INT type, a
			// value beyond the int range fails there and gives null.
			strNumber = String.valueOf(DateUtils.date2Number(date));
		}
		try
		{
			switch (numericType())
			{
				case INT:
					return new IntField(strName, Integer.parseInt(strNumber), this);
				case LONG:
					return new LongField(strName, Long.parseLong(strNumber), this);
				case FLOAT:
					return new FloatField(strName, Float.parseFloat(strNumber), this);
				// Covers DOUBLE, the remaining numeric type.
				default:
					return new DoubleField(strName, Double.parseDouble(strNumber), this);
			}
		}
		catch (NumberFormatException e)
		{
			// Logged at FINE only; the caller just sees null.
			Logger.getLogger(DynamicFieldType.class.getName()).fine("'" + strValue + "' is no number for field " + strName);
			return null;
		}
	}



	public boolean getDateParsing()
	{
		return dateParsing;
	}



	public DynamicFieldType setAnalyzer(String strAnalyzerClassName)
	{
		analyzer = strAnalyzerClassName;
		return this;
	}



	public DynamicFieldType setStopWords(String strStopWordFilePath)
	{
		stopWords = strStopWordFilePath;
		return this;
	}



	public DynamicFieldType setDateParsing(boolean bDateParsing)
	{
		dateParsing = bDateParsing;
		return this;
	}
}
