/*
 * Appends delimiter-separated text rows to CSV files and can reset a file to empty. The delimiter
 * and number format are static settings shared by every caller. Each writeLine call opens the file
 * in append mode, so rows pile up across calls until createFile empties the file.
 */
package org.garvivik.util;

import de.dfki.inquisitor.exceptions.ExceptionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;

public class CSVFileUtils
{
    private static NumberFormat ms_defaultNumberFormat = NumberFormat.getNumberInstance();
    private static char ms_cColumnDelimiter = ',';

    public static NumberFormat getDefaultNumberFormat()
    {
        return ms_defaultNumberFormat;
    }

    public static void setDefaultNumberFormat(NumberFormat numberFormat)
    {
        if (null != numberFormat)
        {
            ms_defaultNumberFormat = numberFormat;
        }
    }
    
	public static void setColumnDelimiter(char delimiter)
    {
        ms_cColumnDelimiter = delimiter;
    }
	
	
	/**
	 * Deletes any existing file first so createNewFile gives an empty file; missing parent
	 * directories are made in between.
	 */
	public static void createFile( File fFilePath ) throws IOException
	{
    	fFilePath.delete();
        fFilePath.getParentFile().mkdirs();
        fFilePath.createNewFile();
	}
	
	
	public static void writeLine( File csvFile, String... columns)
	{
    	// Taking the absolute path first means a bare name like "out.csv" still has a parent
    	// directory to create.
    	csvFile.getAbsoluteFile().getParentFile().mkdirs();
    	
        FileWriter writer = null;
        try
        {
        	writer = new FileWriter(csvFile, true);
        	
        	for (int i = 0; i < columns.length; i++)
            {
            	writer.append(columns[i]);
            	
                // The last column ends the row and the others get the delimiter: ("a","b") writes
                // "a,b\n", and no columns writes nothing.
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
            System.err.println(ExceptionUtils.createStackTraceString(e));
        }
	}
}
