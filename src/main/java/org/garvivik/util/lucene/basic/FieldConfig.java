package org.garvivik.util.lucene.basic;

import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Field;

import com.google.gson.Gson;

/**
 * The field types of an index: one per field name, and a default type for all other fields. Read from JSON like<br>
 * <code>{"defaultFieldType": {...}, "fieldName2FieldType": {"leechId": {"tokenized": false, "analyzer":
 * "org.apache.lucene.analysis.core.KeywordAnalyzer"}, ...}}</code><br>
 * with the field types as described in {@link DynamicFieldType}.
 */
public class FieldConfig
{
	/** the type of fields without an own type; null if not given */
	public DynamicFieldType defaultFieldType;

	/**
	 * fromJson never leaves this null; getFieldType relies on that.
	 */
	public HashMap<String, DynamicFieldType> fieldName2FieldType = new HashMap<String, DynamicFieldType>();



	/**
	 * @return an analyzer that analyzes each field with the analyzer of its type
	 */
	public Analyzer createAnalyzer()
	{
		HashMap<String, Analyzer> hsFieldName2Analyzer = new HashMap<String, Analyzer>();
		for (String strFieldName : fieldName2FieldType.keySet())
			hsFieldName2Analyzer.put(strFieldName, fieldName2FieldType.get(strFieldName).createAnalyzer());
		// Without a default type, a fresh DynamicFieldType supplies the analyzer through its
		// default class name.
		return new PerFieldAnalyzerWrapper(getFieldType(null).createAnalyzer(), hsFieldName2Analyzer);
	}



	/**
	 * @return a field with the value, of the attribute's type; null if the value does not fit the type
	 */
	public Field createField(String strAttName, String strAttValue)
	{
		return getFieldType(strAttName).createField(strAttName, strAttValue);
	}



	/**
	 * Replaces this configuration's content by the one given as JSON.
	 */
	public void fromJson(String strJson)
	{
		// A null result, as for JSON null, clears both the default type and the field types.
		FieldConfig read = new Gson().fromJson(strJson, FieldConfig.class);
		defaultFieldType = read == null ? null : read.defaultFieldType;
		// JSON without field types would leave the map null, so an empty map replaces it and
		// lookups never fail.
		fieldName2FieldType = read == null || read.fieldName2FieldType == null ? new HashMap<String, DynamicFieldType>() : read.fieldName2FieldType;
	}



	/**
	 * @return the type of the attribute: its own type, else the default type
	 */
	public DynamicFieldType getFieldType(String strAttName)
	{
		DynamicFieldType fieldType = strAttName == null ? null : fieldName2FieldType.get(strAttName);
		if (fieldType != null) return fieldType;
		// Without a default type each call gets a new instance, so changes made to it are not
		// kept.
		return defaultFieldType != null ? defaultFieldType : new DynamicFieldType();
	}
}
