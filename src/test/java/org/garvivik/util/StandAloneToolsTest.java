/*
 * Checks four tools that only read or write plain files, using a per-test TemporaryFolder and no
 * index or started program. Each test writes its input, calls the tool, and compares the file or
 * map the tool produces with exact expected text.
 */
package org.garvivik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.garvivik.simple.MyCBRSimLoader;
import org.garvivik.util.wikipedia.WikipediaUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tools that need no index: WikipediaUtils, MyCBRSimLoader, CSVFileUtils, CSVLogger. */
public class StandAloneToolsTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Builds one dump page element with a title and a single revision text, ending with a newline.
	 */
	static String page(String strTitle, String strText)
	{
		return "<page><title>" + strTitle + "</title><revision><text>" + strText + "</text></revision></page>\n";
	}

	@Test
	public void wikipediaRedirectsBecomeTitlesOfTheirTarget() throws Exception
	{
		File dump = m_folder.newFile("dump.xml");
		Files.writeString(dump.toPath(), "<mediawiki>\n" + page("Berlin", "Die Hauptstadt.") + page("Spree-Athen", "#REDIRECT [[Berlin]]")
				+ page("Kategorie:Stadt", "Städte") + page("Hamburg", "#WEITERLEITUNG") + "</mediawiki>");
		WikipediaUtils.main(new String[] { dump.getPath() });
		String strOut = Files.readString(new File(m_folder.getRoot(), "redirectTitles_dump.xml").toPath());
		// The redirect's title must follow its target's title directly, and the redirect gets no
		// page of its own. The category page is dropped, while a page holding only the marker with
		// no target is kept.
		assertTrue(strOut, strOut.contains("<title>Berlin</title><title>Spree-Athen</title>"));
		assertFalse(strOut, strOut.contains("<page><title>Spree-Athen") || strOut.contains("Kategorie:"));
		assertTrue(strOut, strOut.contains("<title>Hamburg</title>"));
	}

	@Test
	public void simLoaderReadsOnlyTheTopicsFunction() throws Exception
	{
		File smf = m_folder.newFile("sim.xml");
		Files.writeString(smf.toPath(), "<SMFunctions><SMFunction model_instname=\"Topics\"><QuerySymbol symbol=\"sport\">"
				+ "<CBSymbol symbol=\"football\" sim=\"0.8\"/></QuerySymbol></SMFunction><SMFunction model_instname=\"Colours\">"
				+ "<QuerySymbol symbol=\"red\"><CBSymbol symbol=\"orange\" sim=\"0.7\"/></QuerySymbol></SMFunction></SMFunctions>");
		MyCBRSimLoader loader = new MyCBRSimLoader(smf.getPath());
		// Only the Topics function is read. "sport" maps to its case symbol, while "red", defined
		// only in Colours, maps just to itself with 1.0.
		assertEquals(Map.of("football", 0.8), loader.getSimilarValues("sport"));
		assertEquals(Map.of("red", 1.0), loader.getSimilarValues("red"));
	}

	@Test
	public void csvFileUtilsAppendsDelimitedLines() throws Exception
	{
		File csv = new File(m_folder.getRoot(), "out/table.csv");
		CSVFileUtils.createFile(csv);
		CSVFileUtils.setColumnDelimiter(';');
		CSVFileUtils.writeLine(csv, "a", "b");
		CSVFileUtils.writeLine(csv, "c");
		// createFile also makes the missing out dir. Each writeLine joins its values with ';' and
		// ends with a newline.
		assertEquals("a;b\nc\n", Files.readString(csv.toPath()));
	}

	@Test
	public void csvLoggerFormatsNumbersAndKeepsOtherValues() throws Exception
	{
		File csv = new File(m_folder.getRoot(), "log.csv");
		CSVLogger.setNumberFormatter(java.text.NumberFormat.getNumberInstance(java.util.Locale.US));
		CSVLogger.setActiveFile(csv, true);
		// With the US formatter, 1234.5 becomes 1,234.5. Joined with commas, the line reads
		// "run,1,234.5,true", and the Boolean is written as its text.
		CSVLogger.writeLine("run", 1234.5, Boolean.TRUE);
		assertEquals("run,1,234.5,true\n", Files.readString(csv.toPath()));
	}
}
