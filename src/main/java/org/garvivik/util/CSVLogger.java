/*
 * Appends rows of mixed-type values to the one active CSV file set by setActiveFile, which must be
 * called before writeLine. The formatters, delimiter and active file are static, so all callers
 * share one target and one set of settings. writeLine opens the file in append mode on each call
 * and turns each value into text through writeObjectToFile.
 */
package org.garvivik.util;

import de.dfki.inquisitor.exceptions.ExceptionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;

public class CSVLogger
{
	private static NumberFormat ms_numberFormatter = NumberFormat.getNumberInstance();
	private static DateFormat ms_dateFormatter = DateFormat.getDateTimeInstance();
	private static char ms_cColumnDelimiter = ',';
	
	private static File ms_fActiveFile;
	
	
	public static void setNumberFormatter( NumberFormat numberFormat )
	{
		if (numberFormat != null)
		{
			ms_numberFormatter = numberFormat;
		}
	}
	
	
	public static void setDateFormatter( DateFormat dateFormat )
	{
		if (dateFormat != null)
		{
			ms_dateFormatter = dateFormat;
		}
	}
	
	
	public static void setColumnDelimiter( char delimiter )
	{
		ms_cColumnDelimiter = delimiter;
	}
	
	
	/**
	 * Recreates the file empty when createNewFile is true or the file is missing; otherwise new
	 * rows go after the existing content.
	 */
	public static void setActiveFile( File fFilePath, boolean createNewFile ) throws IOException
	{
		if (createNewFile || !fFilePath.exists())
		{
			fFilePath.delete();
            fFilePath.getAbsoluteFile().getParentFile().mkdirs();
			fFilePath.createNewFile();
		}
			
		ms_fActiveFile = fFilePath;		
	}
	
	
	public static void writeLine( Object... columns )
	{
		FileWriter writer = null;
		
		try
		{
			writer = new FileWriter(ms_fActiveFile, true);
			
			for (int i = 0; i < columns.length; i++)
			{
				writeObjectToFile(writer, columns[i]);
				
				if (i == columns.length - 1)
				{
					writer.append('\n');
				}
				else
				{
					writer.append(ms_cColumnDelimiter);
				}
			}
			
			writer.close();
		}
		catch (Exception e)
		{
			ExceptionUtils.createStackTraceString(e);
		}
	}
	
	
	/**
	 * Strings are written as is. Other values go first to the number formatter, which throws
	 * IllegalArgumentException for non-numbers, then to the date formatter, and last to toString.
	 */
	private static void writeObjectToFile( Writer writer, Object columnValue ) throws IOException
	{
		if (columnValue instanceof String)
		{
			writer.append((String) columnValue);
		}
		else
		{
			try
			{
				writer.append(ms_numberFormatter.format(columnValue));
			}
			catch (IllegalArgumentException e)
			{
				try
				{
					writer.append(ms_dateFormatter.format(columnValue));
				}
				catch (IllegalArgumentException e1)
				{
					writer.append(columnValue.toString());
				}
			}
		}
	}
}
