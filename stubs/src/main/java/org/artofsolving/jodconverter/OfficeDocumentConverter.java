// Stand-in for org.artofsolving.jodconverter (not served): converts a document with the office
// program's own headless converter ("soffice --headless --convert-to <target type>").
package org.artofsolving.jodconverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.artofsolving.jodconverter.office.OfficeManager;

public class OfficeDocumentConverter
{
	final OfficeManager m_officeManager;

	public OfficeDocumentConverter(OfficeManager officeManager)
	{
		m_officeManager = officeManager;
	}

	/** Converts the input file into the output file; the output file's extension names the target type. */
	public void convert(File fInput, File fOutput)
	{
		if (!m_officeManager.isRunning()) throw new IllegalStateException("office manager not started");
		String strOutName = fOutput.getName();
		String strTargetType = strOutName.substring(strOutName.lastIndexOf('.') + 1);
		try
		{
			File fOutDir = Files.createTempDirectory("officeConversion").toFile();
			File fProfileDir = Files.createTempDirectory("officeProfile").toFile();
			// Each call runs its own headless office process with a fresh profile dir and waits up
			// to 120 seconds, whereas JODConverter passes the conversion to an office process that
			// the OfficeManager started and keeps running.
			Process process = new ProcessBuilder(m_officeManager.getOfficeExec(), "-env:UserInstallation=" + fProfileDir.toURI(),
					"--headless", "--convert-to", strTargetType, "--outdir", fOutDir.getPath(), fInput.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!process.waitFor(120, TimeUnit.SECONDS))
			{
				process.destroyForcibly();
				throw new IllegalStateException("conversion of " + fInput + " timed out");
			}
			String strInName = fInput.getName();
			int iDot = strInName.lastIndexOf('.');
			File fConverted = new File(fOutDir, (iDot > 0 ? strInName.substring(0, iDot) : strInName) + "." + strTargetType);
			if (!fConverted.exists()) throw new IllegalStateException("conversion of " + fInput + " failed");
			Files.move(fConverted.toPath(), fOutput.toPath(), StandardCopyOption.REPLACE_EXISTING);
			org.apache.commons.io.FileUtils.deleteQuietly(fOutDir);
			org.apache.commons.io.FileUtils.deleteQuietly(fProfileDir);
		}
		catch (IOException | InterruptedException e)
		{
			throw new IllegalStateException("conversion of " + fInput + " failed: " + e.getMessage(), e);
		}
	}
}
