/*
 * Starts one server on a free local port for the whole class, connects a client to it, and indexes
 * three small documents into defaultIndexSet. Every test uses that one client and index. Tests
 * that add documents or index sets delete or remove them afterwards, so the counts seen by other
 * tests stay as indexed whatever order the tests run in.
 */
package org.garvivik.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garvivik.core.GarviVikException;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the service with GarviVikServerManager in a fresh working dir and uses it through a client. */
public class GarviVikServiceTest
{
	static final String SET = "defaultIndexSet";

	static File s_workingDir;

	static GarviVikService s_service;

	@BeforeClass
	public static void startServer() throws Exception
	{
		s_workingDir = Files.createTempDirectory("garvivikService").toFile();
		System.setProperty("kafkaRCP.baseDir", s_workingDir.getPath());
		int iPort;
		// A throwaway socket on port 0 gets a free port from the system. It is closed before the
		// server binds the same number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		GarviVikServerManager.main(new String[] { "-startAsServer", String.valueOf(iPort) });
		s_service = GarviVikServiceUtils.getGarviVikService(new URI("http://127.0.0.1:" + iPort));

		File docs = new File(s_workingDir, "docs");
		docs.mkdirs();
		Files.writeString(new File(docs, "fox.txt").toPath(), "The quick brown fox jumps over the lazy dog.");
		Files.writeString(new File(docs, "fruit.txt").toPath(), "Apples and oranges are fruit.");
		Files.writeString(new File(docs, "notes.html").toPath(),
				"<html><head><title>Lucene notes</title></head><body>Lucene is a search library about the fox.</body></html>");
		// Indexes the three files. "fox" occurs in fox.txt and notes.html, so fox searches expect
		// two hits.
		s_service.index(docs.getPath(), 1, new HashMap<>(), SET);
	}

	/**
	 * Builds a multi-valued attribute map from alternating keys and values, where a repeated key
	 * appends. For example, atts("tag","a","tag","b") gives tag → [a, b].
	 */
	static Map<String, Collection<String>> atts(String... keysAndValues)
	{
		Map<String, Collection<String>> atts = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			atts.computeIfAbsent(keysAndValues[i], k -> new java.util.LinkedList<>()).add(keysAndValues[i + 1]);
		return atts;
	}

	@Test
	public void aliveTestBouncesItsNumber() throws Exception
	{
		assertEquals(42, s_service.simpleAliveTest(42));
	}

	@Test
	public void indexSetsAreAddedListedAndRemoved() throws Exception
	{
		String strIndexPath = new File(s_workingDir, "secondIndex").getPath();
		s_service.addIndexSet("second", strIndexPath, Collections.emptyList(), true);
		assertTrue(s_service.getIndexSetIds().containsAll(Arrays.asList(SET, "second")));
		// The reader and searcher URLs are expected to end with the set id plus "_reader" and
		// "_searcher".
		assertTrue(s_service.getIndexSetReaderURL("second").endsWith("second_reader"));
		assertTrue(s_service.getIndexSetSearcherURL("second").endsWith("second_searcher"));
		s_service.removeIndexSet("second");
		assertFalse(s_service.getIndexSetIds().contains("second"));
	}

	@Test
	public void indexedFolderIsSearchedWithScoresAndSorting() throws Exception
	{
		SearchResult result = s_service.search("fox", null, null, 0f, null, SET);
		assertEquals(2, result.getNumberOfHits().intValue());
		for (ScoredDocument doc : result.getTopHits())
			assertTrue(doc.getValue() > 0);

		// Sorted by leechId with the flag true, notes.html comes before fox.txt, whatever their
		// scores.
		SearchResult sorted = s_service.search("fox", null, null, 0f, null, 0, 10, "leechId", true, SET);
		assertTrue(sorted.getTopHits().get(0).getKey().endsWith("notes.html"));
		assertTrue(sorted.getTopHits().get(1).getKey().endsWith("fox.txt"));

		HashMap<String, Float> boosts = new HashMap<>();
		boosts.put("apples", 5f);
		// A boost of 5 on "apples" is expected to lift fruit.txt above both fox documents for the
		// OR query.
		SearchResult boosted = s_service.search("fox OR apples", boosts, null, 0f, null, SET);
		assertTrue(boosted.getTopHits().get(0).getKey().endsWith("fruit.txt"));
	}

	@Test
	public void documentIsInsertedAppendedReplacedAndDeleted() throws Exception
	{
		s_service.insertDocument(atts("leechId", "note:1", "title", "A note", "body", "zebra stripes"), SET);
		assertEquals(1, s_service.search("zebra", null, null, 0f, null, SET).getNumberOfHits().intValue());

		s_service.append2Document("note:1", atts("tag", "animal"), SET);
		Map<String, Collection<String>> doc = s_service.getDocument("note:1", SET);
		assertEquals(Arrays.asList("animal"), List.copyOf(doc.get("tag")));
		assertEquals(Arrays.asList("A note"), List.copyOf(doc.get("title")));

		// The third argument lists the attributes to keep. tag is neither kept nor in the new map,
		// so it is dropped.
		s_service.replaceDocumentAttributes("note:1", atts("title", "Replaced"), Set.of("leechId", "body"), SET);
		doc = s_service.getDocument("note:1", SET);
		assertEquals(Arrays.asList("Replaced"), List.copyOf(doc.get("title")));
		assertEquals(null, doc.get("tag"));
		// the id is kept, also when the attributes to keep do not name it
		s_service.replaceDocumentAttributes("note:1", atts("title", "Again"), Set.of("body"), SET);
		assertEquals(Arrays.asList("Again"), List.copyOf(s_service.getDocument("note:1", SET).get("title")));

		// Each query term is expected in a span whose background is the colour mapped to that
		// term.
		String strHtml = s_service.createHighlightedTermSnippetsHTML("note:1", "zebra", new HashMap<>(Map.of("zebra", "#ff0000")),
				"body", SET);
		assertTrue(strHtml, strHtml.contains("<span style=\"background-color:#ff0000\">zebra</span>"));

		assertTrue(s_service.deleteDocument("note:1", SET));
		assertEquals(0, s_service.search("zebra", null, null, 0f, null, SET).getNumberOfHits().intValue());
	}

	@Test
	public void postProcessingWithoutIterativeModeProcessesThePostProcessedDocumentsAgain() throws Exception
	{
		s_service.addIndexSet("post", new File(s_workingDir, "postIndex").getPath(), Collections.emptyList(), false);
		s_service.insertDocument(atts("leechId", "p:1", "garvivikCategory", "notes", "body", "apples and apples"), "post");
		s_service.performPostprocessing(false, true, "post");
		// The replace keeps isPostProcessed but drops buzzwords. With the second flag true, the
		// run skips the marked p:1, so no buzzwords appear. With it false, p:1 is processed again
		// and its new body gives [zebra].
		s_service.replaceDocumentAttributes("p:1", atts("body", "zebra and zebra"), Set.of("leechId", "garvivikCategory", "isPostProcessed"),
				"post");
		s_service.performPostprocessing(false, true, "post");
		assertEquals(null, s_service.getDocument("p:1", "post").get("buzzwords"));
		s_service.performPostprocessing(false, false, "post");
		assertEquals("[zebra]", String.valueOf(s_service.getDocument("p:1", "post").get("buzzwords")));
		s_service.removeIndexSet("post");
	}

	@Test
	public void similarDocumentsShareTerms() throws Exception
	{
		String strFoxId = s_service.search("quick", null, null, 0f, null, SET).getTopHits().get(0).getKey();
		// Similarity is computed on body with weight 1, and documents are named by leechId.
		// notes.html shares "fox" with fox.txt, while fruit.txt shares no word with it.
		List<ScoredDocument> similar = s_service.getSimilarDocs("leechId", strFoxId, new HashMap<>(Map.of("body", 1f)), "leechId", SET);
		assertTrue(similar.stream().anyMatch(doc -> doc.getKey().endsWith("notes.html")));
		assertFalse(similar.stream().anyMatch(doc -> doc.getKey().endsWith("fruit.txt")));
	}

	@Test
	public void unknownIndexSetGivesTheServiceError() throws Exception
	{
		try
		{
			s_service.search("fox", null, null, 0f, null, "unknownSet");
			fail();
		}
		catch (GarviVikException e)
		{
			// The message names the unknown set id and is compared exactly.
			assertEquals("Index set 'unknownSet' not known by GarviVikService", e.getMessage());
		}
		// Discovery against port 1, where nothing serves, is expected to return a non-null map
		// rather than throw.
		assertNotNull(GarviVikServiceUtils.getGarviVikServices(new URI("http://127.0.0.1:1")));
	}
}
