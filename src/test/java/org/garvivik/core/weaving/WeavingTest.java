/*
 * Runs the class weaver's main once before any test, then checks two things. First, that the
 * weaver has just rewritten the woven Lucene Query class. Second, that the main of the term
 * relevances collector prints a count of 2 when it is pointed at a fresh index of four documents.
 */
package org.garvivik.core.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

/** The weaver's main runs first, as the term relevances need the woven Lucene classes. */
public class WeavingTest
{
	/**
	 * This is taken when the class loads, before weave runs, so a Query.class written by that run
	 * carries a later time.
	 */
	static long s_lStart = System.currentTimeMillis();

	@BeforeClass
	public static void weave() throws Exception
	{
		GarviVikClassWeaver.main(new String[0]);
	}

	@Test
	public void weaverMainWritesTheWovenClasses()
	{
		// The file time may lie up to 2000 ms before the start, so a coarse file-time resolution
		// still passes.
		assertTrue(new File("weavedClasses/org/apache/lucene/search/Query.class").lastModified() >= s_lStart - 2000);
	}

	@Test
	public void termRelevancesCollectorMainPrintsTheHitCount() throws Exception
	{
		File index = Files.createTempDirectory("index").toFile();
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(Version.LUCENE_4_9, new StandardAnalyzer(Version.LUCENE_4_9))))
		{
			// Of the four rows, only two are both in category files and not post-processed; the
			// expected output of 2 equals that count.
			for (String[] astrCategoryAndPostProcessed : new String[][] { { "files", "false" }, { "files", "true" }, { "web", "false" }, { "files", "false" } })
			{
				Document doc = new Document();
				// StringField values are indexed as single untokenized terms, so the collector
				// sees "files" and "false" exactly as written.
				doc.add(new StringField("garvivikCategory", astrCategoryAndPostProcessed[0], Field.Store.YES));
				doc.add(new StringField("isPostProcessed", astrCategoryAndPostProcessed[1], Field.Store.YES));
				writer.addDocument(doc);
			}
		}
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Standard out is swapped for a buffer so that the line printed by main can be compared,
		// and the finally block restores it even if main throws.
		System.setOut(new PrintStream(baos, true));
		try
		{
			TermRelevancesCollector.main(new String[] { index.getPath() });
		}
		finally
		{
			System.setOut(out);
		}
		// trim drops the line ending that println adds.
		assertEquals("2", baos.toString().trim());
	}
}
