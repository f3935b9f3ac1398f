// Stand-in for de.dfki.inquisitor (not served): helpers for exceptions.
package de.dfki.inquisitor.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils
{
	/** The throwable's stack trace, with its causes, as printStackTrace() writes it. */
	public static String createStackTraceString(Throwable throwable)
	{
		if (throwable == null) return "null";
		StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter, true));
		return stringWriter.toString();
	}
}
