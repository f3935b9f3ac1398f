// Stand-in for org.artofsolving.jodconverter (not served): no office process is kept running; start
// checks that the office program's headless converter can be run at all.
package org.artofsolving.jodconverter.office;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OfficeManager
{
	final String m_strOfficeExec;

	boolean m_bStarted = false;

	OfficeManager(String strOfficeExec)
	{
		m_strOfficeExec = strOfficeExec;
	}

	public String getOfficeExec()
	{
		return m_strOfficeExec;
	}

	/** @throws IllegalStateException when the office program can not be run */
	public void start()
	{
		try
		{
			Process process = new ProcessBuilder(m_strOfficeExec, "--version").redirectErrorStream(true).start();
			if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
				throw new IllegalStateException("office program '" + m_strOfficeExec + "' does not answer");
			m_bStarted = true;
		}
		catch (IOException | InterruptedException e)
		{
			throw new IllegalStateException("office program '" + m_strOfficeExec + "' can not be started: " + e.getMessage(), e);
		}
	}

	public void stop()
	{
		// Only clears the flag; JODConverter's stop also ends the office processes.
		m_bStarted = false;
	}

	public boolean isRunning()
	{
		return m_bStarted;
	}
}
