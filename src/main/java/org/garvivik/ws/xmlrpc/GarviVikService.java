/*
 * Declares the remote operations of a GarviVik service, the type that GarviVikServiceUtils turns
 * into an XML-RPC client proxy and whose class name it uses as the zeroconf type when registering
 * a GarviVikServiceHandler on the server. Almost every operation names its target index set by a
 * string id and throws Exception, so server-side failures reach the caller. Callers usually learn
 * ids from getIndexSetIDs, then index, edit, fetch or search documents keyed by a document URI.
 * The reader and searcher URI getters feed GarviVikServiceUtils, which opens remote IndexReader
 * and Searcher clients from them.
 */
package org.garvivik.ws.xmlrpc;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.awt.Color;
import java.text.AttributedString;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;
import org.garvivik.simple.SimpleIndexInterface;

public interface GarviVikService
{
  public void addIndexSet(String indexSetId, String strIndexDirectory, List<String> attributeDefinitionFile, boolean bRebuildIndex)
      throws Exception;

  /**
   * Works on the same waiting entries that getWaitingDocumentAppends returns, keyed by
   * SimpleIndexInterface.DocID.
   */
  public void addWaitingDocumentData(String strIndexSetId)
      throws Exception;

  /**
   * Overloads of append2Document, deleteDocument, getDocument, getDocumentAttributeValues and
   * replaceDocumentAttributes come in pairs: one takes the document by docUri alone, the other
   * adds a strDocField string before the remaining arguments.
   */
  public boolean append2Document(String docUri, MultiValueHashMap<String, String> newAttrMap, String strIndexSetId)
      throws Exception;

  public boolean append2Document(String docUri, String strDocField, MultiValueHashMap<String, String> newAttrMap, String strIndexSetId)
      throws Exception;

  /**
   * The plain-text form takes the index set id first, while the Query form below takes it last, so
   * the two overloads cannot be swapped by argument position.
   */
  public AttributedString createHighlightedTermSnippets(String strIndexSetId, String docUri, HashMap<String, Color> terms2Colors,
      String strTermsAttribute, String strPlainText)
      throws Exception;

  public AttributedString createHighlightedTermSnippets(String docUri, Query query, HashMap<String, Color> terms2Colors, String strTermsAttribute, String strIndexSetId)
      throws Exception;

  /**
   * Same inputs as the two createHighlightedTermSnippets forms, but the result is an HTML string
   * instead of an AttributedString carrying colors.
   */
  public String createHighlightedTermSnippetsHTML(String strIndexSetId, String docUri, HashMap<String, Color> terms2Colors, String strTermsAttribute,
      String strPlainText)
      throws Exception;

  public String createHighlightedTermSnippetsHTML(String docUri, Query query, HashMap<String, Color> terms2Colors, String strTermsAttribute, String strIndexSetId)
      throws Exception;

  public boolean deleteDocument(String docUri, String strIndexSetId)
      throws Exception;

  public boolean deleteDocument(String docUri, String strDocField, String strIndexSetId)
      throws Exception;

  public List<String> getBuzzwords4IndexCorpus(String strFieldName, int iMaxNumBuzzwords, boolean bIncludeTfIdf,
      String strIndexSetId)
      throws Exception;

  /**
   * Returns a LinkedHashMap, so iteration follows the order the service filled it in, with each
   * buzzword paired to a Float score; getBuzzwords4IndexCorpus above returns only the words as a
   * List.
   */
  public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus(String strFieldName, int iMaxNumBuzzwords,
      boolean bIncludeTfIdf, String strIndexSetId)
      throws Exception;

  public MultiValueHashMap<String, String> getDocument(String docUri, String strIndexSetId)
      throws Exception;

  public MultiValueHashMap<String, String> getDocument(String docUri, String strDocField, String strIndexSetId)
      throws Exception;

  public Collection<String> getDocumentAttributeValues(String docUri, String strName, String strIndexSetId)
      throws Exception;

  public List<String> getDocumentAttributeValues(String docUri, String strName, String strDocField, String strIndexSetId)
      throws Exception;

  public Collection<MultiValueHashMap<String, String>> getDocuments(String[] aDocUris, String strIndexSetId)
      throws Exception;

  public List<MultiValueHashMap<String, String>> getDocuments(String strTerm, String strField, String strIndexSetId)
      throws Exception;

  public String getIndexSetGarviVikServiceURI(String strIndexSetId);

  public String getIndexSetReaderURI(String strIndexSetId);

  public String getIndexSetSearcherURI(String strIndexSetId);

  /**
   * GarviVikServiceUtilsTest takes iterator().next() on this result, which throws
   * NoSuchElementException when the service holds no index sets.
   */
  public Collection<String> getIndexSetIDs();

  /**
   * The docUri form returns a SearchResult; the two token-stream forms return a List of
   * ScoredDocument, and the first of those adds a strSearchFilter map of string pairs.
   */
  public SearchResult getSimilarDocs(String docUri, Map<String, Float> lMltWeights, String strIndexSetId)
      throws Exception;

  public List<ScoredDocument> getSimilarDocs(String tokenStream, String strFieldName, Map<String, Float> weightedTerms,
      Map<String, String> strSearchFilter, String strIndexSetId, String strQueryParser)
      throws Exception;

  public List<ScoredDocument> getSimilarDocs(String tokenStream, String strFieldName, Map<String, Float> weightedTerms, String strIndexSetId,
      String strQueryParser)
      throws Exception;

  /**
   * A LinkedHashMap, so entries iterate in insertion order.
   */
  public LinkedHashMap<SimpleIndexInterface.DocID, SimpleIndexInterface.MetadataQueueEntry> getWaitingDocumentAppends(String strIndexSetId)
      throws Exception;

  /**
   * indexDocument and indexDocumentDontBlock come in parallel sets with identical parameters; each
   * set offers the attributes either as a MultiValueHashMap or as a names array plus a values
   * array.
   */
  public void indexDocument(byte[] binaryData, String strDocUri, MultiValueHashMap<String, String> attributesMap, String strIndexSetId)
      throws Exception;

  public void indexDocument(byte[] binaryData, String strDocUri, String[] attributeNames, String[] attributeValues, String strIndexSetId)
      throws Exception;

  /**
   * Deprecated forms take no binary payload, only the URI and attributes.
   */
  @Deprecated
  public void indexDocument(String docUri, MultiValueHashMap<String, String> attributesMap, String strIndexSetId)
      throws Exception;

  @Deprecated
  public void indexDocument(String docUri, String[] names, String[] values, String strIndexSetId)
      throws Exception;

  public void indexDocumentDontBlock(byte[] binaryData, String strDocUri, MultiValueHashMap<String, String> attributesMap, String strIndexSetId)
      throws Exception;

  public void indexDocumentDontBlock(byte[] binaryData, String strDocUri, String[] attributeNames, String[] attributeValues, String strIndexSetId)
      throws Exception;

  @Deprecated
  public void indexDocumentDontBlock(String docUri, MultiValueHashMap<String, String> attributesMap, String strIndexSetId)
      throws Exception;

  @Deprecated
  public void indexDocumentDontBlock(String docUri, String[] names, String[] values, String strIndexSetId)
      throws Exception;

  /**
   * Crawls from startUrl down to iMaxDepth; metadata is passed as a MultiValueHashMap here or as
   * key and value arrays in the next overload.
   */
  public void indexWebsite(String startUrl, int iMaxDepth, MultiValueHashMap<String, String> metaData, String strIndexSetId)
      throws Exception;

  public void indexWebsite(String startUrl, int iMaxDepth, String[] metaDataKeys, String[] metaDataValues, String strIndexSetId)
      throws Exception;

  public void indexWebsiteDontBlock(String startUrl, int iMaxDepth, MultiValueHashMap<String, String> metaData, String strIndexSetId)
      throws Exception;

  public void indexWebsiteDontBlock(String startUrl, int iMaxDepth, String[] metaDataKeys, String[] metaDataValues, String strIndexSetId)
      throws Exception;

  /**
   * Takes neither a URI nor binary data, so everything the document carries comes from the
   * attribute map or the names and values arrays.
   */
  public void insertDocument(MultiValueHashMap<String, String> attributesMap, String strIndexSetId)
      throws Exception;

  public void insertDocument(String[] names, String[] values, String strIndexSetId)
      throws Exception;

  public void performPostprocessing(boolean bReLoadIndexReader, boolean bUpdateTfIdf, String strIndexSetId)
      throws Exception;

  /**
   * No throws clause, unlike most operations here, so failures cannot reach the caller as checked
   * exceptions.
   */
  public void removeIndexSet(String indexSetId);

  public boolean replaceDocumentAttributes(String docUri, MultiValueHashMap<String, String> newAttrMap, Set<String> setAttributeNames, String strIndexSetId)
      throws Exception;

  public boolean replaceDocumentAttributes(String docUri, String strDocField, MultiValueHashMap<String, String> newAttrMap, Set<String> setAttributeNames,
      String strIndexSetId)
      throws Exception;

  /**
   * Adds paging (iNumResults, iStartAt) and sorting (strSort, bAscending) to the short form below;
   * these are boxed types so callers can pass null, which GarviVikServiceUtils lets cross XML-RPC
   * by enabling automatic null masking.
   */
  public SearchResult search(String strQuery, HashMap<String, Float> queryTermMap, List<String> searchInFields, float minScore,
      List<String> loadAttributes, Integer iNumResults, Integer iStartAt, String strSort, Boolean bAscending, String strIndexSetId)
      throws Exception;

  /**
   * GarviVikServiceUtilsTest calls this with null queryTermMap and searchInFields and a minScore
   * of 0.0f.
   */
  public SearchResult search(String strQuery, HashMap<String, Float> queryTermMap, List<String> searchInFields, float minScore,
      List<String> loadAttributes, String strIndexSetId)
      throws Exception;

  /**
   * Takes and returns a plain int with no index set id, so it can be called before any index set
   * is known.
   */
  public int simpleAliveTest(int i);

}
