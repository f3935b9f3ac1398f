package org.garvivik.ws.xmlrpc;

import de.dfki.util.xmlrpc.XmlRpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Manual client for a running server. The handler name "GarviVikServiceHandler" and port 9111 must
 * match what that server registers and listens on.
 */
public class XmlRpcTestClient {
  
  /** The default index set id. */
  public static final String DEFAULT_INDEX_SET_ID = "defaultluceneIndexSet";
  
  /** The NIE ontology property "mimeType". */
  public static final String NIE_mimeType = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#mimeType";
  
  /** The NIE ontology property "title". */
  public static final String NIE_title = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#title";
  
  /** The NIE ontology property "plainTextContent". */
  public static final String NIE_plainTextContent = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent";
  
  /** A magic attribute. */
  public static final String SOME_MAGIC_ATTRIBUTE = "urn:some:magic:attribute";
  
  /** A magic attribute value. */
  public static final String SOME_MAGIC_ATTRIBUTE_VALUE = "magic";
  
  public static void main ( String [] args ) {
    try {
      final GarviVikService garvivikClient = (GarviVikService) XmlRpc.createClient ( 
          GarviVikService.class, 
          "GarviVikServiceHandler", 
          "localhost", 
          9111
          );      
      
      // echo test     
      {
        // A failure here is reported by the catch below before any indexing is attempted.
        final int echoNumber = garvivikClient.simpleAliveTest ( 42 );
        System.out.println ( "simpleAliveTest: " + echoNumber );      
      }
      
      // index website with a magic attribute
      {        
        garvivikClient.indexWebsiteDontBlock (
            "http://en.wikipedia.org/wiki/Abracadabra",
            0,
            new String[] { SOME_MAGIC_ATTRIBUTE },
            new String[] { SOME_MAGIC_ATTRIBUTE_VALUE },
            DEFAULT_INDEX_SET_ID ); 
      }
      
      // search for magic attribute and limit results for desriptive and content text fields
      {
        // query garvivik for the magic attribute
        final String escapedAttribute = SOME_MAGIC_ATTRIBUTE.replaceAll("\\:", "\\\\:");
        // Lucene treats ':' as the field separator, so the colons inside the field name are
        // backslash-escaped. The result is "+abracadabra +urn\:some\:magic\:attribute:magic",
        // where both clauses are required.
        final String queryString = "+abracadabra +" + escapedAttribute + ":" + SOME_MAGIC_ATTRIBUTE_VALUE;
        System.out.println ( "queryString = " + queryString );
                
        final SearchResult resultingDocList = 
            garvivikClient.search ( 
                queryString, 
                new HashMap<String, Float> (), 
                new ArrayList<String> (), 
                0f,
                Arrays.asList( new String[]{NIE_title, NIE_plainTextContent} ), 
                DEFAULT_INDEX_SET_ID );
          
        // Each hit costs two more server round trips.
        for (final ScoredDocument scoredDoc : resultingDocList.getTopHits() ) {
          // get some information about the document
          // by getting the document attribute values for nie:mimeType and other stuff
          Collection<String> mimeType = garvivikClient.getDocumentAttributeValues (
              scoredDoc.docUri,
              NIE_mimeType, 
              DEFAULT_INDEX_SET_ID );
          Collection<String> someMagicAttribute = garvivikClient.getDocumentAttributeValues (
              scoredDoc.docUri,
              SOME_MAGIC_ATTRIBUTE, 
              DEFAULT_INDEX_SET_ID );
          System.out.println ( "uri: " + scoredDoc.docUri + "; mimeType: " + mimeType + "; someMagicAttribute: " + someMagicAttribute );
        }
      }
      
      System.out.println ( );
      System.out.println ( "\nready.\n" );    
    } catch ( final Exception e ) {
      // Any failure, including a refused connection, is only printed, and main then returns
      // normally.
      e.printStackTrace();
    }  
  }
  
}
