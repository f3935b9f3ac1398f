package org.garvivik.index;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikException;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.garvivik.util.lucene.basic.Term2FrequencyEntry;
import org.garvivik.webservice.GarviVikServer;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * One default index URI plus a list of external index URIs; the lookup methods search across all
 * of them. The configuration and analyzer are static, so every instance in the JVM shares them.
 */
public class LuceneIndexSet implements Runnable, Serializable {
	/****BEGIN: public constants******************************************************************************/	
	public static final String STOPWORD_LIST_PATH = "config/german_english_stopwords.txt" ;
	/****END: public constants********************************************************************************/	


	/****BEGIN: static variables******************************************************************************/
	public static AttributeConfig	m_attributeConfig ;
	/**
	 * Static fields are never serialized, so the analyzers are rebuilt by the static initializer
	 * in each JVM.
	 */
	protected static transient PerFieldAnalyzerWrapper m_garviVikAnalyzer ;
	protected static transient Analyzer m_garviVikDefaultAnalyzer ;
	protected static MultiValueConfiguration m_indexerConfig ;
	/****END: static variables********************************************************************************/


	/****BEGIN: protected variables****************************************************************************/
	protected List<String> 	m_lExternalIndexUris ;
	// the ID of this LuceneIndexSet
	protected String m_strIndexSetID ;
	// the URI of the default index
	protected String m_strDefaultIndexUri ;
	/****END: protected variables******************************************************************************/
	
	/****BEGIN: other member variables*************************************************************************/
	private static final long serialVersionUID = 3410441727674690700L;
	/****END: other member variables***************************************************************************/
	
	
	/****BEGIN: static attribute creation*********************************************************************/
	static {
		// Any failure is only logged and the class still loads. The static fields may then stay
		// null, so getGarviVikAnalyzer() can return null.
		try {
			m_attributeConfig = new AttributeConfig() ;
			// get indexer configuration
			m_indexerConfig = m_attributeConfig.getIndexerConfiguration() ;

			// Must run before setDefaultAnalyzer below, which hands over m_garviVikAnalyzer.
			createAnalyzer4Searching() ;
			
			// set the attribute with the UID of indexed documents
			IndexAccessor.setDefaultIndexIdAttribute("leechId") ;
			// set GarviVik analyzer as default
			IndexAccessor.setDefaultAnalyzer(m_garviVikAnalyzer);
			
			// set maximum boolean clauses to integer maximum
			BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		} catch (Exception ex) {
			Logger.getLogger(LuceneIndexSet.class.getName()).log(Level.SEVERE, "Exception: ", ex);
		}
	}
	
	
	/**
	 * Creates the analyzer used for searching
	 */
	protected static void createAnalyzer4Searching() throws Exception{
		// The cast fails if the field configuration builds another Analyzer type. That failure
		// surfaces through the static initializer's catch.
		m_garviVikAnalyzer = (PerFieldAnalyzerWrapper) m_attributeConfig.getFieldConfig().createAnalyzer() ;
	}
	
	
	public static PerFieldAnalyzerWrapper getGarviVikAnalyzer() {
		return m_garviVikAnalyzer ;
	}
	
	/**
	 * Get reference to GarviVikService if running and to getIndexSet() from the GarviVikService.
	 * 
	 * @return LuceneIndexSet
	 */
	public static LuceneIndexSet getServiceDefaultIndexSet(){
		// Never returns null: a missing service or a missing default set throws GarviVikException.
		GarviVikServer garviVikServiceHandler = (GarviVikServer) KafkaRCP.getRunnablePlugins().
											get(GarviVikServer.class.getName()) ;
		if(garviVikServiceHandler == null){
			throw new GarviVikException("found no running GarviVikService") ;
		}
		
		// get default LuceneIndexSet from the running GarviVikService
		LuceneIndexSet luceneIndexSet = 
			garviVikServiceHandler.getIndexSet("defaultIndexSet") ;
		if(luceneIndexSet == null){
			throw new GarviVikException("default LuceneIndexSet from the running GarviVikService is null.") ;
		}
		
		return luceneIndexSet ;
	}
	
	
	/**
	 * 
	 * @param strIndexPath
	 * @return TRUE if lucene index is in a intact state, i.e., can open an IndexReader
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public static boolean isIntactLuceneIndexDirectory(String strIndexPath) 
								throws CorruptIndexException, IOException {
		IndexReader indexReader = null ;
		try{
			// Opens and at once closes a reader, only to probe the index. Every exception is
			// caught, so the declared exceptions never escape. The false returned from finally
			// replaces the earlier true when close() fails.
			indexReader = DirectoryReader.open(FSDirectory.open(new File(strIndexPath)));
			return true ;
		}
		catch(Exception e){
			Logger.getLogger(LuceneIndexSet.class.getName()).fine(
					ExceptionUtils.createStackTraceString(e)) ;
			return false ;
		}
		finally{
			try{
				if(indexReader != null){
					indexReader.close() ;
				}
			}
			catch(IOException e){
				Logger.getLogger(LuceneIndexSet.class.getName()).fine(
						ExceptionUtils.createStackTraceString(e)) ;
				return false ;
			}
		}
	}
	/****END: static attribute creation***********************************************************************/

	
	/****BEGIN: constructor**********************************************************************************/
	public LuceneIndexSet(String strIndexSetID, List<String> lLuceneIndexUris) throws Exception{
		// create external list from all but first index uris
		LinkedList<String> lExternalIndexUris = new LinkedList<String>() ;
		// Index 0 becomes the default index and the rest become external. For example, [a, b, c]
		// gives default a and external [b, c]. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		for(int i = 0 ; i < lLuceneIndexUris.size() ; i++){
			if(i != 0){
				lExternalIndexUris.add(lLuceneIndexUris.get(i)) ;
			}
		}
		
		// use as default index URI the first, and external index Uris should be all but first index uris
		init(strIndexSetID, lLuceneIndexUris.get(0), lExternalIndexUris) ;
	}
	/**
	 * 
	 * @param strIndexSetID
	 * @param strDefaultIndexPath
	 * @throws Exception
	 */
	public LuceneIndexSet(String strIndexSetID,
						String strDefaultIndexPath) throws Exception{
		// A mutable empty list, so addExternalIndexPath can append to it later.
		init(strIndexSetID, strDefaultIndexPath, new LinkedList<String>()) ;
	}
	/**
	 * 
	 * @param strIndexSetID
	 * @param strDefaultIndexPath
	 * @param lExternalIndexUris
	 * @throws Exception
	 */
	public LuceneIndexSet(String strIndexSetID,
						String strDefaultIndexPath,
						List<String> lExternalIndexUris) throws Exception{
		// The list is stored by reference, so later add and remove calls change the caller's list.
		// It must therefore be mutable.
		init(strIndexSetID, strDefaultIndexPath, lExternalIndexUris) ;
	}
	/****END: constructor************************************************************************************/
	


	/****BEGIN: public methods*******************************************************************************/
	
	/****BEGIN: simple public methods************************************************************************/
	public void addExternalIndexPath(String strPath) throws Exception{		
		// The reader is refreshed before the path is recorded. If the refresh throws, the external
		// list is unchanged.
		Logger.getLogger(getClass().getName()).info("will create an external index reader to '" +
												strPath + "'") ;
		// add an IndexReader to the given path
		IndexAccessor.refreshIndexReader(strPath) ;

		// add path to external index list
		if(!m_lExternalIndexUris.contains(strPath)){
			// The contains check keeps repeated adds from creating duplicate entries.
			m_lExternalIndexUris.add(strPath) ;
		}
		
		// fire a new global message
		KafkaRCP.fireGlobalPlatformMessage("GarviVik: external index changed", null) ;
	}
	
	protected String createExternalIndexID(String strIPOfIndexServer, int iPort, 
			String strIndexName){
		// For example, "host", 9000, "main" gives "host:9000/main".
		return (strIPOfIndexServer + ":" + iPort + "/" + strIndexName) ;
	}
	
	
	/**
	 * 
	 * @param strFieldName
	 * @return all terms which occur in the given field in an indexed document
	 * @throws IOException 
	 */
	public ArrayList<String> getAllFieldTerms(String strFieldName) 
			throws IOException, URISyntaxException{
		ArrayList<String> alFieldTerms = new ArrayList<String>() ;
		
		/**
		 * get field terms
		 */
		RemoteIndexReader reader = IndexAccessor.getMultiIndexReader(getIndexPaths()) ;
		
		// An empty prefix with Integer.MAX_VALUE fetches every term of the field across all
		// indices of this set.
		List<Term2FrequencyEntry> lTerm2Freq = reader.terms(strFieldName, "", 
												Integer.MAX_VALUE) ;
		
		for(Term2FrequencyEntry term2FrequencyEntry : lTerm2Freq){
			// ignore empty terms
			if(StringUtils.nullOrWhitespace(term2FrequencyEntry.getTerm())){
				continue ;
			}
			alFieldTerms.add(term2FrequencyEntry.getTerm()) ;
		}
		// Natural String order, which is case-sensitive.
		Collections.sort(alFieldTerms) ;
		alFieldTerms.trimToSize() ;
		
		// return sorted list of terms
		return alFieldTerms ;
	}
	
	
	// get all terms with the given prefix, which occur in the specified index field
	public List<Term2FrequencyEntry> getAllTermsWithPrefix(String strFieldName, 
													  String strPrefix, 
													  int iMaxTerms2Return){
		// get terms, which occur within the specified field
		try{
			RemoteIndexReader reader = IndexAccessor.getMultiIndexReader(getIndexPaths()) ;

			List<Term2FrequencyEntry>lTerm2Freq = reader.terms(strFieldName, strPrefix, iMaxTerms2Return) ;
			
			return lTerm2Freq ;
		}
		catch(Exception ex){
			// Checked exceptions are wrapped so callers need no throws clause.
			throw new RuntimeException(ex) ;
		}
	}

	
	/**
	 * @return Analyzer used for searching for a specific attribute
	 */
	public Analyzer getAttributeAnalyzer4Searching(String strAttName){
		// Builds a new analyzer on every call.
		return m_attributeConfig.getFieldConfig().getFieldType(strAttName).createAnalyzer() ;
	}
	

	public String getDefaultIndexPath(){
		// A null URI gives a null path; the callers check for this before use.
		if(m_strDefaultIndexUri == null){
			return null ;
		}
		// include base dir
		String strPath = KafkaRCPConstants.addKafkaBaseDir2RelativePath(m_strDefaultIndexUri) ;
		// ...remove file:
		strPath = strPath.replaceFirst("file:", "") ;
		return strPath ;
	}


	public List<String> getExternalIndexPaths(){
		LinkedList<String> lExternalIndexPaths = new LinkedList<String>() ;
		
		for(String strIndexUri : m_lExternalIndexUris){
			// if the external index is remote i.e., starts with http:, do not change it
			if(strIndexUri.toLowerCase().startsWith("http:") ||
					strIndexUri.toLowerCase().startsWith("https:")){
				lExternalIndexPaths.add(strIndexUri) ;
			}
			// add KafkaRCP base dir if necessary
			else{
				lExternalIndexPaths.add(KafkaRCPConstants.addKafkaBaseDir2RelativePath(strIndexUri)) ;
			}
		}
		
		return lExternalIndexPaths ;
	}

	/**
	 * 
	 * @return - The Minimum and Maximum String Values for the field
	 * @throws Exception
	 */
	public MinMaxString getFieldMinMaxStringValues(String strFieldName) throws Exception{
		RemoteIndexReader reader = IndexAccessor.getMultiIndexReader(getIndexPaths(), true) ;
		
		String strAttributeType = m_attributeConfig.getAttributeType(strFieldName) ;
		// Dates are compared as LONG and times as INTEGER when the reader finds the range.
		if(strAttributeType.equalsIgnoreCase("DATE")){
			strAttributeType = "LONG" ;
		}
		if(strAttributeType.equalsIgnoreCase("TIME")){
			strAttributeType = "INTEGER" ;
		}
		
		List<String> lFieldMinMaxStringValues = 
			reader.getFieldMinMaxStringValues(strFieldName, strAttributeType); 
		
		// The reader's list must hold at least two entries: the minimum at index 0 and the maximum
		// at index 1.
		MinMaxString minMax = new MinMaxString(lFieldMinMaxStringValues.get(0),
				lFieldMinMaxStringValues.get(1));
		
		return minMax ;
	}
	
	/**
	 * Not a static class, so each instance is tied to an enclosing LuceneIndexSet.
	 */
	public class MinMaxString
	{
		public String minimum;
		public String maximum;
		
		public MinMaxString(String minimum, String maximum)
		{
			this.minimum = minimum;
			this.maximum = maximum;
		}
	}
	
	/**
	 * 
	 * @param strDocUri
	 * @return path of the Lucene index in which the given document is stored, null if the given 
	 * 			document is found in none of the indices
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public String getIndexPath4Document(String strDocUri) 
						throws IOException, URISyntaxException{
		// search in default index an return it if the document is there
		if(getDefaultIndexPath() != null
				&& getDefaultIndexPath().trim().length() != 0){
			// The default index is checked first, so a document in both default and external
			// indices reports the default path. External indices are then tried in list order and
			// the first hit wins.
			RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(getDefaultIndexPath()) ;
			TopDocs topDocs = searcher.search(new TermQuery(new Term("leechId", strDocUri)), 1) ;
			if(topDocs.totalHits > 0){
				return getDefaultIndexPath() ;
			}
		}
		
		// ... search in external indices if the doc was not found in the default index  
		for(String strExternalIndexPath : getExternalIndexPaths()){
			RemoteIndexSearcher externalSearcher = IndexAccessor.getIndexSearcher(strExternalIndexPath) ;
			TopDocs topDocs = externalSearcher.search(new TermQuery(new Term("leechId", strDocUri)), 1) ;
			if(topDocs.totalHits > 0){
				return strExternalIndexPath ;
			}
		}
		
		// if the document was found in none of the indices return null
		return null ;
	}
	
	
	public LinkedHashSet<String> getIndexPaths(){
		LinkedHashSet<String> hsIndexPaths = new LinkedHashSet<String>() ;
		
		// External paths are added first. If the default path also appears among them, the
		// LinkedHashSet keeps it once, at the external position.
		hsIndexPaths.addAll(getExternalIndexPaths()) ;
		
		if(getDefaultIndexPath() != null){
			hsIndexPaths.add(getDefaultIndexPath()) ;
		}
		
		return hsIndexPaths ;
	}


	public String getIndexSetID() {
		return m_strIndexSetID;
	}
	
	
	/**
	 * All leechId terms across every index, sorted, with blank terms dropped.
	 */
	public ArrayList<String> getIndexUris() throws IOException,  URISyntaxException{
		return getAllFieldTerms("leechId") ;	
	}

	
	public LinkedList<String> getIndexUris4DefaultIndex() throws IOException,  URISyntaxException{
		/**
		 * get field terms
		 */
		ArrayList<String> alFieldTerms = new ArrayList<String>() ;
		
		if(getDefaultIndexPath() != null && getDefaultIndexPath().trim().length() != 0){
			RemoteIndexReader reader = 
				IndexAccessor.getIndexReader(getDefaultIndexPath()) ;
		
		
			List<Term2FrequencyEntry> lTerm2Freq = reader.terms("leechId", "", 
					Integer.MAX_VALUE) ;
		
			for(Term2FrequencyEntry term2FrequencyEntry : lTerm2Freq){
				// Unlike getAllFieldTerms, blank terms are kept here, and only the default index
				// is read.
				alFieldTerms.add(term2FrequencyEntry.getTerm()) ;
			}
			Collections.sort(alFieldTerms) ;

			LinkedList<String> llFieldTerms = new LinkedList<String>() ;
			llFieldTerms.addAll(alFieldTerms) ;
			
			// return sorted list of terms
			return llFieldTerms ;
		}
		
		return new LinkedList<String>() ;
	}
	
	
	public LinkedList<String> getIndexUris4NonPostProcessedDocs() 
			throws IOException,  URISyntaxException{
		LinkedList<String> llUris = new LinkedList<String>() ;
		
		// search in default index
		if(getDefaultIndexPath() != null
			&& getDefaultIndexPath().trim().length() != 0){
			RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(getDefaultIndexPath()) ;
			
			// build query to get all categorized documents which are not post-processed
			BooleanQuery boolQuery = new BooleanQuery() ;
			// The category terms come from all indices, but the search below covers only the
			// default index. The SHOULD clauses mean a hit needs at least one category. With no
			// category terms, only the MUST_NOT clause remains, and a purely negative BooleanQuery
			// matches nothing.
			ArrayList<String> allFieldTerms = getAllFieldTerms("garvivikCategory") ;
			for(String fieldTerm : allFieldTerms){
				boolQuery.add(new BooleanClause(new TermQuery(
						new Term("garvivikCategory", fieldTerm)), 
						BooleanClause.Occur.SHOULD)) ;
			}
			boolQuery.add(new BooleanClause(new TermQuery(
					new Term("isPostProcessed", "true")), 
					BooleanClause.Occur.MUST_NOT)) ;
			
			// Integer.MAX_VALUE as the hit limit returns every match.
			TopDocs topDocs = searcher.search(boolQuery, Integer.MAX_VALUE);
			
			// ... fill list with non-post processed document IDs 
			for(ScoreDoc scoreDoc : topDocs.scoreDocs){
				// A failure on one document is logged and skipped, so the rest of the list is
				// still built.
				try{
					Map<String, Collection<String>> docProcessed = searcher.doc(scoreDoc.doc, 
							CollectionUtilz.createHashSet(new String[]{"leechId"})) ;
					// Only the first leechId value of each document is taken.
					llUris.add(docProcessed.get("leechId").iterator().next()) ;
				}
				catch(Exception e){
					Logger.getLogger(getClass().getName()).severe(
							ExceptionUtils.createStackTraceString(e)) ;
				}
			}
			
			return llUris ;
		}
		
		// Empty when there is no usable default path.
		return llUris ;
	}
	
	
	public LinkedList<String> getIndexUris4PostProcessedDocs() 
			throws IOException,  URISyntaxException{
		LinkedList<String> llUris = new LinkedList<String>() ;
		
		// search in default index
		if(getDefaultIndexPath() != null
				&& getDefaultIndexPath().trim().length() != 0){
			RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(getDefaultIndexPath()) ;
			
			TopDocs topDocs = searcher.search(
					new TermQuery(new Term("isPostProcessed", "true")), 
					Integer.MAX_VALUE);
			
			// ... fill list with post processed document IDs 
			for(ScoreDoc scoreDoc : topDocs.scoreDocs){
					try{
					// A document that fails to load is logged and left out.
					Map<String, Collection<String>> docProcessed = searcher.doc(scoreDoc.doc, 
							CollectionUtilz.createHashSet(new String[]{"leechId"})) ;
					llUris.add(docProcessed.get("leechId").iterator().next()) ;
					}
					catch(Exception e){
						Logger.getLogger(getClass().getName()).severe(
								ExceptionUtils.createStackTraceString(e)) ;
					}
			}
			
			return llUris ;
		}
		
		return llUris ;
	}

	
	/**
	 * 
	 * @param strIndexSetID
	 * @param strDefaultIndexUri
	 * @param lExternalIndexUris
	 * @throws GarviVikException
	 * @throws IOException
	 * @throws ConfigurationException
	 * @throws NotBoundException
	 * @throws URISyntaxException
	 */
	void init(String strIndexSetID, 
			String strDefaultIndexUri,
			List<String> lExternalIndexUris) 
					throws GarviVikException, IOException, ConfigurationException, 
						NotBoundException, URISyntaxException{
		// The fields must be set before refreshAllReaders(), which reads them through the path
		// getters.
		this.m_strIndexSetID = strIndexSetID ;
		this.m_strDefaultIndexUri = strDefaultIndexUri ;
		this.m_lExternalIndexUris = lExternalIndexUris ;
		refreshAllReaders() ;
	}
	
	
	public boolean isDefaultIndexDocument(Term docID, boolean bRefreshReader) 
		throws CorruptIndexException, IOException, URISyntaxException{
		if(getDefaultIndexPath() != null
				&& getDefaultIndexPath().trim().length() != 0){
			if(bRefreshReader){
				IndexAccessor.getFreshIndexReader(getDefaultIndexPath()) ;
			}
			
			RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(getDefaultIndexPath()) ;
			TopDocs topDocs = searcher.search(new TermQuery(docID), 1) ;
			if(topDocs.totalHits > 0){
				return true ;
			}
			return false ;
		}
		return false ;
	}

	
	public boolean isDocument(Term docID, boolean bRefreshReader) 
		throws IOException, NotBoundException, URISyntaxException{		
		if(bRefreshReader){
			// Refreshes every cached reader, not only those of this set.
			IndexAccessor.refreshAllIndexReaders() ;
		}
		
		RemoteIndexSearcher searcher = 
			IndexAccessor.getMultiIndexSearcher(getIndexPaths()) ;
		TopDocs topDocs = searcher.search(new TermQuery(docID), 1) ;
		
		if(topDocs.totalHits == 0){
			return false ;
		}

		return true ;
	}

	
	// Problem with deserialization: the default index is already loaded by an active GarviVik
	//								 service. So re-initialize object here
	Object readResolve() throws ObjectStreamException {
		try {
			GarviVikServer garviVikServiceHandler = (GarviVikServer) KafkaRCP.getRunnablePlugins().
											get(GarviVikServer.class.getName()) ;
			// Op1) there is a running GarviVikService with the same external index ... use it
			if(garviVikServiceHandler != null){
				LuceneIndexSet defaultIndexSet = garviVikServiceHandler.getIndexSet("defaultIndexSet") ;
				// Checking containsAll in both directions compares the external URIs as sets,
				// ignoring order and duplicates. On a match, deserialization yields the running
				// service's own instance instead of this copy.
				if(defaultIndexSet.m_lExternalIndexUris.containsAll(m_lExternalIndexUris) &&
						m_lExternalIndexUris.containsAll(defaultIndexSet.m_lExternalIndexUris)	){
					return defaultIndexSet ;
				}
			}
			
			// Op2) otherwise --> re-init this LuceneIndexSet object
			init(m_strIndexSetID, m_strDefaultIndexUri, m_lExternalIndexUris) ;
		
			return this ;
		}
		catch (Exception ex) {
			// readResolve may only throw ObjectStreamException, so other failures are wrapped
			// unchecked.
			throw new RuntimeException(ex) ;
		}
	}
	
	
	void refreshAllReaders() throws CorruptIndexException, IOException, NotBoundException, 
						URISyntaxException{
		// create a reader to the default index
		if(getDefaultIndexPath() != null
				&& getDefaultIndexPath().trim().length() != 0){
			// The default reader is always refreshed. External readers are opened only for paths
			// that exist as files.
			IndexAccessor.refreshIndexReader(getDefaultIndexPath(), true) ;
		}
		
		// create readers to external indices
		for(String strExternalIndexPath : getExternalIndexPaths()){
			// for external, local indices, check, if it exists
			try{
				File fIndex = null ;
				// "file:" entries are parsed as URIs; anything else is taken as a plain path.
				if(strExternalIndexPath.startsWith("file:")){
					fIndex = new File(new URI(strExternalIndexPath)) ;
				}
				else{
					fIndex = new File(strExternalIndexPath) ;
				}
				
				// open reader to index
				if(fIndex.exists()){
					IndexAccessor.refreshIndexReader(strExternalIndexPath) ;
				}
			}
			catch (Exception e) {
				// A broken external index is logged and skipped, so the remaining indices still
				// load.
				Logger.getLogger(getClass().getName())
					.log(Level.WARNING, "Error by loading index '" + strExternalIndexPath + "'", e) ;
			}
		}
	}
	
	
	public void removeExternalIndexPath(String strPath) throws Exception{		
		// remove the cached reader of the external index
		IndexAccessor.removeReaderFromCacheWhenPossible(strPath) ;
		// remove path from external index list
		m_lExternalIndexUris.remove(strPath) ;
		
		// fire a new global message
		KafkaRCP.fireGlobalPlatformMessage("GarviVik: external index changed", null) ;
	}

	
	/**
	 * Reset the default index, i.e., remove all documents from there. Note, that re-indexing
	 * is required afterwards!
	 */
	public boolean resetDefaultIndex() throws Exception{		
		// Note, here the index content is removed by opening a new IndexWriter in CREATE mode
		Logger.getLogger(getClass().getName()).info("remove content of '" + getDefaultIndexPath() + "'") ;
		
		// fire a new global message
		KafkaRCP.fireGlobalPlatformMessage(
				"default index reseting starting ", 
				new Hashtable<Object, Object>(0)) ;
		
		// 'remove' files from index
		// increase write.lock for creating/writing index
		IndexWriterConfig.setDefaultWriteLockTimeout(60000);

		// Opening in CREATE mode replaces the index content. The default lock timeout set above is
		// static, so it also applies to every later IndexWriterConfig. The writer stays open while
		// the side directories are emptied.
		IndexWriter writer = new IndexWriter(FSDirectory.open(
										new File(getDefaultIndexPath())),
										new IndexWriterConfig(Version.LUCENE_CURRENT, 
												getGarviVikAnalyzer())
										.setOpenMode(IndexWriterConfig.OpenMode.CREATE)) ;
		
		// remove the cached reader of the default index
		IndexAccessor.removeReaderFromCacheWhenPossible(getDefaultIndexPath()) ;
		
		File indexDir = new File(KafkaRCPConstants.
				addKafkaBaseDir2RelativePath(getDefaultIndexPath())) ;
		boolean bIsDeleted = true ;
		System.gc();

		// empty the known directories beside the index, if existing
		ArrayList<String> alDirs2Delete = new ArrayList<String>() ;
		// Only subdirectories with exactly these names are deleted and recreated empty. Other
		// entries in the index directory are left alone.
		alDirs2Delete.add("docFeatures") ;
		alDirs2Delete.add("docThumbnails") ;
		alDirs2Delete.add("hsqldb") ;
		alDirs2Delete.add("garvivikDB") ;
		alDirs2Delete.add("history") ;
		for(File file2Delete : indexDir.listFiles()){
			if(file2Delete.isDirectory()
					&& alDirs2Delete.contains(file2Delete.getName())){
				FileUtilz.deleteDirectory(file2Delete) ;
				file2Delete.mkdir() ;
			}
		}

		// output some informative logging messages
		if(bIsDeleted){
			Logger.getLogger(getClass().getName()).info("...index removed") ;
		}
		else{
			Logger.getLogger(getClass().getName()).info("...error while removing index. " +
					"Could not remove index file") ;
		}

		Logger.getLogger(getClass().getName())
		.info("creating a new and empty index") ;
		// Closing commits the empty index, and only then is the reader refreshed, so it sees no
		// documents.
		writer.close() ;
		IndexAccessor.refreshIndexReader(getDefaultIndexPath(), true) ;

		
		// fire a new global message
		KafkaRCP.fireGlobalPlatformMessage(
				"default index reseting finished", 
				new Hashtable<Object, Object>(0)) ;
		
		return bIsDeleted ;
	}

	
	public void run(){
		try {
			Logger.getLogger(getClass().getName())
			.info("LuceneService plugin ready") ;
			Thread.sleep(0) ;
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex) ;
		}
	}
	

	public void setDefaultIndexPath(String strLuceneIndexPath) 
			throws Exception{		
		// Taken before the URI changes, because the path is derived from m_strDefaultIndexUri.
		String strOldDefaultIndexPath = getDefaultIndexPath() ;
		
		// remove old index reader from the cache, before changing the default index
		IndexAccessor.removeReaderFromCacheWhenPossible(strOldDefaultIndexPath) ;

		// set the new default index URI
		m_strDefaultIndexUri = strLuceneIndexPath ;
		// A null or blank path opens no reader for the new default.
		if(strLuceneIndexPath != null
				&& strLuceneIndexPath.trim().length() != 0){
			IndexAccessor.refreshIndexReader(strLuceneIndexPath, true) ;
		}
		
		// fire a new global message
		KafkaRCP.fireGlobalPlatformMessage("GarviVik: default index changed", null) ;
	}


	public void setIndexSetID(String strIndexSetID) {
		this.m_strIndexSetID = strIndexSetID;
	}	
	
	/****END: public methods*********************************************************************************/
}
