package org.garvivik.util.lucene.basic;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.FieldInfo.IndexOptions;
import org.garvivik.config.AttributeConfig.IndexAttributes;

/**
 * GarviVik's built-in field types: text for all fields (analyzed with the GarviVikAnalyzer and the stop word list),
 * except the identifiers and flags, which are kept as they are (one exact term), the dates, which are numbers, and the
 * page count. The types from config/fields.json are put over these.
 */
public class GarviVikDefaultFieldConfig extends FieldConfig
{
	public GarviVikDefaultFieldConfig()
	{
		// The stop word path is relative to the program's base dir.
		defaultFieldType = new DynamicFieldType().setStopWords("config/german_english_stopwords.txt");

		for (String strKeywordField : new String[] { IndexAttributes.ID, IndexAttributes.SOURCE, IndexAttributes.CONTENTTYPE,
				IndexAttributes.GARVIVIK_CATEGORY, IndexAttributes.POSTPROCESSED, IndexAttributes.HAS_THUMBNAIL,
				IndexAttributes.IS_HEURISTIC_PAGE_COUNT, IndexAttributes.DOCUMENT_FREQUENCY_CLASS })
		{
			DynamicFieldType keywordType = new DynamicFieldType().setAnalyzer("org.apache.lucene.analysis.core.KeywordAnalyzer");
			// Untokenized, the whole value is one term, so exact lookups such as getDocNumber's on
			// the ID match it.
			keywordType.setTokenized(false);
			keywordType.setOmitNorms(true);
			// DOCS_ONLY stores no term frequencies; IndexAccessor falls back to document
			// frequencies where it needs totals.
			keywordType.setIndexOptions(IndexOptions.DOCS_ONLY);
			keywordType.setStoreTermVectors(false);
			keywordType.setStoreTermVectorPositions(false);
			keywordType.setStoreTermVectorOffsets(false);
			fieldName2FieldType.put(strKeywordField, keywordType);
		}

		// Values given as digits are stored as they are; other values are parsed as dates.
		fieldName2FieldType.put(IndexAttributes.MODIFIED, numberType(NumericType.LONG).setDateParsing(true));
		fieldName2FieldType.put(IndexAttributes.SIGNIFICANT_DATE, numberType(NumericType.LONG).setDateParsing(true));
		fieldName2FieldType.put(IndexAttributes.PAGE_COUNT, numberType(NumericType.INT));
	}



	protected static DynamicFieldType numberType(NumericType numericType)
	{
		DynamicFieldType numberType = new DynamicFieldType().setAnalyzer("org.apache.lucene.analysis.core.KeywordAnalyzer");
		numberType.setNumericType(numericType);
		numberType.setOmitNorms(true);
		// No norms, frequencies or term vectors: only which documents hold a value is indexed.
		numberType.setIndexOptions(IndexOptions.DOCS_ONLY);
		numberType.setStoreTermVectors(false);
		numberType.setStoreTermVectorPositions(false);
		numberType.setStoreTermVectorOffsets(false);
		return numberType;
	}
}
