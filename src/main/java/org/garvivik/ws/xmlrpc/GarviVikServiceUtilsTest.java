/*
 * Runs end to end against a GarviVik service at a fixed host: it connects, takes the first index
 * set id, searches for a term while loading title and fileName, fetches each hit's full document,
 * then asks for buzzwords. It prints results and asserts nothing, so it depends on that server
 * being reachable.
 */
package org.garvivik.ws.xmlrpc;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class GarviVikServiceUtilsTest
{

  @Test
  public void testGetGarviVikService()
      throws Exception
  {
    // The handler name "garviVikService" comes from the last path segment; a malformed URL yields
    // null, which would surface as a NullPointerException on the next line.
    GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService(new URI("http://garvivik-host.example:2000/garviVikService"));
    System.out.println("indexSets: " + garviVikService.getIndexSetIDs());
    String strFirstIndexSetID = garviVikService.getIndexSetIDs().iterator().next();

    List<String> lInitialSelectedAtts = new LinkedList<String>();
    lInitialSelectedAtts.add("title");
    lInitialSelectedAtts.add("fileName");

    String strQuery = "fire";
    System.out.println("try to search");
    SearchResult result = garviVikService.search(strQuery, null, null, 0.0f, lInitialSelectedAtts, strFirstIndexSetID);

    System.out.println("Result count: " + result.getNumberOfHits());

    int i = 0;
    for (ScoredDocument resultDoc : result.getTopHits())
    {
      System.out.println(i);
      System.out.print("Uri:" + resultDoc.docUri);
      System.out.print("Score:" + resultDoc.docScore);

      // One remote round trip per hit, so the run time grows with the number of top hits.
      MultiValueHashMap<String, String> document = garviVikService.getDocument(resultDoc.docUri, strFirstIndexSetID);
      System.out.println(document);

      i++;
    }

    System.out.println("calculate buzzwords");
    String strText = "blubber";
    List<String> buzzwords4IndexCorpus = garviVikService.getBuzzwords4IndexCorpus(strText, 7, true, strFirstIndexSetID);
    System.out.println(buzzwords4IndexCorpus);
  }
}
