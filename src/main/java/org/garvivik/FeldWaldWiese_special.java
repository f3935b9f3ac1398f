/*
 * Runs JUnit checks against a GarviVik XML-RPC service reached over the network, after a static
 * initializer loads java.util.logging settings from a properties file under the Kafka base
 * directory. One test delegates to FeldWaldWiese's service lookup. The other gets the service
 * proxy and picks the first index set it reports. It then searches one attribute, fetches up to
 * seven full documents for the hits, and asks the same index set for buzzwords on a fixed German
 * text, printing everything to standard out.
 */
package org.garvivik;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogManager;

import org.garvivik.ws.xmlrpc.GarviVikService;
import org.garvivik.ws.xmlrpc.GarviVikServiceUtils;
import org.garvivik.ws.xmlrpc.ScoredDocument;
import org.garvivik.ws.xmlrpc.SearchResult;
import org.junit.Test;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * JUnit tests that talk to a running GarviVik XML-RPC service. The static block sets up
 * java.util.logging once, before any test in this class runs.
 */
public class FeldWaldWiese_special
{
	static{
		try
		{
			File fLogProps = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
			
			// On a first run the config file does not exist yet, so it is seeded from the sibling
			// file with the same name plus a .reference suffix.
			if(!fLogProps.exists())
			{
				FileUtilz.copyFile(new File(fLogProps.getAbsolutePath() + ".reference"), fLogProps);
			}

			// initialize logging from the properties file
			LogManager logManager = LogManager.getLogManager();
			logManager.readConfiguration(new FileInputStream(fLogProps));
			// Setting this property after reading means a later no-argument
			// LogManager.readConfiguration() call rereads this same file.
			System.setProperty("java.util.logging.config.file",fLogProps.getAbsolutePath());
		}
		catch(Exception e)
		{
			// Failures are only printed, so the class still loads and the tests run with whatever
			// logging configuration was already active.
			e.printStackTrace();
		}
	}
	/***
	 * tests whether weaving of the indexing classes works
	 */
	@Test
	public void startTestWithWeavedClasses() throws Exception
	{
		new FeldWaldWiese().testFindGarviVikService();
	}

	/***
	 * tests whether search with weaved lucene classes works as desired, and the classes
	 * are not breaking each other.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void searchWithWeavedLuceneClasses() throws Exception
	{
		try
		{
			GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService(new URI("http://search-host.example:2000/garviVikService"));
			System.out.println("indexSets: " + garviVikService.getIndexSetIDs());
			// just take the first one
			String strFirstIndexSetID = garviVikService.getIndexSetIDs().iterator().next();
			String strAtt2Search = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent";
			String strQuery = "christian";
			System.out.println("try to search");
			// The query is limited to the single attribute in the singleton list and runs against
			// the chosen index set only.
			SearchResult result = garviVikService.search(strQuery, null, null, 0.0f, Collections.singletonList(strAtt2Search), strFirstIndexSetID);
			
			System.out.println("Result count: " + result.getNumberOfHits());
			int hitCount = 0;
			for(final ScoredDocument resultDoc: result.getTopHits())
			{
				System.out.print("Uri:" + resultDoc.docUri);
				System.out.print("Score:" + resultDoc.docScore);
	
				// also get the whole document
				MultiValueHashMap<String, String> document = garviVikService.getDocument(resultDoc.docUri, strFirstIndexSetID);
				System.out.println(document);
				
				// Post-increment compares the old count: the checks see 0 through 6, and 6 > 5
				// breaks the loop, so at most seven documents are fetched and printed.
				if(hitCount++ > 5)
				{
					break;
				}
			}
			
			System.out.println("calculate buzzwords");
			String strText = 
				"Der Name stammt aus dem Russischen und bedeutet „Glaube, Zuversicht, Vertrauen“. Er ist einer der " +
				"drei nach den christlichen Tugenden benannten Namen (siehe auch Ljubow und Nadeschda). Alle drei sind " +
				"Übersetzungen der griechischen Namen Pistis („Glaube“, lateinisch fides), Elpis (" +
				"„Hoffnung“, lat. spes) und Agape (" +
				"„Liebe“, lat. caritas), die mit der Verehrung der gleichnamigen Heiligen nach Russland kamen; " +
				"die Mutter der legendarischen Heiligen war Sophia (" +
				"„Weisheit“, lat. sapientia). Daneben existiert Vera im Lateinischen mit der Bedeutung " +
				"„wahr“ bzw. „die Wahre“. Die maskuline Form Verus ist als Name in der Antike belegt";
			// The buzzword request reuses the first index set, so its result depends on that
			// index's corpus.
			List<String> buzzwords4IndexCorpus = garviVikService.getBuzzwords4IndexCorpus(strText, 7, true, strFirstIndexSetID);
			System.out.println(buzzwords4IndexCorpus);
		}
		catch (Throwable e)
		{
			throw e;
		}		
	}
}
