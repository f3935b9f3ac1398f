/*
 * Experiments and checks, some marked as JUnit tests, sit in a Swing panel subclass and print
 * their findings to standard output. They cover several areas: concurrent access to an embedded
 * HSQLDB file database by writer and reader threads; Lucene index work through IndexAccessor, such
 * as term enumeration, numeric term decoding, XStream round trips of queries and field selectors,
 * bulk indexing, term vector offsets and rewriting documents without some fields; lookup of and
 * search through the XML-RPC GarviVik service; SimpleIndexInterface insert, attribute replacement
 * and similarity search; and a native file lock. The methods do not call each other, apart from
 * getBytesFromFile and the thread classes. The only state they share is the on-disk data: the
 * writer thread creates and fills the phonetics table that the reader threads and readDB query,
 * and several methods reuse the same index directories.
 */
package org.garvivik;

import com.thoughtworks.xstream.XStream;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.NotFoundException;

import javax.swing.JPanel;

import org.apache.hadoop.conf.Configuration;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.index.TermVectorOffsetInfo;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NativeFSLockFactory;
import org.apache.lucene.util.NumericUtils;
import org.apache.nutch.analysis.lang.LanguageIdentifier;
import org.garvivik.config.AttributeConfig;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.simple.SimpleIndexInterface;
import org.garvivik.util.DateUtils;
import org.garvivik.util.lucene.GarviVikAnalyzer;
import org.garvivik.ws.xmlrpc.GarviVikService;
import org.garvivik.ws.xmlrpc.GarviVikServiceHandler;
import org.garvivik.ws.xmlrpc.GarviVikServiceUtils;
import org.garvivik.ws.xmlrpc.ScoredDocument;
import org.garvivik.ws.xmlrpc.SearchResult;
import org.junit.Test;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Nothing is drawn on the panel. The two thread classes are inner, non-static classes, so creating
 * them needs an enclosing instance, which checkCyclicThreads supplies.
 */
public class FeldWaldWiese extends JPanel{

	/**
	 * The only check is a print, so this test fails only if writing to standard output throws.
	 */
	@Test
	public void testWeavedClassesSerialization(){
		System.out.println("blubb");
	}

	/**
	 * JPanel is Serializable, so a fixed version id keeps serialized forms stable when this class
	 * changes.
	 */
	private static final long	serialVersionUID	= -5082094467074473533L;

	public FeldWaldWiese() {
		
	}

	/**
	 * Each instance opens its own connection and reruns the same lookup every two seconds until an
	 * exception ends the thread. The loop has no normal exit, so the finally block runs only after
	 * a failure, for example an interrupt during the sleep.
	 */
	public class  CyclicReaderThread extends Thread{
		@Override
		public void run() {
			try{
					final String strDBPath = "/home/someuser/muell/muell_garvivik/hsqlDB";
					final String strDBName = "garvivikDB";
					final String strTableName = "phonetics";
					final String strPhoneticTerm = "phonetic_term";
					final String strTerm = "term";
						
					// Loading the driver class runs its static registration, which lets
					// DriverManager resolve the hsqldb URL below.
					Class.forName("org.hsqldb.jdbcDriver").newInstance(); 
			        // The file: URL opens an embedded database whose files sit in the given
			        // directory, using the default "sa" user with an empty password.
			        Connection connection = DriverManager.getConnection(
			                "jdbc:hsqldb:file:"+strDBPath+"/"+strDBName, "sa", ""
			        ); 
			        
			        // Table and column names are constants joined into the SQL, and only the
			        // searched value is a bind parameter, so one prepared statement serves every
			        // round of the loop.
			        final String sqlSelect = "SELECT * FROM "+strTableName+" WHERE "+strPhoneticTerm+"=?";
			        PreparedStatement pstmt = connection.prepareStatement(sqlSelect);
			        try{

						while (true) { 
						
							System.out.println("start reading inside "+Thread.currentThread().getName());

				            // Writers insert "phonetic i" starting at i = 0 with 200 ms pauses, so
				            // the row "phonetic 10" exists only after the eleventh insert, about
				            // two seconds after a writer starts. Until then the result set is
				            // empty and nothing is printed; with two writers running, the row can
				            // show up twice.
				            pstmt.setString(1, "phonetic 10");

				            ResultSet rs = pstmt.executeQuery();
							
							while (rs.next()) { 
								
								System.out.println(Thread.currentThread().getName()+": "+rs.getString(strPhoneticTerm)+" => "+rs.getString(strTerm));
								
							}
							
							// The result set is closed only after the pause, so it stays open for
							// about two seconds in each round.
							Thread.sleep(2000);
							rs.close();
							
						}
			        }
			        finally{
			        	// The statement is closed before the connection it belongs to.
			        	pstmt.close();
						connection.close();
						System.out.println("finished "+Thread.currentThread().getName());
			        }
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		}
	
	/**
	 * Creates the database directory and the table if they are missing, then inserts 200000
	 * numbered rows with a 200 ms pause after each, which is at least 200000 × 0.2 s = 40000 s,
	 * roughly eleven hours. Several writers can run against the same table at once.
	 */
	public class  CyclicWriterThread extends Thread{
		@Override
		public void run() {
			try{
					final String strDBPath = "/home/someuser/muell/muell_garvivik/hsqlDB";
					final String strDBName = "garvivikDB";
					final String strTableName = "phonetics";
					final String strPhoneticTerm = "phonetic_term";
					final String strTerm = "term";
						
			        //////////////////////////////////////////////////////////////////////////
					//create new database
					File fDBPath = new File (strDBPath);
					// The directory is created only when absent, so existing database files are
					// reused across runs.
					if (!fDBPath.exists()){
						System.out.println("will create new database directory");
						fDBPath.mkdirs();
					}
					
			        Class.forName("org.hsqldb.jdbcDriver").newInstance();
			        Connection connection = DriverManager.getConnection(
			                "jdbc:hsqldb:file:"+strDBPath+"/"+strDBName, "sa", ""
			        ); 
					try{
						// CREATE TABLE is tried on every run. An SQLException whose message starts
						// with "Table already exists" is swallowed, so a rerun or a second writer
						// goes on inserting; any other SQLException is rethrown.
						try{
				        	//create table
							Statement stmt = connection.createStatement();
						    // The table has two VARCHAR(254) columns and no key, so duplicate
						    // pairs from parallel writers are all stored.
						    String sql = "CREATE TABLE "+strTableName 
					    			+ "("+strPhoneticTerm+" VARCHAR(254), "
					    			+strTerm+" VARCHAR(254))";
						    stmt.executeUpdate(sql);
						    stmt.close();
				        }
						catch(SQLException sqle){
							//tableName already exists
							if(sqle.getMessage().startsWith("Table already exists",0))
					              ;
							else 
								throw sqle;
						}
				//		add data
						System.out.println("#############################################start writing");
					    // Prepared once outside the loop; the two placeholders take the phonetic
					    // term and the term for each row.
					    final String sqlInsertRow = "INSERT INTO "+strTableName
				    	+" ("+strPhoneticTerm+", "+strTerm+") " 
				    	+ "VALUES(?, ?)"; 
					    PreparedStatement pstmt = connection.prepareStatement(sqlInsertRow);
						// Start time for the elapsed-time line printed after the loop.
						long lStartTime = System.currentTimeMillis();
						// Row i holds "phonetic i" and "term i", so the readers' fixed lookups map
						// to known insert counts.
						for(int i = 0; i < 200000; i++){
						    pstmt.setString(1, "phonetic "+i); 
						    pstmt.setString(2, "term "+i); 
						    
						    // This prints without a newline and the matching println follows
						    // executeUpdate, so an insert that blocks shows up as an unfinished
						    // output line.
						    System.out.print("##### insert"+Thread.currentThread().getName());
						    
						    pstmt.executeUpdate();
						    
						    System.out.println("##### finished");
						    
						    // Paces inserts at about five per second, so readers running in
						    // parallel see the table grow slowly.
						    Thread.sleep(200);
						}
						pstmt.close();
				
						// Elapsed milliseconds are divided by 1000 with long division, so the
						// result is cut to whole seconds; for example, 40123456 ms prints as
						// 40123.
						System.out.println("#############################################...finished. time to insert: "+(System.currentTimeMillis()-lStartTime)/1000);
						
					}
					finally{
						connection.close();
					}
			}
			catch (Exception e) {
				// Any failure, including SQL errors and interrupts, ends the thread with an
				// unchecked exception.
				throw new RuntimeException(e);
			}
		}
		}

	/**
	 * Walks every term of every field in the index and prints each term's field and text. It then
	 * tries to decode the text as a prefix-coded long and shows that number as a date. Afterwards
	 * it prints a two-element list of min and max.
	 */
	@Test
	public void testGetFieldMinMaxStringValues()
	throws IOException, URISyntaxException{
		String strFieldName = "urn:catwiesel:attribute:garvivik_significant_date";
		String strMin = "";
		String strMax = "";

			// A reader taken from IndexAccessor must be handed back through
			// releaseLuceneIndexReader, which the finally block does.
			IndexReader reader = IndexAccessor.getLuceneIndexReader("resource/luceneIndex" ,false);

			TermEnum termEnum = null;
			try{
				  // The enumeration is ordered by field, then by term text, and starts before the
				  // first term, so next() must be called before term().
				  termEnum = reader.terms();

				  while(termEnum.next()){
				     try {
						  		  System.out.println(termEnum.term().field());
						  		  String strValue = termEnum.term().text();
						  		  System.out.println(strValue);
						  		  // prefixCodedToLong reverses Lucene's numeric prefix coding.
						  		  // Text that is not a prefix-coded long throws and is skipped by
						  		  // the catch below. Lower-precision terms also decode, to the
						  		  // value with its low bits cleared.
						  		  long codedToLong = NumericUtils.prefixCodedToLong(strValue);
						  		  System.out.println(codedToLong);
						  		  System.out.println(DateUtils.number2Date(codedToLong));
						  		System.out.println("+++++++++++++++++++++++++++++++");
					} catch (Exception e) {
						// terms that are no prefix coded numbers are skipped
					}
				  }
				  // When no maximum was set, the minimum is reused, so the list always holds two
				  // entries.
				  if(strMax.equals(""))
					  strMax = strMin;
			}
			finally{
				// termEnum is still null if terms() threw, so closing it is guarded.
				if(termEnum != null)
					termEnum.close();
				IndexAccessor.releaseLuceneIndexReader(reader);
			 }
			// Holds the minimum first and the maximum second.
			LinkedList<String> llMinMax = new LinkedList<String>();
			llMinMax.add(strMin);
			llMinMax.add(strMax);
			System.out.println(llMinMax);
	}
	
	/**
	 * Same question answered remotely: the reader is asked for the min and max of one field read
	 * as "LONG", and the returned list is printed as is.
	 */
	@Test
	public void testGetFieldMinMaxStringValues2()
	throws Exception{
		String strFieldName = "urn:catwiesel:attribute:garvivik_significant_date";
		String strMin = "";
		String strMax = "";

			RemoteIndexReader reader = IndexAccessor.getIndexReader("resource/luceneIndex");
			List<String> llMinMax = reader.getFieldMinMaxStringValues(strFieldName, "LONG");
			System.out.println(llMinMax);
	}

	public void testLanuageIdentification()
	throws Exception{
		LanguageIdentifier identifier = new LanguageIdentifier(new Configuration());
		System.out.println(identifier.identify("der tisch ist braun"));
		System.out.println(identifier.identify("eins"));
		System.out.println(identifier.identify("lampen sind hell und leuchten"));
		System.out.println(identifier.identify("festivals are good"));
		System.out.println(identifier.identify("screen"));
		System.out.println(identifier.identify("the paper seems"));
		
		GarviVikAnalyzer analyzer = new GarviVikAnalyzer();
		TokenStream stemmedStream = analyzer
			.tokenStream("bla", new StringReader("customer ontology knowledge"));
		// incrementToken advances the stream and returns false at the end; the TermAttribute then
		// holds the current token's text.
		while(stemmedStream.incrementToken()) {
			final TermAttribute stemmedToken = (TermAttribute) stemmedStream.getAttribute(TermAttribute.class);
			System.out.println(stemmedToken.term());
		}
	}
	
	/**
	 * Calls the service handler in-process rather than over the network. It searches the first
	 * index set for "ich" in one attribute through the high-level search call, then repeats the
	 * search with a low-level Searcher and prints the id field of up to 300 hits.
	 */
	public void testServiceHandler()
	throws Exception{
		

		GarviVikService garviVikService = new GarviVikServiceHandler();
		System.out.println("alive? "+garviVikService.simpleAliveTest(667));
		System.out.println("indexSets: "+garviVikService.getIndexSetIDs());
		// Takes whichever ID the set's iterator yields first; an empty set throws
		// NoSuchElementException here.
		final String strFirstIndexSetID = garviVikService.getIndexSetIDs().iterator().next();
		final String strAtt2Search = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent";
		final String strQuery 	   = "ich";
		final SearchResult result = garviVikService.search(strQuery, null, null, 0, Collections.singletonList(strAtt2Search), strFirstIndexSetID);
		System.out.println(result);
		
		Searcher remoteSearcher = GarviVikServiceUtils
		.getIndexSetSearcher(garviVikService, strFirstIndexSetID);
		// A TermQuery skips analysis, so it matches only documents whose indexed term in that
		// field is exactly the query string.
		TopDocs topDocs = remoteSearcher.search(new TermQuery(new Term(strAtt2Search, strQuery)), 300);
		System.out.println("Lowlevel remote searcher result count: "+topDocs.totalHits);
		for (ScoreDoc scoredDoc : topDocs.scoreDocs) {
			// Loads the stored fields of the hit. getField yields null, printed as "null", when
			// the id field is not stored.
			final Document doc = remoteSearcher.doc(scoredDoc.doc);
			System.out.println(doc.getField("urn:garvivik:id"));
		}
	}

	/**
	 * Discovers the reachable services and, if there are none, prints an error and returns.
	 * Otherwise it uses the first one found to check liveness, list index sets and run a low-level
	 * term search, printing the ids of the first hits.
	 */
	public void testGarviVikService()
	throws Exception {
		try {

			final Map<URL, GarviVikService> hsGarviVikServices = GarviVikServiceUtils.getGarviVikServices();
			System.out.println(hsGarviVikServices);
			//get the first, test service
			if(hsGarviVikServices.isEmpty()){
				System.err.println("no service found");
				return;
			}
			
			final GarviVikService garviVikService = hsGarviVikServices.values().iterator().next();
			System.out.println("alive? "+garviVikService.simpleAliveTest(667));
			System.out.println("indexSets: "+garviVikService.getIndexSetIDs());
			final String strFirstIndexSetID = garviVikService.getIndexSetIDs().iterator().next();
			final String strAtt2Search = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent";
			final String strQuery 	   = "someone";
			final long startTime = System.currentTimeMillis();
			final String strTerm2Stem		  = "someone";
			System.out.println("stem term relationship for "+strTerm2Stem+": ");
			System.out.println(System.currentTimeMillis()-startTime);
				
				System.out.println("try to search with low level searcher");
				
				Searcher remoteSearcher = GarviVikServiceUtils.getIndexSetSearcher(garviVikService, strFirstIndexSetID);
				TopDocs topDocs = remoteSearcher.search(new TermQuery(new Term(strAtt2Search, strQuery)), 300);
				System.out.println("Lowlevel remote searcher result count: "+topDocs.totalHits);
				// Because of the post-increment in the check below, the break happens after the
				// hit seen when i was 6, so at most seven ids are printed: i = 0..6, then 6 > 5
				// ends the loop.
				int i = 0;
				for (ScoreDoc scoredDoc : topDocs.scoreDocs) {
					final Document doc = remoteSearcher.doc(scoredDoc.doc);
					System.out.println(doc.getField("urn:garvivik:id"));
					if(i++ > 5)
						break;
				}
		}
		catch (Throwable e) {
				// Every failure is passed on unchanged, so a caller sees the original exception.
				throw e;
			}
	}

	/**
	 * Prints two header lines only.
	 */
	public void testSimpleJavaPlugin_bak()
	throws Exception {
		System.out.println("all plugins");
		System.out.println("/////////////");
	}
	
	/**
	 * Connects to the service at a fixed URI and prints the result of simpleAliveTest(5).
	 * System.exit then ends the JVM even if client threads are still alive.
	 */
	public static void main(String[] args) throws Exception{
		GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService(new URI("http://devhost.example:2000/garviVikService"));
		final int simpleAliveTest = garviVikService.simpleAliveTest(5);
		System.out.println(simpleAliveTest);
		System.exit(0);
	}

	/**
	 * Runs an exact term query on the body attribute and asks for up to Integer.MAX_VALUE hits, so
	 * every matching document is printed.
	 */
	public void checkIndexTerms()
	throws CorruptIndexException, IOException, URISyntaxException{
		Searcher searcher = IndexAccessor.getIndexSearcher("/home/someuser/Projectz/GarviVik/resource/luceneIndex");
		TopDocs topDocs = searcher.search(
				new TermQuery(new Term(AttributeConfig.IndexAttributes.BODY, "26mlumih7iidsdn2qtfsiu7ogz7ydbtjd")), 
				Integer.MAX_VALUE);
		Document document;
		// scoreDocs holds only the hits actually returned, so its length, not totalHits, bounds
		// the loop.
		for(int i = 0; i < topDocs.scoreDocs.length; i++){
			document = searcher.doc(topDocs.scoreDocs[i].doc);
			System.out.println(document);
		}
	}
	
	/**
	 * For each discovered service, prints every index set ID with the reader URI the service
	 * reports for it.
	 */
	public void testFindGarviVikService(){
			final java.util.Map<URL, GarviVikService> garviVikServices = GarviVikServiceUtils.getGarviVikServices();
			System.out.println(garviVikServices);
			final java.util.Set<Map.Entry<URL,GarviVikService>> entrySet = garviVikServices.entrySet();
			for (Map.Entry<URL, GarviVikService> entry : entrySet) {
				final URL serviceURL  = entry.getKey();
				final GarviVikService service = entry.getValue();
				for(String strSetID : service.getIndexSetIDs()){
					
					
					System.out.println("SetID: "+strSetID+" => "+service.getIndexSetReaderURI(strSetID));
				}
			}
	}
	
	/**
	 * Checks that a query and a field selector still work after an XStream round trip. The query
	 * is run once as built and once rebuilt from XML, and hit counts and max scores are printed
	 * for comparison. Then one document is loaded with the original selector and again with the
	 * rebuilt one.
	 */
	@Test
	public void testXStream()
	throws IOException, URISyntaxException, NotFoundException{
		XStream xstream = new XStream();
		
		Searcher searcher_origin = IndexAccessor.getIndexSearcher("/export/someuser/test/garviVik/luceneIndex");
		
		final Query termQuery = new TermQuery(new Term("urn:catwiesel:attribute/source_human_readable", "someuser"));
		TopDocs result_origin = searcher_origin.search(termQuery, 20);
		System.out.println("hits origin: "+result_origin.totalHits+ " MaxScore: "+result_origin.getMaxScore());
		
		String strStreamedQuery = xstream.toXML(termQuery);
		System.out.println(strStreamedQuery);
		
		// fromXML builds a new Query object from the XML. Matching hit counts show that field and
		// term survived the round trip.
		Query query_fromStream = (Query) xstream.fromXML(strStreamedQuery);
		
		TopDocs result_fromStreamedQuery = searcher_origin.search(query_fromStream, 20);
		System.out.println("hits from re-streamed query: "+result_fromStreamedQuery.totalHits+ " MaxScore: "+result_fromStreamedQuery.getMaxScore());
		
		// A MapFieldSelector with one name loads only that stored field, so the printed documents
		// show just that attribute.
		FieldSelector fielsSelector_reStreamed = new MapFieldSelector(Collections.singletonList("urn:catwiesel:attribute/source_human_readable"));
		// Needs at least one hit; with none, scoreDocs[0] throws ArrayIndexOutOfBoundsException.
		Document doc = searcher_origin.doc(result_fromStreamedQuery.scoreDocs[0].doc, fielsSelector_reStreamed);
		System.out.println(doc);

		System.out.println("#####################################################################################################");
		
		String strStreamed = xstream.toXML(fielsSelector_reStreamed);
		System.out.println(strStreamed);
		
		FieldSelector fielsSelector_fromStreamed = (FieldSelector) xstream.fromXML(strStreamed);
		doc = searcher_origin.doc(result_fromStreamedQuery.scoreDocs[0].doc, fielsSelector_fromStreamed);
		System.out.println(doc);
		
		// Hands the searcher back to IndexAccessor after both lookups are done.
		IndexAccessor.releaseIndexSearcher(searcher_origin);
	}
	
	
	/**
	 * Adds one million documents, each with seven stored and analyzed copies of the same text, and
	 * commits once at the end, to watch how the writer's memory use grows.
	 */
	@Test
	public void testLuceneIndexerMemoryAllocation()
	throws Exception{
		// WhitespaceAnalyzer splits only on whitespace, so every field turns into a run of
		// identical "bla" tokens.
		IndexWriter indexWriter = IndexAccessor.getIndexWriter("/home/someuser/muell/indexerTest", new WhitespaceAnalyzer());

		System.out.println("start add documents");
		
		for (int i = 0; i < 1000000; i++) {
			final Document doc2Add = new Document();
			
			final String strText = "bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla ";
			Fieldable field = new Field("testField1", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			field = new Field("testField2", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			field = new Field("testField3", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			field = new Field("testField4", strText, Field.Store.YES, Field.Index.ANALYZED);
			// The fifth field is created on the same line as the fourth add, so all seven fields
			// do get added.
			doc2Add.add(field);			field = new Field("testField5", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			field = new Field("testField6", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			field = new Field("testField7", strText, Field.Store.YES, Field.Index.ANALYZED);
			doc2Add.add(field);
			
			indexWriter.addDocument(doc2Add);

			// Prints at i = 0, 1000, …, 999000: 1000 progress lines in all, the last one showing
			// 999000 rather than 1000000.
			if(i%1000 == 0)
				System.out.println(i+" docs");
		}
		
		System.out.println("commit");
		
		// The only commit, so none of the million documents is visible to new readers until this
		// point.
		indexWriter.commit();
		
		System.out.println("finished");
		
		IndexAccessor.releaseIndexWriter(indexWriter);
	}

	
	
	/**
	 * Writes one document into a freshly created index. Each of its three fields is added twice
	 * through the same Field instance, with positions and offsets stored in term vectors. The
	 * positions and offsets of each field's first vector term are then read back and printed, to
	 * see how repeated values and analyzers affect them.
	 */
	public void testKeywordAnalyzer()
	throws CorruptIndexException, LockObtainFailedException, IOException {
		final String strIndexPath = "/home/someuser/test";
		
		final String strOurTestFieldAnalyzed 	 = "ourTestField_analyzed";
		final String strOurTestFieldUnanalyzed = "ourTestField_unanalyzed";
		final String strOurTestField2Tokenize	 = "ourTestField_2tokenize";
		// Fields not registered with the wrapper fall back to KeywordAnalyzer, which turns the
		// whole value into one token. Only the "2tokenize" field is split on whitespace.
		final PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer());
		analyzer.addAnalyzer(strOurTestField2Tokenize , new WhitespaceAnalyzer());
		
		// create = true replaces any index already in that directory, so every run starts from an
		// empty index.
		IndexWriter writer = new IndexWriter(FSDirectory.open(new File(strIndexPath)), analyzer, 
												  true, IndexWriter.MaxFieldLength.UNLIMITED);
	
		Document doc = new Document();
		Field field2AddAnalyzed = new Field(strOurTestFieldAnalyzed,"four", 
											Field.Store.YES,
											Field.Index.ANALYZED,
											Field.TermVector.WITH_POSITIONS_OFFSETS);
		doc.add(field2AddAnalyzed);
		// Adding the same instance twice gives the document two values for this field. Their
		// tokens go into one term vector, so the single term "four" has two occurrences.
		doc.add(field2AddAnalyzed);
		
		Field field2AddUnanalyzed = new Field(strOurTestFieldUnanalyzed,"four", 
				Field.Store.YES,
				Field.Index.NOT_ANALYZED,
				Field.TermVector.WITH_POSITIONS_OFFSETS);
		// NOT_ANALYZED bypasses the analyzer and indexes the whole value as a single term.
		doc.add(field2AddUnanalyzed);
		doc.add(field2AddUnanalyzed);
		
		// The whitespace analyzer makes the tokens "1" and "2" from this value; the trailing
		// spaces yield no token but still count toward the value's length.
		Field field2AddTokenized = new Field(strOurTestField2Tokenize,"1 2     ", 
				Field.Store.YES,
				Field.Index.ANALYZED,
				Field.TermVector.WITH_POSITIONS_OFFSETS);
		doc.add(field2AddTokenized);
		doc.add(field2AddTokenized);
		
		writer.addDocument(doc);
		writer.commit();
		writer.close();
		
		// Opened read-only after the writer closed, so the reader sees the committed single
		// document as number 0.
		IndexReader reader 		 = IndexReader.open(FSDirectory.open(new File(strIndexPath)), true);
		
		System.out.println("Analyzed. Field value(twice) \"four\". Something appears, Offsets are not set inside KeywordAnalyzer.");
		// The cast works because the field was indexed WITH_POSITIONS_OFFSETS. Vector terms are
		// sorted, so index 0 is "four" here and "1" for the tokenized field.
		TermPositionVector termPositionVector = (TermPositionVector) reader.getTermFreqVector(0, strOurTestFieldAnalyzed);
		// Offsets and positions are parallel arrays with one entry per occurrence of the term, so
		// one loop index serves both.
		TermVectorOffsetInfo[] termOffsets = termPositionVector.getOffsets(0);
		int[] termPositions = termPositionVector.getTermPositions(0);
		for (int iTermPosIndex = 0; iTermPosIndex < termPositions.length; iTermPosIndex++) {
			System.out.println("TermPosition: "+termPositions[iTermPosIndex]);
			System.out.println("TermOffset: "+termOffsets[iTermPosIndex].getStartOffset()+"-"+termOffsets[iTermPosIndex].getEndOffset());
		}
		
		System.out.println("\nUnanalyzed. Field value(twice) \"four\". It seems the first value is calculated twice for the second one.");
		termPositionVector = (TermPositionVector) reader.getTermFreqVector(0, strOurTestFieldUnanalyzed);
		termOffsets = termPositionVector.getOffsets(0);
		termPositions = termPositionVector.getTermPositions(0);
		for (int iTermPosIndex = 0; iTermPosIndex < termPositions.length; iTermPosIndex++) {
			System.out.println("TermPosition: "+termPositions[iTermPosIndex]);
			System.out.println("TermOffset: "+termOffsets[iTermPosIndex].getStartOffset()+"-"+termOffsets[iTermPosIndex].getEndOffset());
		}
		
		System.out.println("\nTokenized with ending delimiter letters. Field value (twice): \"1 2     \"\nThese are the offsets for \"1\" (whitespaceanalyzer as example)");
		termPositionVector = (TermPositionVector) reader.getTermFreqVector(0, strOurTestField2Tokenize);
		termOffsets = termPositionVector.getOffsets(0);
		termPositions = termPositionVector.getTermPositions(0);
		for (int iTermPosIndex = 0; iTermPosIndex < termPositions.length; iTermPosIndex++) {
			System.out.println("TermPosition: "+termPositions[iTermPosIndex]);
			System.out.println("TermOffset: "+termOffsets[iTermPosIndex].getStartOffset()+"-"+termOffsets[iTermPosIndex].getEndOffset());
		}
		
		reader.close();
	}

	/**
	 * For each document it loads the stored fields and strips the phonetic fields and three test
	 * fields. Any document that has a uri value is then deleted by that uri and added again in its
	 * reduced form. Only stored fields are carried over, so indexed-only fields are not in the
	 * re-added copy.
	 */
	public static void deleteIndexFields()
	throws Exception{
		// The index set's default index path gives the writer, the searcher and the reader the
		// same directory.
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet("defaultIndexSet", "/project/garvivik/wikipedia_en_13.02.08_small");
		IndexWriter writer = IndexAccessor.getIndexWriter(luceneIndexSet.getDefaultIndexPath(), LuceneIndexSet.getGarviVikAnalyzer());
		Searcher searcher = IndexAccessor.getIndexSearcher(luceneIndexSet.getDefaultIndexPath());
		RemoteIndexReader reader = IndexAccessor.getIndexReader(luceneIndexSet.getDefaultIndexPath());
		try{
		// Loop indexes run up to maxDoc, so every document number is visited; asking for a
		// deleted number throws inside the inner try and that number is skipped.
		for (int i = 0; i < searcher.maxDoc(); i++) {
			try{
				if(i%5000 == 0)
					System.out.println("will process doc #"+i);
				Document doc = searcher.doc(i);
				doc.removeFields("http://purl.org/dc/elements/1.1/creator_phonetix");
				doc.removeFields("http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent_phonetix");
				doc.removeFields("http://www.semanticdesktop.org/ontologies/2007/01/19/nie#title_phonetix");
				doc.removeFields("urn:catwiesel:attribute/source_human_readable_phonetix");
				doc.removeFields("urn:garvivik:buzzwords_phonetix");
				
				doc.removeFields("einsa");
				doc.removeFields("zweia");
				doc.removeFields("bla");
				
				// Documents without a uri value are left as they are, since there is no term to
				// delete them by.
				if(doc.getValues("urn:catwiesel:attribute:uri").length > 0){
					// Deleting by the uri term removes every document carrying that uri;
					// afterwards exactly one reduced copy is added back.
					writer.deleteDocuments(new Term("urn:catwiesel:attribute:uri", doc.getValues("urn:catwiesel:attribute:uri")[0]));
					writer.addDocument(doc);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("optimizing index");
		// Commit first so the deletes and adds are saved, then optimize merges the segments and
		// drops deleted documents.
		writer.commit();
		writer.optimize();
		System.out.println("finished");
		}
		finally{
			// Returns the searcher to IndexAccessor even when the loop throws.
			IndexAccessor.releaseIndexSearcher(searcher);
		}
	}
	
	/**
	 * Inserts a document with the single attribute "bla" = "bla" into the index at the given path.
	 */
	public void checkInsertDocument () throws Exception{
		SimpleIndexInterface indexInterface = new SimpleIndexInterface("/export/someuser/test/garviVik/luceneIndex_temp");
		MultiValueHashMap<String, String> hsAtt2Vals = new MultiValueHashMap<String, String>(LinkedList.class);
		hsAtt2Vals.add("bla", "bla");
		indexInterface.insertDocument(hsAtt2Vals);
	}
	
	/**
	 * For each term of relatedResourceID, it checks whether a document still holds that term and
	 * whether a document has it as its resourceID, and it counts the references that point
	 * nowhere.
	 */
	public void getDeadResourceLinks() throws Exception{
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet("defaultIndexSet", "/home/someuser/test");
		
		System.out.println("Start searching for missed, referenced document entries");
		
		ArrayList<String> alReferencedIDs = luceneIndexSet.getAllFieldTerms("relatedResourceID");
		int iRealRefCount = alReferencedIDs.size();
		int iDeadCount    = 0;
		for (String strReferencedID : alReferencedIDs) {
			// A term with no live document carrying it is not counted as a reference. For example,
			// 10 terms with 1 such term and 2 missing targets print 9 referenced and 2 dead.
			if(!luceneIndexSet.isDocument(new Term("relatedResourceID", strReferencedID), false))
				iRealRefCount--;
			else
				if(!luceneIndexSet.isDocument(new Term("resourceID", strReferencedID), false)){
					System.out.println(strReferencedID);
					iDeadCount++;
				}
		}
		
		System.out.println("Count of referenced IDs: "+iRealRefCount);
		System.out.println("Count of dead IDs: "+iDeadCount);
	}
	
	/**
	 * First deletes both test IDs so a rerun starts clean. It then indexes two PDF files as raw
	 * bytes with the same attributes apart from their IDs, and reads the first back by its ID.
	 */
	public void checkCLinkInsertCase() throws Exception{
		SimpleIndexInterface indexInterface = new SimpleIndexInterface("/home/someuser/test");
		indexInterface.deleteDocument("unsereTestID", "dhfghkjll\u00f6");
		indexInterface.deleteDocument("unsereTestID", "dsdfghjkl");
		
		File fGeht = new File("/home/someuser/muell/muell_garvivik/GarviVik_Spec.pdf");
		File fGehtNicht = new File("/home/someuser/muell/muell_garvivik/2008-Horizon-Report.pdf");
		

		MultiValueHashMap<String, String> hsAtt2ValsGeht = new MultiValueHashMap<String, String>(LinkedList.class);
		hsAtt2ValsGeht.add("bla", "bla");
		hsAtt2ValsGeht.add("bla1", "bla1");
		hsAtt2ValsGeht.add("unsereTestID", "dhfghkjll\u00f6");
		indexInterface.indexDocumentDontBlock(getBytesFromFile(fGeht), fGeht.getName(), hsAtt2ValsGeht);
		MultiValueHashMap<String, String> hsGehtDoc = indexInterface.getDocument("unsereTestID", "dhfghkjll\u00f6");
		// Prints "geht" followed by "null" or by the number of attribute names of the document
		// read back.
		System.err.println("geht"+(hsGehtDoc == null ? "null" : hsGehtDoc.keySize()));
		
		/////////////////////////////////////////////////
		MultiValueHashMap<String, String> hsAtt2ValsGehtNicht = new MultiValueHashMap<String, String>(LinkedList.class);
		hsAtt2ValsGehtNicht.add("bla", "bla");
		hsAtt2ValsGehtNicht.add("bla1", "bla1");
		hsAtt2ValsGehtNicht.add("unsereTestID", "dsdfghjkl");
		indexInterface.indexDocumentDontBlock(getBytesFromFile(fGehtNicht), fGehtNicht.getName(), hsAtt2ValsGehtNicht);
	}
	
	/**
	 * Reads the whole file into an array sized from file.length(). A file larger than
	 * Integer.MAX_VALUE bytes overflows the int cast, giving a negative or wrong size.
	 */
	public byte[] getBytesFromFile(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        
        // Get the size of the file
        long length = file.length();
        
        // You cannot create an array using a long type.
        // It needs to be an int type.
        
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
        
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked and returns -1 at end of file; offset adds up the
        // short reads. For example, a 10000-byte file read as 8192 and then 1808 bytes ends with
        // offset 10000.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when end of file comes before the array is full, for example when the file
            // shrank after its length was taken.
            throw new IOException("Could not completely read file "+file.getName());
        }
        
        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
	
	///////////////////////////////////////////////////////////////////////////////////
	//DOC ATT REPLACEMENT BEGIN
	public void checkReplaceDocAtts() throws Exception{
		// Deletes any earlier bla = bla document and indexes a PDF with the attributes "bla" and
		// "old". A second interface on the same path then replaces attributes with two values each
		// for "einsa" and "zweia", passing a set that holds "bla" and the uri attribute. The
		// document is printed through both interfaces to compare their views.
		SimpleIndexInterface indexInterface = new SimpleIndexInterface("/export/someuser/test/garviVik/luceneIndex_temp");
		indexInterface.deleteDocument("bla", "bla");

		MultiValueHashMap<String, String> hsAttNames2Values = new MultiValueHashMap<String, String>(LinkedList.class);
		hsAttNames2Values.add("einsa", "eins");
		hsAttNames2Values.add("einsa", "zwei");
				
		hsAttNames2Values.add("zweia", "eins2");
		hsAttNames2Values.add("zweia", "zwei2");
		
		Set<String> not2replaceAttributes = new HashSet<String>();
		not2replaceAttributes.add("bla");
		not2replaceAttributes.add("urn:catwiesel:attribute:uri");

		MultiValueHashMap<String, String> hsAttNames2Values1 = new MultiValueHashMap<String, String>(LinkedList.class);
		hsAttNames2Values1.add("bla", "bla");
		hsAttNames2Values1.add("old", "oldVal");

		indexInterface.indexDocumentDontBlock(new File("/home/someuser/muell/bla.pdf"),
				hsAttNames2Values1);

		System.out.println(indexInterface.getDocument("bla", "bla"));
		
		SimpleIndexInterface indexInterface2 = new SimpleIndexInterface("/export/someuser/test/garviVik/luceneIndex_temp");
		
		// Passes the new values together with the set of attribute names given as not to replace.
		indexInterface2.replaceDocumentAttributes("bla", "bla", hsAttNames2Values, not2replaceAttributes);
		
		System.out.println(indexInterface.getDocument("bla", "bla"));
		System.out.println(indexInterface2.getDocument("bla", "bla"));
	}
	//DOC ATT REPLACEMENT END
	///////////////////////////////////////////////////////////////////////////////////
	
	//////////////////////////////////////
	// SIMPLE SIM BEGIN
	public void checkSimpleSim()
	throws Exception{
		// Opens a fresh read-only reader in each round until some live document has a uri value,
		// so the loop waits as long as no such document exists.
		SimpleIndexInterface indexInterface = new SimpleIndexInterface("/home/someuser/test");
		String strID = null;
		while(strID == null){
			IndexReader reader = IndexReader.open(FSDirectory.open(new File("/home/someuser/test")), true);
			for(int i = 0; i < reader.maxDoc(); i++){
				// strID is overwritten for each live document, so it is non-null only when the
				// break below fired on a document that has a uri.
				if(!reader.isDeleted(i))
					if((strID = reader.document(i).get("urn:catwiesel:attribute:uri")) != null)
						break;
			}
			reader.close();
		}
		final String strQueryDocID = strID;
		System.out.println("Anfragedokument: "+strQueryDocID);

		// Both text attributes get weight 1, so title and content count equally in the similarity.
		HashMap<String, Float> hsRelevantAtts = new HashMap<String, Float>();
		hsRelevantAtts.put("http://www.semanticdesktop.org/ontologies/2007/01/19/nie#title", 1F);
		hsRelevantAtts.put("http://www.semanticdesktop.org/ontologies/2007/01/19/nie#plainTextContent", 1F);
		
		System.out.println("der einfache match ohne relationierte dokumente");
		// Asks for documents similar to the chosen one over the weighted attributes, and prints
		// each result's uri and score.
		List<ScoredDocument> lResults = indexInterface.getSimilarDocs("urn:catwiesel:attribute:uri", strQueryDocID, hsRelevantAtts, "urn:catwiesel:attribute:uri");
		for (ScoredDocument scoredDoc : lResults) {
			System.out.println("ID:  "+scoredDoc.docUri+"           Score: "+scoredDoc.docScore);
		}
	}
	// SIMPLE SIM END
	//////////////////////////////////////
	
	public void checkNativeFSLock()
	throws IOException, InterruptedException {
		Lock m_garvivikRunsLock = null;
		// The lock file lives in the application base directory with prefix "garvivik", so a second
		// process using the same directory and name fails obtain().
		final NativeFSLockFactory lockFactory = new NativeFSLockFactory(KafkaRCPConstants.addKafkaBaseDir2RelativePath("."));
		// The prefix becomes part of the lock file name, so only locks made with the same prefix
		// and name in that directory collide.
		lockFactory.setLockPrefix("garvivik");
		if (m_garvivikRunsLock == null)
			m_garvivikRunsLock = lockFactory.makeLock("running.lock");
		// obtain does not wait; it returns false at once when the lock is already held.
		if (!m_garvivikRunsLock.obtain()) {
			System.out.println("GarviVik already runs. Sorry ;)");
			return;
		}
	}
	
		
	/**
	 * Starts two writer threads and twenty reader threads named "0" to "19", then returns at once.
	 * All of them open their own connections to the same HSQLDB file database, and the readers
	 * never end on their own.
	 */
	public void checkCyclicThreads(){
		final CyclicWriterThread writerThread = new CyclicWriterThread();
		writerThread.setName("writer 1");
		writerThread.start();

		final CyclicWriterThread writerThread2 = new CyclicWriterThread();
		writerThread2.setName("writer 2");
		writerThread2.start();
		
		for(int i = 0; i < 20; i++){
			// A reader started before any writer has created the table fails when preparing or
			// running its SELECT and ends with a RuntimeException.
			final CyclicReaderThread readerThread = new CyclicReaderThread();
			readerThread.setName(String.valueOf(i));
			readerThread.start();
		}	
	}
	
	/**
	 * Starts one thread that runs a single lookup for "phonetic 80000", then returns without
	 * waiting. With writers pacing inserts at 200 ms, that row exists only after about 80001 × 0.2
	 * s ≈ 16000 s.
	 */
	public void readDB(final String strID)
	throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Thread thread = new Thread(){
			@Override
			public void run() {
				try{
					final String strDBPath = "/home/someuser/muell/muell_garvivik/hsqlDB";
					final String strDBName = "garvivikDB";
					final String strTableName = "phonetics";
					final String strPhoneticTerm = "phonetic_term";
					final String strTerm = "term";

					Class.forName("org.hsqldb.jdbcDriver").newInstance();
					Connection connection = DriverManager.getConnection(
							"jdbc:hsqldb:file:" + strDBPath + "/" + strDBName,
							"sa", "");
					try {

						System.out.println("start reading inside " + strID);

						Statement stmt = connection.createStatement();
						// The searched value is written into the SQL as a literal, so a plain
						// Statement is enough here.
						String sqlSelect2 = "SELECT * FROM " + strTableName
						+ " WHERE " + strPhoneticTerm + "='phonetic 80000'";
						ResultSet rs = stmt.executeQuery(sqlSelect2);
						while (rs.next()) {

							System.out.println(strID + ": "
									+ rs.getString(strPhoneticTerm) + " => "
									+ rs.getString(strTerm));

						}
						
						// Keeps the connection and result set open for two seconds before they are
						// closed.
						Thread.sleep(2000);
						rs.close();
						stmt.close();
					} finally {
						connection.close();
					}
					// Printed only when the query finishes normally; any exception is rethrown as
					// unchecked and ends the thread.
					System.out.println("finished " + strID);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		thread.start();
	}
	
}
