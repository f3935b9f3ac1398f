// Stand-in for the org.kafkaRCP platform (not served): the platform's constants, as its callers use them.
package org.kafkaRCP.core;

import java.io.File;

public class KafkaRCPConstants
{
	/** The platform's base dir: the system property kafkaRCP.baseDir, else the working dir. */
	public static String getKafkaBaseDir()
	{
		return new File(System.getProperty("kafkaRCP.baseDir", System.getProperty("user.dir"))).getAbsolutePath();
	}

	/** Resolves a relative path against the platform's base dir; an absolute path stays as it is. */
	public static String addKafkaBaseDir2RelativePath(String strPath)
	{
		if (new File(strPath).isAbsolute()) return strPath;
		return new File(getKafkaBaseDir(), strPath).getPath();
	}
}
