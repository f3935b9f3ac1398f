// Stand-in for de.dfki.inquisitor (not served): runs an external process and kills it when it takes longer than a time-out.
package de.dfki.inquisitor.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external process and waits for its end, at most the time-out; a process still running then is killed. The
 * process's output (stdout and stderr, merged) is read while it runs, so it can not block on a full pipe.
 */
public class TimeOutProcessStarter
{
	protected Process m_process;

	protected final ByteArrayOutputStream m_baosOutput = new ByteArrayOutputStream();



	/**
	 * Starts the command and waits until it ends, at most lTimeOutMillis (killed then, its exit value is not 0).
	 * 
	 * @param lTimeOutMillis the time-out in milliseconds
	 * @param bPrintOutput also echo the process's output to System.out
	 * @param bKeepOutput keep the process's output for {@link #getOutput()}
	 * @param straCommand the program and its arguments
	 * @return the exit value of the process
	 */
	public int exec(long lTimeOutMillis, boolean bPrintOutput, boolean bKeepOutput, String... straCommand) throws IOException, InterruptedException
	{
		m_baosOutput.reset();
		m_process = new ProcessBuilder(straCommand).redirectErrorStream(true).start();
		m_process.getOutputStream().close();

		Thread outputReader = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try (InputStream in = m_process.getInputStream())
			{
				int iRead;
				while ((iRead = in.read(buffer)) >= 0)
				{
					if (bKeepOutput) synchronized (m_baosOutput)
					{
						m_baosOutput.write(buffer, 0, iRead);
					}
					if (bPrintOutput)
					{
						OutputStream out = System.out;
						out.write(buffer, 0, iRead);
						out.flush();
					}
				}
			}
			catch (IOException e)
			{
				// the stream ends with the process
			}
		}, "TimeOutProcessStarter output reader");
		outputReader.setDaemon(true);
		outputReader.start();

		if (!m_process.waitFor(lTimeOutMillis, TimeUnit.MILLISECONDS))
		{
			m_process.destroyForcibly();
			m_process.waitFor();
		}
		outputReader.join(1000);
		return m_process.exitValue();
	}



	/** The process of the last {@link #exec}, ended by then. */
	public Process getProcess()
	{
		return m_process;
	}



	/** The output (stdout and stderr) of the last {@link #exec}, if it was kept; else an empty string. */
	public String getOutput()
	{
		synchronized (m_baosOutput)
		{
			return new String(m_baosOutput.toByteArray(), Charset.defaultCharset());
		}
	}
}
