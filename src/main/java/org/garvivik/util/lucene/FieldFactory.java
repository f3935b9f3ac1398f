/*
 * Builds Lucene fields from attribute name/value pairs through one shared field configuration, set
 * up once when the class loads. Built-in defaults come first, then entries from a JSON file at
 * config/fields.json under the base directory override them.
 */
package org.garvivik.util.lucene;

import de.dfki.inquisitor.file.FileUtilz;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Field;
import org.garvivik.util.lucene.basic.GarviVikDefaultFieldConfig;
import org.garvivik.util.lucene.basic.FieldConfig;
import org.kafkaRCP.core.KafkaRCPConstants;

public class FieldFactory {

	static protected FieldConfig m_fieldConfig;

	static {
		try {
			m_fieldConfig = new GarviVikDefaultFieldConfig();
			FieldConfig fieldConfigFromJson = new FieldConfig();
			String strJson = FileUtilz.file2String(KafkaRCPConstants
					.addKafkaBaseDir2RelativePath("config/fields.json"));
			fieldConfigFromJson.fromJson(strJson);
			// The JSON default type replaces the built-in one only when present, and per-field
			// JSON types overwrite built-in ones of the same name.
			if (fieldConfigFromJson.defaultFieldType != null) {
				m_fieldConfig.defaultFieldType = fieldConfigFromJson.defaultFieldType;
			}
			m_fieldConfig.fieldName2FieldType
					.putAll(fieldConfigFromJson.fieldName2FieldType);
		} catch (Exception e) {
			Logger.getLogger(FieldFactory.class.getName()).log(Level.SEVERE,
					"Error", e);
		}

	}

	public static Field createField(String strAttName, String strAttValue) {
		return m_fieldConfig.createField(strAttName, strAttValue);
	}

}
