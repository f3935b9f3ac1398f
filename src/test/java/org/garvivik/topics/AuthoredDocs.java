/*
 * Writes each DOCS entry as an HTML file carrying title, creator and date meta tags, and sets the
 * file's modification time to that date. It then hands the folder to TestProgram.startAndIndex,
 * which starts the program and indexes it.
 */
package org.garvivik.topics;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.garvivik.TestProgram;

/**
 * A started program whose index holds nine reports with authors and dates, indexed through its service; the first three
 * are the shortest.
 */
public class AuthoredDocs
{
	/** title | dc:creator | date (also the file's modification date) */
	static final String[] DOCS = { "Neuronale Netze in der Medizin|Anna Berg, Carl Dorn|20190315",
			"Neuronale Netze für Einsteiger|Anna Berg and Eva Falk|20190620", "Neuronale Netze übersetzen Texte|Carl Dorn, Eva Falk|20200110",
			"Klimawandel lässt Gletscher schmelzen|Gero Hahn, Ina Jost|20210203", "Klimawandel und steigender Meeresspiegel|Ina Jost|20210408",
			"Klimawandel in den Alpen|Gero Hahn|20210909", "Fußball Bundesliga Spieltag|Karl Lang, Lea Mohr|20200901",
			"Fußball Bundesliga Transfers|Lea Mohr|20201012", "Fußball Bundesliga Saisonende|Karl Lang|20211101" };

	public static void start() throws Exception
	{
		File dir = TestProgram.workingDir("authoredDocs");
		File docs = new File(dir, "docs");
		docs.mkdirs();
		for (int i = 0; i < DOCS.length; i++)
		{
			// split takes a regex, so the bar is escaped; each entry yields the title, the
			// creators and a yyyyMMdd date.
			String[] doc = DOCS[i].split("\\|");
			File file = new File(docs, "doc" + i + ".html");
			// The charset meta makes the umlauts and ß be read as written. The bodies of the first
			// three reports (i < 3) stop after "Ein Bericht", while the rest go on.
			Files.writeString(file.toPath(), "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>" + doc[0]
					+ "</title><meta name=\"dc:creator\" content=\"" + doc[1] + "\"><meta name=\"date\" content=\"" + doc[2]
					+ "\"></head><body>Ein Bericht" + (i < 3 ? "." : " aus dem Sport und dem Klima.") + "</body></html>");
			// SimpleDateFormat parses in the default time zone, so the file time is local midnight
			// of the given day.
			file.setLastModified(new SimpleDateFormat("yyyyMMdd").parse(doc[2]).getTime());
		}
		TestProgram.startAndIndex(docs);
	}
}
