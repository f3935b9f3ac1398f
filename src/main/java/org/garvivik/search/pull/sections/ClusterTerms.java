package org.garvivik.search.pull.sections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.clustering.DoublingIncrementalClusterer;
import org.garvivik.util.clustering.FeatureVector;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import org.garvivik.util.lucene.basic.Term2FrequencyEntry;

public class ClusterTerms
{

  /**
   * Maps each document id to its feature vector. It is never cleared, so documents from earlier
   * calls on the same instance are also grouped in extractClusterTerms.
   */
  Map<String, FeatureVector> m_mapDocFv = new HashMap<String, FeatureVector>();

  /**
   * Method obtains up to <code>maxTermsProCluster</code> cluster terms for at most <code>maxCluster</code> clusters
   * over at most <code>maxDocs</code> GarviVikDocuments. The method uses the
   * <code>RemoteIndexReader</code> and <code>IndexAccessor</code> classes for index
   * access.
   * 
   * @param resultList
   * @param maxCluster
   * @param maxTermsProCluster
   * @param maxDocs
   * @param luceneIndexSet
   * @return the terms per cluster, or null if there are more groups of documents than clusters
   * @throws Exception
   */
  public String[][] getClusterTerms( GarviVikResultList resultList, int maxCluster, int maxTermsProCluster,
    int maxDocs, LuceneIndexSet luceneIndexSet )
    throws Exception
  {
    DoublingIncrementalClusterer dic = generateClusteringObject( resultList, maxCluster, maxDocs, luceneIndexSet );

    return extractClusterTerms( dic, maxTermsProCluster, luceneIndexSet );
  }

  private DoublingIncrementalClusterer generateClusteringObject( GarviVikResultList resultList,
    int maxCluster, int maxDocs, LuceneIndexSet luceneIndexSet )
    throws Exception
  {
    RemoteIndexReader readerTotalIndex = IndexAccessor.getMultiIndexReader( luceneIndexSet.getIndexPaths(), true );

    Iterator<ScoredGarviVikDocument> itResults = resultList.getResultDocs().iterator();

    DoublingIncrementalClusterer dic = new DoublingIncrementalClusterer( maxCluster );

    Map<String, Float> mapTermsTfidf = new HashMap<String, Float>();

    // iCount is 1-based and serves as both the document limit and the vector id. Documents without
    // top terms are skipped and do not count toward maxDocs.
    int iCount = 1;
    // only documents with top frequent terms are counted
    while ( iCount <= maxDocs && itResults.hasNext() )
    {
      ScoredGarviVikDocument scoredDoc = itResults.next();
      String strCurrentURI = scoredDoc.getDocId();

      List<Term2FrequencyEntry> topFrequentTerms = readerTotalIndex.getTopFrequentTerms( strCurrentURI, "body", 4, 3,
        1000 );

      if ( topFrequentTerms != null && !topFrequentTerms.isEmpty() )
      {
        mapTermsTfidf.clear();
        for ( Term2FrequencyEntry term2Frq : topFrequentTerms )
        {
          // The weight is term frequency times Lucene's classic idf, 1 + ln(numDocs / (docFreq +
          // 1)). For example, tf 3, docFreq 9 and numDocs 1000 give 3 * (1 + ln 100) ≈ 16.8.
          DefaultSimilarity defaultSimilarity = new DefaultSimilarity();
          Integer iDocFreq = readerTotalIndex.documentFrequency( "body", term2Frq.getTerm() );
          float numDocs = readerTotalIndex.numDocs().intValue();
          mapTermsTfidf.put( term2Frq.getTerm(), term2Frq.getFrequency().intValue()
                  * defaultSimilarity.idf( iDocFreq.intValue(), (int) numDocs ) );
        }
        // Get the Terms of all taken documents (count maxDocs) and set them as the dimensions
        // of the Feature Vector
        String[] strTermsOfDocuments = getTermsFromResultList( readerTotalIndex, resultList, maxDocs );
        // Set the term identifiers as indices of the vector
        double featureVector[] = new double[strTermsOfDocuments.length];

        for ( int i = 0; i < strTermsOfDocuments.length; i++ )
        {
          if ( mapTermsTfidf.containsKey( strTermsOfDocuments[i] ) )
            featureVector[i] = mapTermsTfidf.get( strTermsOfDocuments[i] );
          else
            featureVector[i] = 0;
        }

        // The vector id is the 1-based count of the document, not its URI. The URI link exists
        // only through m_mapDocFv.
        FeatureVector fv = new FeatureVector( Integer.toString( iCount ), featureVector );

        // store the feature vector so it can later be looked up by the document id
        m_mapDocFv.put( strCurrentURI, fv );

        dic.add( fv );

        iCount++;
        // Lets an interrupt of the thread end the loop with an InterruptedException.
        Thread.sleep( 0 );
      }
    }
    
    return dic;
  }

  /**
   * Method returns just the Terms from the top frequent terms of at most
   * <code>maxNodes</code> documents, without scores and frequencies.
   * 
   * @param readerTotalIndex
   * @param resultList
   * @param maxNodes
   * @return
   * @throws Exception
   */

  private String[] getTermsFromResultList( RemoteIndexReader readerTotalIndex, GarviVikResultList resultList,
    int maxNodes )
    throws Exception
  {
    Iterator<ScoredGarviVikDocument> itResults = resultList.getResultDocs().iterator();

    Set<String> sTerms = new HashSet<String>();
    int iCount = 1;

    while ( iCount <= maxNodes && itResults.hasNext() )
    {

      List<Term2FrequencyEntry> topFrequentTerms = readerTotalIndex.getTopFrequentTerms( itResults.next().getDocId(),
        "body", 2, 3, 1000 );

      if ( topFrequentTerms != null && !topFrequentTerms.isEmpty() )
      {
        for ( Term2FrequencyEntry term2Frq : topFrequentTerms )
        {
          sTerms.add( term2Frq.getTerm() );
        }
        iCount++;

      }

    }

    // The array order is the HashSet's iteration order.
    return sTerms.toArray( new String[0] );
  }

  /**
   * Groups the documents by their cluster id, concatenates the bodies of each group
   * and extracts the buzzwords of each concatenated document as cluster terms.
   * @param dic
   * @param maxTermsProCluster
   * @param luceneIndexSet
   * @return the terms per cluster, or null if there are more groups of documents than clusters
   * @throws Exception
   */
  private String[][] extractClusterTerms( DoublingIncrementalClusterer dic, int maxTermsProCluster,
    LuceneIndexSet luceneIndexSet )
    throws Exception
  {

    Map<String, Integer> mapClusterDoc = new HashMap<String, Integer>(); 
    
    Iterator<String> itMapDocFv = m_mapDocFv.keySet().iterator();
    while( itMapDocFv.hasNext() )
    {
      String strURI = itMapDocFv.next().toString();
      mapClusterDoc.put( strURI, dic.classifyInternal( m_mapDocFv.get( strURI ) ) );
    }
    //ArrayList used for sorting
    ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(mapClusterDoc.entrySet());
    
    // The grouping loop below requires entries with the same cluster id to be adjacent.
    Collections.sort( entries, new CompareByClusterID() );
    
    
    // Now get the concatenated strings per clusterID i.e. all documents
    // from the same cluster:
    int idOld = 0;
    // bFirstround stops the first entry from closing a group, whatever the initial value of idOld.
    boolean bFirstround = true;
    String strContent = "";
    // There is one slot per cluster. With no documents, slot 0 gets an empty string, provided the
    // clusterer has at least one cluster.
    String[] strDocumentForEachCluster = new String[dic.numberOfClusters()];
    int iClusterCounter = 0;

    for ( Map.Entry<String, Integer> ent : entries )
    {
      // if the clusterid changes from old id, generate new document out of content
      if ( ent.getValue().intValue() != idOld && !bFirstround )
      {
        strDocumentForEachCluster[iClusterCounter] = strContent;
        strContent = "";
        iClusterCounter++;
      }

      GarviVikDocument garviVikDoc = new GarviVikDocument( ent.getKey().toString() );
      strContent = strContent + garviVikDoc.getAttributeValue( "body" );
      
      //update idOld value with new ID
      idOld = ent.getValue();
      bFirstround = false;
    }

    // When there are more groups than slots, the last group has no slot and the method returns
    // null.
    if(iClusterCounter < strDocumentForEachCluster.length) {
      
    strDocumentForEachCluster[iClusterCounter] = strContent;
 
    
    // Now: use BuzzwordRetrieval algorithm on the Document
    String[][] strTermsClusterID = new String[strDocumentForEachCluster.length][maxTermsProCluster];

    for ( int i = 0; i < strDocumentForEachCluster.length; i++ )
    {

      LinkedHashMap<String, Float> lhsBuzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(
        strDocumentForEachCluster[i], "body", maxTermsProCluster, false, luceneIndexSet.getIndexPaths() );

      int j = 0;
      for ( Map.Entry<String, Float> buzzword2TfIdf : lhsBuzzwordsWithTfIdf.entrySet() )
      {
        String strTerm = buzzword2TfIdf.getKey();

        // skip terms that look like six digit hex codes
        if ( !strTerm.matches( "[0-9a-f]{6}" ) )
        {
          if ( j < maxTermsProCluster )
          {
            strTermsClusterID[i][j] = strTerm;
          }
        }

        j++;
      }

    }

    return strTermsClusterID;
    }
    return null;
    
  }

}
