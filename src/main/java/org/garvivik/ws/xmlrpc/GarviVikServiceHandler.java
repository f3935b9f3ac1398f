/*
 * Serves named Lucene index sets through the GarviVikService interface. Each constructor sets the
 * service port first and then registers index sets through addIndexSet, which builds a
 * LuceneIndexSet, stores it by set ID and, when remote access is requested, publishes a reader and
 * a searcher handler for it over XML-RPC. Almost every service method looks the set up by ID,
 * throws GarviVikException for an unknown ID and delegates to a new SimpleIndexInterface over that
 * set. The highlighting methods instead open a searcher on the index that holds the document, or
 * forward the call to a remote service when that index is not a local file. persistConfig writes
 * the current sets back to the file the configuration constructor reads, and run registers
 * shutDown as a JVM shutdown hook.
 */
package org.garvivik.ws.xmlrpc;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import de.dfki.inquisition.net.XmlRpcServerManager;
import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.conversion.ParameterConverterRegistry;
import de.dfki.util.xmlrpc.converters.xstream.XStreamConverter;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.garvivik.GarviVik;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.DynaQURINotFoundException;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.simple.SimpleIndexInterface;
import org.garvivik.util.lucene.GarviVikHighlighter;
import org.kafkaRCP.core.KafkaRCPConstants;

public class GarviVikServiceHandler implements GarviVikService, Runnable
{
	/**
	 * Relative path of the service configuration; both the configuration constructor and
	 * persistConfig resolve it against the base directory with addKafkaBaseDir2RelativePath, so
	 * they read and write the same file.
	 */
	public static final String CONFIG_PATH = "config/garvivikService.conf";

	/**
	 * Set ID under which the list-of-paths constructor registers its single index set.
	 */
	public static final String DEFAULT_INDEX_SET = "defaultIndexSet";

	/**
	 * Runs once when the class loads, before any handler exists: it makes XStreamConverter the
	 * default parameter converter for XmlRpc and turns on the library's automatic null masking. A
	 * failure here is only logged, so the class still loads and constructors still run.
	 */
	static
	{
		try
		{
			ParameterConverterRegistry.setDefaultConverterClass( XStreamConverter.class );
			XmlRpc.useAutomaticNullMasking( true );
		}
		catch ( Exception e )
		{
			Logger.getLogger( GarviVik.class.getName() ).log( Level.SEVERE, "Exception: ", e );
		}
	}

	/**
	 * Reader handler published for each set ID; it is filled only by deployReaderWriterServices
	 * and handed to removeHandler by removeIndexSet.
	 */
	HashMap<String, RemoteIndexReader>	m_hsIndexSetID2IndexReaderHandler		= new HashMap<String, RemoteIndexReader>();
	/**
	 * URI string of each published reader. Whether a set ID is a key here is the test
	 * enabled4RemoteAccess uses, and persistConfig stores that result as enableRemoteAccess.
	 */
	HashMap<String, String>				m_hsIndexSetID2IndexReaderUri			= new HashMap<String, String>();

	/**
	 * Searcher handler published for each set ID; shutDown releases every searcher in this map
	 * through IndexAccessor.
	 */
	HashMap<String, Searcher>			m_hsIndexSetID2IndexSearcherHandler	= new HashMap<String, Searcher>();
	/**
	 * URI string of each published searcher, returned by getIndexSetSearcherURI.
	 */
	HashMap<String, String>				m_hsIndexSetID2IndexSearcherUri		= new HashMap<String, String>();

	/** mapping from index set ID to set of lucene index paths */
	protected HashMap<String, LuceneIndexSet>	m_hsIndexSetID2LuceneIndexSet		= new HashMap<String, LuceneIndexSet>();

	/**
	 * Port that handlers are published on. The default -1, or any negative value given to a
	 * constructor, means no service server is started by the constructors;
	 * deployReaderWriterServices still uses this value when remote access is asked for.
	 */
	int											m_servicePort							= -1;

	static List<String> fileUri2Path( String... uriStrings )
	{
		LinkedList<String> lUriStrings = new LinkedList<String>();

		for ( String strUriString : uriStrings )
		{
			try
			{
				URI uir = new URI( strUriString );

				final File	fFile	= new File( uir );
				String		strPath	= fFile.getPath();

				lUriStrings.add( strPath );
			}
			catch ( Exception e )
			{
				// we assume that this is not a "file:/..." URI
				lUriStrings.add( strUriString );
			}
		}

		return lUriStrings;
	}

	/**
	 * Integer.MIN_VALUE is the sentinel that tells the next constructor to take the port from the
	 * configuration file.
	 */
	public GarviVikServiceHandler() throws Exception
	{
		this( Integer.MIN_VALUE );
	}

	/** the configured index sets, served under the given port (Integer.MIN_VALUE: the configured port) */
	public GarviVikServiceHandler( int iServicePort ) throws Exception
	{
		// Reads the service configuration. Only Integer.MIN_VALUE falls back to the configured
		// "port"; any other argument, even a negative one, overrides it.
		MultiValueConfiguration mvc = new MultiValueConfiguration();

		mvc.loadFromFile( KafkaRCPConstants.addKafkaBaseDir2RelativePath( GarviVikServiceHandler.CONFIG_PATH ) );

		m_servicePort = iServicePort == Integer.MIN_VALUE ? mvc.getUniqueAsInteger( "port" ) : iServicePort;

		// The port is fixed before the loop below, because addIndexSet with remote access
		// publishes on m_servicePort.
		if ( m_servicePort >= 0 ) GarviVikServiceUtils.startGarviVikServiceServer( m_servicePort, this );

		// Each "indexSet" entry carries the set ID as its string value and a nested configuration,
		// read through getDescription, that holds the paths and the remote-access flag.
		Collection<ConfigurationValue> allIndexSets = mvc.getAll( "indexSet" );

		for ( ConfigurationValue configurationValue : allIndexSets )
		{
			String							strIndexSetID			= configurationValue.getAsString();
			MultiValueConfiguration	mvConfig					= configurationValue.getDescription();
			Collection<String>		externalIndexPaths	= mvConfig.getAllAsString( "externalIndexUriOrPath" );

			// Converts file: URIs to plain paths, while remote URIs pass through unchanged. The
			// result is copied into a LinkedList at the addIndexSet call.
			externalIndexPaths = fileUri2Path( externalIndexPaths.toArray( new String[0] ) );

			// Only the first defaultIndexUriOrPath entry is used; it goes through the same
			// conversion, and get(0) takes the single result.
			String strDefaultIndexPath = mvConfig.getFirstAsString( "defaultIndexUriOrPath" );

			strDefaultIndexPath = fileUri2Path( strDefaultIndexPath ).get( 0 );

			Boolean bEnableRemoteAccess = mvConfig.getUniqueAsBoolean( "enableRemoteAccess" );

			addIndexSet( strIndexSetID, strDefaultIndexPath, new LinkedList<String>( externalIndexPaths ), bEnableRemoteAccess );
		}
	}

	/**
	 * Map order and list position are paired: the i-th entry of the LinkedHashMap takes the i-th
	 * flag, so the flag list needs at least as many elements as the map has entries, or get(i)
	 * throws IndexOutOfBoundsException. A null flag means no remote access.
	 */
	public GarviVikServiceHandler(   LinkedHashMap<String, List<String>> indexSetID2luceneIndexPaths, List<Boolean> lRemoteAccess4IndexSets, int iServicePort ) throws Exception
	{
		m_servicePort = iServicePort;

		if ( iServicePort >= 0 )
		{
			GarviVikServiceUtils.startGarviVikServiceServer( iServicePort, this );
		}

		int i = 0;

		for ( Map.Entry<String, List<String>> setID2IndexPaths : indexSetID2luceneIndexPaths.entrySet() )
		{
			String				strIndexSetID			= setID2IndexPaths.getKey();
			List<String>	luceneIndexPaths		= setID2IndexPaths.getValue();
			// The first path of each list is the default index and the remaining paths are
			// external indices. An empty list throws IndexOutOfBoundsException here.
			String				strDefaultIndex		= luceneIndexPaths.get( 0 );

			// Removes the first path from the caller's own list, so that list must be modifiable
			// and it is left one element shorter after the call.
			luceneIndexPaths.remove( 0 );

			Boolean bRemoteAccess4IndexSet	= lRemoteAccess4IndexSets.get( i );
			
			if ( bRemoteAccess4IndexSet == null )
				bRemoteAccess4IndexSet = false;
			
			addIndexSet( strIndexSetID, strDefaultIndex, luceneIndexPaths, bRemoteAccess4IndexSet );

			i++;
		}
	}

	/**
	 * Registers one set under DEFAULT_INDEX_SET. Remote access is switched on exactly when a
	 * non-negative port is given, and the service server is started first. An empty path list
	 * throws IndexOutOfBoundsException at get(0).
	 */
	public GarviVikServiceHandler( List<String> luceneIndexPaths, int iServicePort ) throws Exception
	{
		m_servicePort = iServicePort;

		boolean bEnableRemoteAccess = false;
		
		if ( iServicePort >= 0 )
		{
			GarviVikServiceUtils.startGarviVikServiceServer( iServicePort, this );
			bEnableRemoteAccess = true;
		}
		
		String								strDefaultIndex		= luceneIndexPaths.get( 0 );
		// Works on a copy, so the caller's list is left untouched. For ["a","b","c"] the default
		// index is "a" and the external indices are ["b","c"].
		LinkedList<String>	llLuceneIndexPaths	= new LinkedList<String>();
		
		llLuceneIndexPaths.addAll( luceneIndexPaths );
		llLuceneIndexPaths.remove( 0 );

		addIndexSet( DEFAULT_INDEX_SET, strDefaultIndex, llLuceneIndexPaths, bEnableRemoteAccess );
	}

	@Override
	public void addIndexSet( String strIndexSetID, String strDefaultIndex, List<String> externalLuceneIndexPaths, boolean bRemoteAccess ) throws Exception
	{
		// Throws only when there are no external paths and the default is null or blank, so a
		// blank default that comes with external paths is accepted. An existing set ID is
		// overwritten by the put below.
		if ( ( externalLuceneIndexPaths.size() == 0 ) && ( strDefaultIndex == null || strDefaultIndex.trim().length() == 0 ) ) throw new IllegalStateException( "The list of LuceneIndices must not be empty" );

		LuceneIndexSet luceneIndexSet = new LuceneIndexSet( strIndexSetID, strDefaultIndex, externalLuceneIndexPaths );

		m_hsIndexSetID2LuceneIndexSet.put( strIndexSetID, luceneIndexSet );

		LinkedList<String> allIndexPaths = new LinkedList<String>();

		allIndexPaths.add( strDefaultIndex );
		allIndexPaths.addAll( externalLuceneIndexPaths );

		// Only sets with remote access get reader and searcher handlers; without them
		// enabled4RemoteAccess is false and the reader and searcher URI getters return null for
		// the set.
		if ( bRemoteAccess )
			deployReaderWriterServices( strIndexSetID, luceneIndexSet );
	}

	@Override
	public void addWaitingDocumentData(String strIndexSetID) throws Exception
	{
		// This is the pattern most service methods below follow: an unknown set ID is reported as
		// GarviVikException before any work is done, and a new SimpleIndexInterface is built for
		// each call, so this handler keeps none between calls.
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.addWaitingDocumentData();
	}

	@Override
	public boolean append2Document( String strDocumentUri, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.append2Document( strDocumentUri, hsAttNames2Values );
	}

	/**
	 * Same as the overload above, but the document is identified by the value of a chosen ID
	 * attribute instead of by its URI.
	 */
	@Override
	public boolean append2Document( String strDocumentIDAttName, String strDocumentID, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.append2Document( strDocumentIDAttName, strDocumentID, hsAttNames2Values );
	}

	/**
	 * Finds which index path of the set holds the document. If the path names a local file, the
	 * method searches it directly; otherwise it forwards the same call to the GarviVik service
	 * derived from that path.
	 */
	@Override
	public AttributedString createHighlightedTermSnippets( String strDocUri, Query luceneQuery4UserString, HashMap<String, Color> hsTerm2Color, String strAttName2Highlight, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		String strIndexPath4Document = luceneIndexSet.getIndexPath4Document( strDocUri );

		File fIndex = null;

		// Index paths may be stored as file: URIs or as plain paths, so a file: URI is converted
		// through URI before the existence check.
		if ( strIndexPath4Document.startsWith( "file:" ) )
		{
			fIndex = new File( new URI( strIndexPath4Document ) );
		}
		else
		{
			fIndex = new File( strIndexPath4Document );
		}

		if ( !fIndex.exists() )
		{
			// seems to be a remote index set
			GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService( new URI( getIndexSetGarviVikServiceURI( strIndexPath4Document ) ) );

			String strIndexSetIDAtRemoteService = strIndexPath4Document.substring( strIndexPath4Document.lastIndexOf( "/" ) + 1 );

			return garviVikService.createHighlightedTermSnippets( strDocUri, luceneQuery4UserString, hsTerm2Color, strAttName2Highlight, strIndexSetIDAtRemoteService );
		}

		// Every searcher taken from IndexAccessor is handed back in the finally block, including
		// when the lookup throws DynaQURINotFoundException.
		Searcher searcher = IndexAccessor.getIndexSearcher( strIndexPath4Document );
		try
		{
			// Looks for the document by exact term match on the "urn:garvivik:id" field, keeping
			// at most one hit; a match count of zero is reported as DynaQURINotFoundException.
			TopDocs hits = searcher.search( new TermQuery( new Term( "urn:garvivik:id", strDocUri ) ), 1 );
			if ( hits.totalHits == 0 ) throw new DynaQURINotFoundException( "no lucene document found with URI '" + strDocUri + "'" );
			LinkedList<String> llFields = new LinkedList<String>();
			llFields.add( "urn:garvivik:id" );
			llFields.add( strAttName2Highlight );
			// The MapFieldSelector loads only the ID field and the attribute to highlight, so the
			// GarviVikDocument built from it sees just those two stored fields.
			Document luceneDocument = searcher.doc( hits.scoreDocs[0].doc, new MapFieldSelector( llFields ) );
			GarviVikDocument garviVikDoc = new GarviVikDocument( luceneDocument, luceneIndexSet );
			return GarviVikHighlighter.createHighlightedTermSnippets( garviVikDoc, luceneQuery4UserString, hsTerm2Color, strAttName2Highlight );
		}
		finally
		{
			IndexAccessor.releaseIndexSearcher( searcher );
		}
	}

	/**
	 * Turns the query string into a Lucene Query through GarviVikQuery, with the highlighted
	 * attribute as the only entry of its attribute list, and then delegates to the Query overload.
	 * The set is looked up here as well, because GarviVikQuery needs it.
	 */
	@Override
	public AttributedString createHighlightedTermSnippets( String strDocUri, String strLuceneQuery4UserString, HashMap<String, Color> hsTerm2Color, String strAttName2Highlight, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		Query query = new GarviVikQuery( strLuceneQuery4UserString, null, 0, Collections.singletonList( strAttName2Highlight ), luceneIndexSet ).getLuceneQuery4UserString();
		return createHighlightedTermSnippets( strDocUri, query, hsTerm2Color, strAttName2Highlight, strIndexSetID );
	}

	/**
	 * Follows the same steps as the AttributedString version, but ends with the HTML highlighter
	 * and, for remote indices, forwards to the remote HTML method.
	 */
	@Override
	public String createHighlightedTermSnippetsHTML( String strDocUri, Query luceneQuery4UserString, HashMap<String, Color> hsTerm2Color, String strAttName2Highlight, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		String strIndexPath4Document = luceneIndexSet.getIndexPath4Document( strDocUri );

		File fIndex = null;

		if ( strIndexPath4Document.startsWith( "file:" ) )
		{
			fIndex = new File( new URI( strIndexPath4Document ) );
		}
		else
		{
			fIndex = new File( strIndexPath4Document );
		}

		if ( !fIndex.exists() )
		{
			// seems to be a remote index set
			GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService( new URI( getIndexSetGarviVikServiceURI( strIndexPath4Document ) ) );

			String strIndexSetIDAtRemoteService = strIndexPath4Document.substring( strIndexPath4Document.lastIndexOf( "/" ) + 1 );

			return garviVikService.createHighlightedTermSnippetsHTML( strDocUri, luceneQuery4UserString, hsTerm2Color, strAttName2Highlight, strIndexSetIDAtRemoteService );
		}

		Searcher searcher = IndexAccessor.getIndexSearcher( strIndexPath4Document );
		try
		{
			TopDocs hits = searcher.search( new TermQuery( new Term( "urn:garvivik:id", strDocUri ) ), 1 );
			if ( hits.totalHits == 0 ) throw new DynaQURINotFoundException( "no lucene document found with URI '" + strDocUri + "'" );
			LinkedList<String> llFields = new LinkedList<String>();
			llFields.add( "urn:garvivik:id" );
			llFields.add( strAttName2Highlight );
			Document luceneDocument = searcher.doc( hits.scoreDocs[0].doc, new MapFieldSelector( llFields ) );
			GarviVikDocument garviVikDoc = new GarviVikDocument( luceneDocument, luceneIndexSet );
			return GarviVikHighlighter.createHighlightedTermSnippetsHTML( garviVikDoc, luceneQuery4UserString, hsTerm2Color, strAttName2Highlight );
		}
		finally
		{
			IndexAccessor.releaseIndexSearcher( searcher );
		}
	}

	/**
	 * Parses the query string as the AttributedString variant does, then delegates to the
	 * Query-based HTML method.
	 */
	@Override
	public String createHighlightedTermSnippetsHTML( String strDocUri, String strLuceneQuery4UserString, HashMap<String, Color> hsTerm2Color, String strAttName2Highlight, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		Query query = new GarviVikQuery( strLuceneQuery4UserString, null, 0, Collections.singletonList( strAttName2Highlight ), luceneIndexSet ).getLuceneQuery4UserString();
		return createHighlightedTermSnippetsHTML( strDocUri, query, hsTerm2Color, strAttName2Highlight, strIndexSetID );
	}

	@Override
	public boolean deleteDocument( String strDocUri, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.deleteDocument( strDocUri );
	}

	/**
	 * Deletes by the value of a chosen ID attribute instead of by document URI.
	 */
	@Override
	public boolean deleteDocument( String strIDAttName, String strIDAttValue, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.deleteDocument( strIDAttName, strIDAttValue );
	}

	/**
	 * Publishes one multi-reader and one multi-searcher over all index paths of the set, under the
	 * handler names "<ID>_reader" and "<ID>_searcher" with the IndexReader and Searcher interface
	 * names. For set "news" these are "news_reader" and "news_searcher". If no XML-RPC server is
	 * up on m_servicePort yet, one is started first.
	 */
	private void deployReaderWriterServices( String strIndexSetID, LuceneIndexSet luceneIndexSet ) throws Exception
	{
		RemoteIndexReader readerHandler = IndexAccessor.getMultiIndexReader( luceneIndexSet.getIndexPaths() );

		URI readerUri;

		if ( !XmlRpcServerManager.isServerUpAndRunning( m_servicePort ) )
		{
			XmlRpcServerManager.startXmlRpcServer( m_servicePort );
		}

		readerUri = XmlRpcServerManager.addHandler( m_servicePort, readerHandler, strIndexSetID + "_reader", IndexReader.class.getName() );

		// add Handlers to hashmaps
		m_hsIndexSetID2IndexReaderHandler.put( strIndexSetID, readerHandler );
		m_hsIndexSetID2IndexReaderUri.put( strIndexSetID, readerUri.toString() );

		Searcher indexSearcherHandler = IndexAccessor.getMultiIndexSearcher( luceneIndexSet.getIndexPaths() );
		URI searcherUri = XmlRpcServerManager.addHandler( m_servicePort, indexSearcherHandler, strIndexSetID + "_searcher", Searcher.class.getName() );

		m_hsIndexSetID2IndexSearcherHandler.put( strIndexSetID, indexSearcherHandler );
		m_hsIndexSetID2IndexSearcherUri.put( strIndexSetID, searcherUri.toString() );
	}

	/**
	 * True only after deployReaderWriterServices has published a reader for the ID, and until
	 * removeIndexSet removes it.
	 */
	public boolean enabled4RemoteAccess( String strIndexSetID )
	{
		return m_hsIndexSetID2IndexReaderUri.containsKey( strIndexSetID );
	}

	/**
	 * Ranks the terms of strText by tf-idf against the BODY field over all index paths of the set,
	 * and returns just the terms in the order of the LinkedHashMap Buzzwords returns, dropping the
	 * scores.
	 */
	@Override
	public List<String> getBuzzwords4IndexCorpus( String strText, int iMaxNumberOfBuzzwords, boolean bSkipSimilarTerms, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf( strText, AttributeConfig.IndexAttributes.BODY, iMaxNumberOfBuzzwords, bSkipSimilarTerms, luceneIndexSet.getIndexPaths() );

		LinkedList<String> llBuzzwords = new LinkedList<String>();

		for ( Map.Entry<String, Float> buzzEntry : buzzwordsWithTfIdf.entrySet() )
		{
			llBuzzwords.add( buzzEntry.getKey() );
		}

		return llBuzzwords;
	}

	/**
	 * Same computation as getBuzzwords4IndexCorpus, but returns the ordered map with its tf-idf
	 * scores.
	 */
	@Override
	public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus( String strText, int iMaxNumberOfBuzzwords, boolean bSkipSimilarTerms, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf( strText, AttributeConfig.IndexAttributes.BODY, iMaxNumberOfBuzzwords, bSkipSimilarTerms, luceneIndexSet.getIndexPaths() );

		return buzzwordsWithTfIdf;
	}

	@Override
	public MultiValueHashMap<String, String> getDocument( String strDocUri, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocument( strDocUri );
	}

	@Override
	public MultiValueHashMap<String, String> getDocument( String strIDAttName, String strIDAttValue, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocument( strIDAttName, strIDAttValue );
	}

	@Override
	public Collection<String> getDocumentAttributeValues( String strDocUri, String strAttName, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocumentAttributeValues( strDocUri, strAttName );
	}

	@Override
	public List<String> getDocumentAttributeValues( String strUriAttributeName, String strDocUri, String strAttName, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocumentAttributeValues( strUriAttributeName, strDocUri, strAttName );
	}

	@Override
	public List<MultiValueHashMap<String, String>> getDocuments( String strIDAttName, String strIDAttValue, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocuments( strIDAttName, strIDAttValue );
	}

	@Override
	public Collection<MultiValueHashMap<String, String>> getDocuments( String[] straDocUris, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getDocuments( straDocUris );
	}

	/**
	 * Returns null for an unknown ID instead of throwing as the service methods do.
	 */
	public LuceneIndexSet getIndexSet( String strIndexSetID )
	{
		return m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
	}

	@Override
	public String getIndexSetGarviVikServiceURI( String strIndexSetURI )
	{
		int			iHandlerOffset			= strIndexSetURI.lastIndexOf( "/" );
		String	strGarviVikServiceURL	= strIndexSetURI.substring( 0, iHandlerOffset ) + "/" + "garviVikService";

		return strGarviVikServiceURL;
	}

	/**
	 * Returns the live key view of the set map rather than a copy, so later additions and removals
	 * show through, its order is that of the HashMap, and removing from it removes the set entry.
	 */
	@Override
	public Collection<String> getIndexSetIDs()
	{
		return m_hsIndexSetID2LuceneIndexSet.keySet();
	}

	/**
	 * Null when the set was registered without remote access or is unknown.
	 */
	@Override
	public String getIndexSetReaderURI( String strIndexSetID )
	{
		return m_hsIndexSetID2IndexReaderUri.get( strIndexSetID );
	}

	@Override
	public String getIndexSetSearcherURI( String strIndexSetID )
	{
		return m_hsIndexSetID2IndexSearcherUri.get( strIndexSetID );
	}

	/**
	 * Takes the top 30 buzzwords of strText and builds one query clause per attribute and
	 * buzzword. For attributes {title: 2.0, body: null} and buzzwords [lucene, index] the query
	 * becomes "title:lucene^2.0 title:index^2.0 body:lucene body:index ". Attribute names are
	 * escaped for the query parser; buzzwords are appended as they are.
	 */
	@Override
	public SearchResult getSimilarDocs( String strText, Map<String, Float> similarityAttributes2BoostFactor, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		List<String> lBuzzwords = getBuzzwords4IndexCorpus( strText, 30, false, strIndexSetID );

		StringBuilder strbQuery = new StringBuilder();

		for ( Map.Entry<String, Float> simAtt2boost : similarityAttributes2BoostFactor.entrySet() )
		{
			String	strSimAtt	= simAtt2boost.getKey();
			Float		fBoost		= simAtt2boost.getValue();

			for ( String strBuzzword : lBuzzwords )
			{
				strbQuery.append( QueryParser.escape( strSimAtt ) ).append( ":" ).append( strBuzzword );

				if ( fBoost != null )
				{
					strbQuery.append( "^" ).append( fBoost );
				}

				strbQuery.append( " " );
			}
		}

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		// Passes the built query with null for the next two arguments, 1, and BODY as the only
		// listed attribute, in the argument order of the five-argument search further below.
		return indexInterface.search( strbQuery.toString(), null, null, 1, Collections.singletonList( AttributeConfig.IndexAttributes.BODY ) );
	}

	/**
	 * Delegates to SimpleIndexInterface; the query document is named by an ID attribute and value,
	 * and the result documents are identified by strResultDocsIDAttName.
	 */
	@Override
	public List<ScoredDocument> getSimilarDocs( String strIDAttName4QueryDoc, String strIDAttValue4QueryDoc, Map<String, Float> similarityAttributes2BoostFactor, Map<String, String> queryDocAttName4ContextDocID2contextDocAttName4ID, String strResultDocsIDAttName, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getSimilarDocs( strIDAttName4QueryDoc, strIDAttValue4QueryDoc, similarityAttributes2BoostFactor, queryDocAttName4ContextDocID2contextDocAttName4ID, strResultDocsIDAttName );
	}

	@Override
	public List<ScoredDocument> getSimilarDocs( String strIDAttName, String strIDAttValue, Map<String, Float> relevantAttributes2BoostFactor, String resultDocsIDAttName, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getSimilarDocs( strIDAttName, strIDAttValue, relevantAttributes2BoostFactor, resultDocsIDAttName );
	}

	@Override
	public LinkedHashMap<SimpleIndexInterface.DocID, SimpleIndexInterface.MetadataQueueEntry> getWaitingDocumentAppends(String strIndexSetID) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.getWaitingDocumentAppends();
	}

	/**
	 * Synchronized on the handler, so calls to it are serialised with the other synchronized
	 * method here, indexWebsite with a map, but not with the other indexDocument or indexWebsite
	 * overloads.
	 */
	@Override
	public synchronized void indexDocument( byte[] fileAsByteArray, String strFileName, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocument( fileAsByteArray, strFileName, hsAttNames2Values );
	}

	@Override
	public void indexDocument( byte[] fileAsByteArray, String strFileName, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocument( fileAsByteArray, strFileName, straAttNames, straAttValues );
	}

	/**
	 * The path is wrapped in a File, so a relative path is resolved against the working directory
	 * of this service's JVM, not the client's.
	 */
	@Override
	public void indexDocument( String strFilePath, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocument( new File( strFilePath ), hsAttNames2Values );
	}

	@Override
	public void indexDocument( String strFilePath, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocument( new File( strFilePath ), straAttNames, straAttValues );
	}

	/**
	 * The DontBlock variants look the set up in the same way and call the matching
	 * indexDocumentDontBlock of SimpleIndexInterface.
	 */
	@Override
	public void indexDocumentDontBlock( byte[] fileAsByteArray, String strFileName, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocumentDontBlock( fileAsByteArray, strFileName, hsAttNames2Values );
	}

	@Override
	public void indexDocumentDontBlock( byte[] fileAsByteArray, String strFileName, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocumentDontBlock( fileAsByteArray, strFileName, straAttNames, straAttValues );
	}

	@Override
	public void indexDocumentDontBlock( String strFilePath, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocumentDontBlock( new File( strFilePath ), hsAttNames2Values );
	}

	@Override
	public void indexDocumentDontBlock( String strFilePath, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexDocumentDontBlock( new File( strFilePath ), straAttNames, straAttValues );
	}

	/**
	 * Synchronized like the byte-array indexDocument with a map, sharing the handler's monitor
	 * with it.
	 */
	@Override
	public synchronized void indexWebsite( String strURL, int iCrawlingDepth, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexWebsite( strURL, iCrawlingDepth, hsAttNames2Values );
	}

	@Override
	public void indexWebsite( String strURL, int iCrawlingDepth, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexWebsite( strURL, iCrawlingDepth, straAttNames, straAttValues );
	}

	@Override
	public void indexWebsiteDontBlock( String strURL, int iCrawlingDepth, MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexWebsiteDontBlock( strURL, iCrawlingDepth, hsAttNames2Values );
	}

	@Override
	public void indexWebsiteDontBlock( String strURL, int iCrawlingDepth, String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.indexWebsiteDontBlock( strURL, iCrawlingDepth, straAttNames, straAttValues );
	}

	@Override
	public void insertDocument( MultiValueHashMap<String, String> hsAttNames2Values, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.insertDocument( hsAttNames2Values );
	}

	@Override
	public void insertDocument( String[] straAttNames, String[] straAttValues, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.insertDocument( straAttNames, straAttValues );
	}

	/**
	 * Runs the post-processing of SimpleIndexInterface on the set; both flags are passed through
	 * unchanged.
	 */
	@Override
	public void performPostprocessing( boolean bCreateThumbNails, boolean bIterativeMode, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		indexInterface.performPostprocessing( bCreateThumbNails, bIterativeMode );
	}

	/**
	 * Reloads the file first, so keys other than "port" and "indexSet" are kept. It then replaces
	 * the port, drops every indexSet entry and writes one per current set, in HashMap order, with
	 * its default path, external paths and the remote-access state from enabled4RemoteAccess. The
	 * port written is m_servicePort, so a handler built with -1 stores -1.
	 */
	public void persistConfig() throws Exception
	{
		MultiValueConfiguration mvc = new MultiValueConfiguration();

		mvc.loadFromFile( KafkaRCPConstants.addKafkaBaseDir2RelativePath( GarviVikServiceHandler.CONFIG_PATH ) );
		
		mvc.replace( "port", String.valueOf( m_servicePort ) );
		
		mvc.remove( "indexSet" );
		
		for ( Map.Entry<String, LuceneIndexSet> indexSetID2IndexSet : m_hsIndexSetID2LuceneIndexSet.entrySet() )
		{
			String strIndexsetID = indexSetID2IndexSet.getKey();

			String					strDefaultIndexPath		= indexSetID2IndexSet.getValue().getDefaultIndexPath();
			List<String>		externalIndexPaths		= indexSetID2IndexSet.getValue().getExternalIndexPaths();
			MultiValueConfiguration	indexSet = new MultiValueConfiguration();
			
			indexSet.add( "defaultIndexUriOrPath", strDefaultIndexPath );
			
			for ( String strExternalIndexPath : externalIndexPaths )
			{
				indexSet.add( "externalIndexUriOrPath", strExternalIndexPath );
			}

			indexSet.add( "enableRemoteAccess", String.valueOf( enabled4RemoteAccess( strIndexsetID ) ) );

			final ConfigurationValue indexSetValue = new ConfigurationValue( strIndexsetID, indexSet );

			mvc.add( "indexSet", indexSetValue );
		}

		mvc.storeInFile( KafkaRCPConstants.addKafkaBaseDir2RelativePath( GarviVikServiceHandler.CONFIG_PATH ) );
	}

	/**
	 * Drops the set and unpublishes both of its handlers before clearing them from the maps; the
	 * removeHandler calls need the handlers, so they must run before the handler entries are
	 * removed.
	 */
	@Override
	public void removeIndexSet( String strIndexSetID )
	{
		m_hsIndexSetID2LuceneIndexSet.remove( strIndexSetID );

		XmlRpcServerManager.removeHandler( m_hsIndexSetID2IndexReaderHandler.get( strIndexSetID ) );

		XmlRpcServerManager.removeHandler( m_hsIndexSetID2IndexSearcherHandler.get( strIndexSetID ) );

		// remove Handlers from hashmaps
		m_hsIndexSetID2IndexReaderHandler.remove( strIndexSetID );
		m_hsIndexSetID2IndexReaderUri.remove( strIndexSetID );

		m_hsIndexSetID2IndexSearcherHandler.remove( strIndexSetID );
		m_hsIndexSetID2IndexSearcherUri.remove( strIndexSetID );
	}

	@Override
	public boolean replaceDocumentAttributes( String strDocumentURI, MultiValueHashMap<String, String> hsAttNames2Values, Set<String> not2replaceAttributes, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.replaceDocumentAttributes( strDocumentURI, hsAttNames2Values, not2replaceAttributes );
	}

	@Override
	public boolean replaceDocumentAttributes( String strDocumentIDAttName, String strDocumentID, MultiValueHashMap<String, String> hsAttNames2Values, Set<String> not2replaceAttributes, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.replaceDocumentAttributes( strDocumentIDAttName, strDocumentID, hsAttNames2Values, not2replaceAttributes );
	}

	/**
	 * Unlike the service methods, an unknown ID is not turned into GarviVikException: the lookup
	 * yields null and the call throws NullPointerException.
	 */
	public boolean resetDefaultIndex( String strIndexSetID ) throws Exception
	{
		boolean bSuccess = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID ).resetDefaultIndex();

		return bSuccess;
	}

	/**
	 * Logs readiness and registers a JVM shutdown hook that calls shutDown and logs any failure;
	 * each call to run registers one more hook.
	 */
	@Override
	public void run()
	{
		try
		{
			Logger.getLogger( getClass().getName() ).info( "GarviVik service plugin ready" );

			Runtime.getRuntime().addShutdownHook( new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						shutDown();
					}
					catch ( Exception e )
					{
						Logger.getLogger( GarviVikServiceHandler.class.getName() ).log( Level.SEVERE, "Error", e );
					}
				}
			} );

			// Returns at once unless the thread is interrupted, in which case the
			// InterruptedException is rethrown wrapped in a RuntimeException.
			Thread.sleep( 0 );
		}
		catch ( InterruptedException ex )
		{
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Paged and sorted variant of search; the index bounds, sort field and direction are passed to
	 * SimpleIndexInterface unchanged.
	 */
	@Override
	public SearchResult search( String strUserQueryString, HashMap<String, Float> hsTerm2Boost, List<String> alContextDocUris, float contextDocsWeight, List<String> lInitialSelectedAtts, Integer iStartIndex, Integer iEndIndex, String strFieldName4Sorting, Boolean bAscending, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.search( strUserQueryString, hsTerm2Boost, alContextDocUris, contextDocsWeight, lInitialSelectedAtts, iStartIndex, iEndIndex, strFieldName4Sorting, bAscending );
	}

	@Override
	public SearchResult search( String strUserQueryString, HashMap<String, Float> hsTerm2Boost, List<String> alContextDocUris, float contextDocsWeight, List<String> lInitialSelectedAtts, String strIndexSetID ) throws Exception
	{
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get( strIndexSetID );
		if ( luceneIndexSet == null ) throw new GarviVikException( "Index set '" + strIndexSetID + "' not known by GarviVikService" );

		SimpleIndexInterface indexInterface = new SimpleIndexInterface( luceneIndexSet );

		return indexInterface.search( strUserQueryString, hsTerm2Boost, alContextDocUris, contextDocsWeight, lInitialSelectedAtts );
	}

	/**
	 * Releases every published searcher through IndexAccessor, the same release used after
	 * highlighting, and then stops the service server. The maps themselves are left filled.
	 */
	public void shutDown()
	{
		Logger.getLogger( GarviVikServiceHandler.class.getName() ).info( "will shut down GarviVikService with associated components" );

		Collection<Searcher> searcherHandler = m_hsIndexSetID2IndexSearcherHandler.values();
		for ( Searcher indexSearcher : searcherHandler )
		{
			IndexAccessor.releaseIndexSearcher( indexSearcher );
		}

		GarviVikServiceUtils.stopGarviVikServiceServer();
	}

	/**
	 * Echoes its argument, so a client can confirm a full round trip by comparing the returned
	 * value with the one it sent.
	 */
	@Override
	public int simpleAliveTest( int aRandomNumber )
	{
		return aRandomNumber;
	}
}
