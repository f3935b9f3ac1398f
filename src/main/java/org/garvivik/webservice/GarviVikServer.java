/*
 * Serves a set of named Lucene index sets as a remote-capable service. Most operations look up the
 * LuceneIndexSet registered under an id, throw GarviVikException if that id is unknown, and
 * otherwise hand the work to a new SimpleIndexInterface, to Buzzwords, or to GarviVikHighlighter.
 * Each constructor reads config/garvivikService.conf (resolved through KafkaRCPConstants) for the
 * localhost-only flag and starts the service server when the port allows it; the int constructor
 * also reads the port and the index sets from that file. Sets are then registered through
 * addIndexSet. When remote access is on, it publishes a reader and a searcher handler and records
 * them in id-keyed maps, which enabled4RemoteAccess, removeIndexSet and persistConfig read back.
 * persistConfig writes the registered sets back into the same config file, so sets added or
 * removed at runtime are still there after a restart.
 */
package org.garvivik.webservice;

import de.dfki.delight.common.Documentation;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.net.DelightServerManager;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.DynaQURINotFoundException;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.simple.DocID;
import org.garvivik.simple.MetadataQueueEntry;
import org.garvivik.simple.SimpleIndexInterface;
import org.garvivik.util.lucene.GarviVikHighlighter;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.kafkaRCP.core.KafkaRCPConstants;

public class GarviVikServer implements GarviVikService, Runnable {

	/**
	 * Id under which the list-of-paths constructor registers its single index set.
	 */
	public static final String DEFAULT_INDEX_SET = "defaultIndexSet";
	
	/**
	 * Turns each file URI into a plain filesystem path and keeps any entry that cannot be
	 * converted exactly as given. For example, "file:/data/idx" becomes "/data/idx". The input
	 * "/data/idx" parses as a URI but has no scheme, so new File(URI) throws and the string is
	 * kept. A null entry makes new URI throw and is added as null. Output order matches input
	 * order.
	 */
	protected static List<String> fileUri2Path(String... uriStrings) {
		LinkedList<String> lUriStrings = new LinkedList<>();
		for (String strUriString : uriStrings) {
			try {
				URI uir = new URI(strUriString);
				File fFile = new File(uir);
				String strPath = fFile.getPath();
				lUriStrings.add(strPath);
			} catch (Exception e) {
				lUriStrings.add(strUriString);
			}
		}
		return lUriStrings;
	}

	/**
	 * Set to false only by the int constructor, for ports below -1. The other constructors decide
	 * whether to start the server directly from their port argument.
	 */
	private boolean m_bStartService = true;

	/**
	 * Assigned only by the int constructor when it starts the server. Otherwise it stays null, and
	 * getServerUri returns null.
	 */
	private URI m_serverUri;

	/**
	 * These four maps are filled only by deployReaderWriterServices, so they hold entries only for
	 * sets registered with remote access. enabled4RemoteAccess checks the reader URI map to answer
	 * whether a set is published.
	 */
	protected HashMap<String, RemoteIndexReader> m_hsIndexSetID2IndexReaderHandler = new HashMap<>();

	protected HashMap<String, String> m_hsIndexSetID2IndexReaderUri = new HashMap<>();

	protected HashMap<String, RemoteIndexSearcher> m_hsIndexSetID2IndexSearcherHandler = new HashMap<>();

	protected HashMap<String, String> m_hsIndexSetID2IndexSearcherUri = new HashMap<>();

	/**
	 * Registry of every index set by id. Service lookups, getIndexSetIds and persistConfig all
	 * read it. Because it is a HashMap, the persisted order of sets is not the registration order.
	 */
	protected HashMap<String, LuceneIndexSet> m_hsIndexSetID2LuceneIndexSet = new HashMap<>();

	/**
	 * Stays -1 until a constructor assigns it. The int constructor may replace it with the port
	 * reported by the started server. deployReaderWriterServices registers handlers on this port,
	 * and persistConfig writes it as "port".
	 */
	protected int m_servicePort = -1;

	/**
	 * Integer.MIN_VALUE is the sentinel that makes the int constructor take the port from the
	 * config file.
	 */
	public GarviVikServer() throws Exception {
		this(Integer.MIN_VALUE);
	}

	/**
	 * true maps to -1, which in the int constructor still starts the server and then adopts
	 * whatever port the returned URI reports. false maps to -667, which disables the server.
	 */
	public GarviVikServer(boolean bStartService) throws Exception {
		// a port below -1 disables the service server
		this(bStartService ? -1 : -667);
	}

	/**
	 * Registers one set per map entry, in the map's insertion order. The first path of each list
	 * is the default index and the remaining paths are external indices.
	 */
	public GarviVikServer(LinkedHashMap<String, List<String>> indexSetId2luceneIndexPaths,
			List<Boolean> lRemoteAccess4IndexSets, int iServicePort) throws Exception {
		// The port is stored exactly as given. Unlike the int constructor, it is not updated from
		// the server URI, and m_serverUri stays null.
		m_servicePort = iServicePort;
		
		MultiValueConfiguration mvc = new MultiValueConfiguration();
		mvc.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		Boolean bOnlyLocalhost = mvc.getFirstAsBoolean("onlyLocalhostVisible");
		if (bOnlyLocalhost == null) {
			bOnlyLocalhost = false;
		}
		// Only a non-negative port starts the server here. So -1 means no server in this
		// constructor, whereas the int constructor starts one for -1.
		if(iServicePort >= 0) {
			GarviVikServiceUtils.startGarviVikServiceServer(iServicePort, this, bOnlyLocalhost);
		}
		
		int i = 0;
		for (Entry<String, List<String>> setID2IndexPaths : indexSetId2luceneIndexPaths.entrySet()) {
			String indexSetId = setID2IndexPaths.getKey();
			List<String> luceneIndexPaths = setID2IndexPaths.getValue();
			// The default path is taken from the caller's list, and remove(0) shortens that same
			// list in place, leaving only the external paths. An empty list throws
			// IndexOutOfBoundsException at get(0).
			String defaultIndex = luceneIndexPaths.get(0);
			luceneIndexPaths.remove(0);
			// Remote-access flags are matched to map entries by position, so the flag list needs
			// at least as many elements as the map has entries. A null flag counts as false.
			Boolean remoteAccess4IndexSet = lRemoteAccess4IndexSets.get(i);
			if(remoteAccess4IndexSet == null){
				remoteAccess4IndexSet = false;
			}
			// add2config is false, so registering sets at startup does not rewrite the config
			// file.
			addIndexSet(indexSetId, defaultIndex, luceneIndexPaths, remoteAccess4IndexSet.booleanValue(), false);
			i++;
		}
	}

	/**
	 * Takes both the port and every index set from the config file. The argument overrides the
	 * port unless it is the MIN_VALUE sentinel.
	 */
	public GarviVikServer(int iServicePort) throws Exception {

		MultiValueConfiguration mvc = new MultiValueConfiguration();
		mvc.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		
		if(iServicePort == Integer.MIN_VALUE) {
			// getUniqueAsInteger expects exactly one "port" entry in the config.
			iServicePort = mvc.getUniqueAsInteger("port");
		}
		
		// Ports below -1 disable the server, while -1 and above start it. For example, the boolean
		// constructor's -667 lands here and clears m_bStartService.
		if(iServicePort < -1){
			m_bStartService = false;
		}
		
		m_servicePort = iServicePort;
		
		Boolean bOnlyLocalhost = mvc.getFirstAsBoolean("onlyLocalhostVisible");
		if (bOnlyLocalhost == null) {
			bOnlyLocalhost = false;
		}
		if(m_bStartService) {
			m_serverUri = GarviVikServiceUtils.startGarviVikServiceServer(m_servicePort, this, bOnlyLocalhost);
			// When the server reports a concrete port, it replaces the requested one. For example,
			// requesting -1 and getting a URI with port 8080 leaves m_servicePort at 8080, and
			// that is the value persistConfig later stores.
			if(m_serverUri.getPort() != -1){
				m_servicePort = m_serverUri.getPort();
			}
		}
		
		// For each indexSet entry, the value string is the set id. Its description holds every
		// externalIndexUriOrPath, the first defaultIndexUriOrPath and the single
		// enableRemoteAccess flag.
		Collection<ConfigurationValue> allIndexSets = mvc.getAll("indexSet");
		for (ConfigurationValue configurationValue : allIndexSets) {
			String indexSetId = configurationValue.getAsString();
			Collection<String> externalIndexPaths = configurationValue.getDescription().getAllAsString("externalIndexUriOrPath");
			externalIndexPaths = fileUri2Path(externalIndexPaths.toArray(new String[0]));
			String defaultIndexPath = configurationValue.getDescription().getFirstAsString("defaultIndexUriOrPath");
			// get(0) is safe here because fileUri2Path returns exactly one element for one
			// argument, even when that argument is null.
			defaultIndexPath = fileUri2Path(defaultIndexPath).get(0);
			Boolean bEnableRemoteAccess = configurationValue.getDescription().getUniqueAsBoolean("enableRemoteAccess");

			// The external paths are copied into a new LinkedList before registering, and
			// add2config is false so loading does not write the config back.
			addIndexSet(indexSetId, defaultIndexPath, new LinkedList<String>(externalIndexPaths), bEnableRemoteAccess, false);
		}
	}

	/**
	 * Builds a single set named DEFAULT_INDEX_SET from a flat list whose first element is the
	 * default index.
	 */
	public GarviVikServer(List<String> luceneIndexPaths, int iServicePort) throws Exception {
		m_servicePort = iServicePort;
		
		MultiValueConfiguration mvc = new MultiValueConfiguration();
		mvc.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		Boolean bOnlyLocalhost = mvc.getFirstAsBoolean("onlyLocalhostVisible");
		if (bOnlyLocalhost == null) {
			bOnlyLocalhost = false;
		}
		if(iServicePort >= 0) {
			GarviVikServiceUtils.startGarviVikServiceServer(iServicePort, this, bOnlyLocalhost);
		}

		boolean remoteAccess = false;
		// Remote access follows the port: reader and searcher handlers are published only when
		// this constructor started the server.
		if(iServicePort >= 0){
			remoteAccess = true;
		}

		String defaultIndex = luceneIndexPaths.get(0);
		// The list is copied before the first element is dropped, so unlike the map constructor
		// the caller's list is left unchanged.
		LinkedList<String> llLuceneIndexPaths = new LinkedList<>();
		llLuceneIndexPaths.addAll(luceneIndexPaths);
		llLuceneIndexPaths.remove(0);

		addIndexSet(DEFAULT_INDEX_SET, defaultIndex, llLuceneIndexPaths, remoteAccess, false);
	}

	/**
	 * This public overload always persists, so a set added at runtime ends up in the config file.
	 */
	@Override
	public void addIndexSet(String indexSetId, String defaultIndex, List<String> externalLuceneIndexPaths,
			boolean remoteAccess) throws Exception {
		addIndexSet(indexSetId, defaultIndex, externalLuceneIndexPaths, remoteAccess, true);
	}
	
	/**
	 * add2config decides whether persistConfig runs after registration. Constructors pass false;
	 * the public overload passes true.
	 */
	@Documentation(hide=true)
	public void addIndexSet(String indexSetId, String defaultIndex, List<String> externalLuceneIndexPaths,
			boolean remoteAccess, boolean add2config) throws Exception {
		// Rejected only when there are no external paths and the default is null or blank. A set
		// with only a default, or only externals, is accepted.
		if(externalLuceneIndexPaths.size() == 0 && (defaultIndex == null || defaultIndex.trim().length() == 0)){
			throw new IllegalStateException("The list of LuceneIndices must not be empty");
		}
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet(indexSetId, defaultIndex, externalLuceneIndexPaths);
		// put replaces any set already registered under the same id.
		m_hsIndexSetID2LuceneIndexSet.put(indexSetId, luceneIndexSet);
		
		LinkedList<String> allIndexPaths = new LinkedList<String>();
		allIndexPaths.add(defaultIndex);
		allIndexPaths.addAll(externalLuceneIndexPaths);
		// Handlers are published after the set is in the registry, and they cover all of the set's
		// index paths.
		if (remoteAccess) {
			deployReaderWriterServices(indexSetId, luceneIndexSet);
		}

		// Persisting comes last so that persistConfig's loop over the registry, and its
		// enableRemoteAccess check, already include this set.
		if (add2config) {
			persistConfig();
		}
	}

	/**
	 * The lookup-and-throw step here, repeated in most service methods, turns an unknown id into
	 * GarviVikException before any index work. A new SimpleIndexInterface wraps the set on each
	 * call, so this class keeps no per-request state.
	 */
	@Override
	public void addWaitingDocumentData(String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		indexInterface.addWaitingDocumentData();
	}

	/**
	 * Converts the plain attribute map into a MultiValueHashMap with LinkedList value collections
	 * before forwarding. The boolean result comes straight from SimpleIndexInterface.
	 */
	@Override
	public boolean append2Document(String docUId, Map<String, Collection<String>> attNames2Values, String indexSetId)
			throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		return indexInterface.append2Document(docUId, hsMulti);
	}

	/**
	 * Same as the uid variant, but the target document is found by the value docId of attribute
	 * docIdAttName.
	 */
	@Override
	public boolean append2Document(String docIdAttName, String docId, Map<String, Collection<String>> attNames2Values,
			String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		return indexInterface.append2Document(docIdAttName, docId, hsMulti);
	}

	/**
	 * Finds the index that holds the document and builds snippets of attName2Highlight, coloured
	 * per term. If the index is not a local file, the call is forwarded to another service.
	 */
	@Documentation(hide = true)
	@Override
	public AttributedString createHighlightedTermSnippets(String docUId, Query luceneQuery4UserString,
			HashMap<String, Color> terms2Color, String attName2Highlight, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		// Paths starting with "file:" are parsed as URIs, and anything else is used as a plain
		// path.
		String strIndexPath4Document = luceneIndexSet.getIndexPath4Document(docUId);
		File fIndex = null;
		if (strIndexPath4Document.startsWith("file:")) {
			fIndex = new File(new URI(strIndexPath4Document));
		} else {
			fIndex = new File(strIndexPath4Document);
		}
		
		// A path that does not exist locally is treated as a remote set's URL. Everything before
		// the last "/" is the service URL, and the last segment is the set id there. For example,
		// "a/b/setX" gives service "a/b" and remote set "setX".
		if (!fIndex.exists()) {
			GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService(new URI(getIndexSetGarviVikServiceURL(strIndexPath4Document)));
			String indexSetIdAtRemoteService = strIndexPath4Document.substring(strIndexPath4Document.lastIndexOf("/") + 1);
			return garviVikService.createHighlightedTermSnippets(docUId, luceneQuery4UserString, terms2Color, attName2Highlight, indexSetIdAtRemoteService);
		}
		
		// The searcher comes from IndexAccessor and is handed back in the finally block, so it is
		// released on both the success and the not-found path.
		IndexSearcher searcher = IndexAccessor.getLuceneIndexSearcher(strIndexPath4Document);
		try {
			// Exact match on the leechId field, limited to one hit. Only the first matching
			// document is used, and no match throws DynaQURINotFoundException.
			TopDocs topDocs = searcher.search(new TermQuery(new Term("leechId", docUId)), 1);
			if (topDocs.totalHits == 0) {
				throw new DynaQURINotFoundException("no lucene document found with URI '" + docUId + "'");
			}
			// Only leechId and the highlighted attribute are loaded, which is all GarviVikDocument
			// needs for the snippets.
			LinkedList<String> llFields = new LinkedList<String>();
			llFields.add("leechId");
			llFields.add(attName2Highlight);
			Document luceneDocument = searcher.doc(topDocs.scoreDocs[0].doc,
					new HashSet<String>(llFields));
			GarviVikDocument garviVikDoc = new GarviVikDocument(luceneDocument, luceneIndexSet);
			return GarviVikHighlighter.createHighlightedTermSnippets(garviVikDoc, luceneQuery4UserString, terms2Color,
					attName2Highlight);
		} finally {
			IndexAccessor.releaseLuceneIndexSearcher(searcher);
		}

	}

	/**
	 * Parses the query string with GarviVikQuery, limited to the highlighted attribute, and
	 * delegates to the Query overload. That overload does the local or remote routing, so a remote
	 * call receives the parsed Query rather than the string.
	 */
	@Documentation(hide = true)
	@Override
	public AttributedString createHighlightedTermSnippets(String docUId, String luceneQueryString,
			HashMap<String, Color> terms2Color, String attName2Highlight, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		Query query = new GarviVikQuery(luceneQueryString, null, 0.0f, Collections.singletonList(attName2Highlight), luceneIndexSet)
				.getLuceneQuery4UserString();
		return createHighlightedTermSnippets(docUId, query, terms2Color, attName2Highlight, indexSetId);

	}

	/**
	 * Same lookup and routing as the Query overload, but it returns HTML. The query is parsed up
	 * front for local use, while the remote branch forwards the original string.
	 */
	@Override
	public String createHighlightedTermSnippetsHTML(String docUId, String luceneQueryString,
			HashMap<String, String> terms2ColorCode, String attName2Highlight, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		Query luceneQuery4UserString = new GarviVikQuery(luceneQueryString, null, 0.0f,
				Collections.singletonList(attName2Highlight), luceneIndexSet).getLuceneQuery4UserString();

		String strIndexPath4Document = luceneIndexSet.getIndexPath4Document(docUId);
		File fIndex = null;
		if (strIndexPath4Document.startsWith("file:")) {
			fIndex = new File(new URI(strIndexPath4Document));
		} else {
			fIndex = new File(strIndexPath4Document);
		}
		
		if (!fIndex.exists()) {
			GarviVikService garviVikService = GarviVikServiceUtils.getGarviVikService(new URI(getIndexSetGarviVikServiceURL(strIndexPath4Document)));
			String indexSetIdAtRemoteService = strIndexPath4Document.substring(strIndexPath4Document.lastIndexOf("/") + 1);
			return garviVikService.createHighlightedTermSnippetsHTML(docUId, luceneQueryString, terms2ColorCode, attName2Highlight, indexSetIdAtRemoteService);
		}
		
		IndexSearcher searcher = IndexAccessor.getLuceneIndexSearcher(strIndexPath4Document);
		try {
			TopDocs topDocs = searcher.search(new TermQuery(new Term("leechId", docUId)), 1);
			if (topDocs.totalHits == 0) {
				throw new DynaQURINotFoundException("no lucene document found with URI '" + docUId + "'");
			}
			LinkedList<String> llFields = new LinkedList<>();
			llFields.add("leechId");
			llFields.add(attName2Highlight);
			Document luceneDocument = searcher.doc(topDocs.scoreDocs[0].doc,
					new HashSet<String>(llFields));
			GarviVikDocument garviVikDoc = new GarviVikDocument(luceneDocument, luceneIndexSet);

			// Each colour code goes through Color.decode. For example, "#FF0000" and "0xFF0000"
			// both give red, and an unparsable code throws NumberFormatException.
			HashMap<String, Color> terms2Color = new HashMap<String, Color>(terms2ColorCode.size());
			for (Entry<String, String> term2ColorCode : terms2ColorCode.entrySet()) {
				terms2Color.put(term2ColorCode.getKey(), Color.decode(term2ColorCode.getValue()));
			}
			return GarviVikHighlighter.createHighlightedTermSnippetsHTML(garviVikDoc, luceneQuery4UserString, terms2Color,
					attName2Highlight);
		} finally {
			IndexAccessor.releaseLuceneIndexSearcher(searcher);
		}
	}

	/**
	 * Deletes by leech uid and returns SimpleIndexInterface's boolean result.
	 */
	@Override
	public boolean deleteDocument(String docUId, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.deleteDocument(docUId);
	}

	/**
	 * Deletes the document whose attribute docIdAttName has the value docId.
	 */
	@Override
	public boolean deleteDocument(String docIdAttName, String docId, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.deleteDocument(docIdAttName, docId);
	}

	/**
	 * True exactly when deployReaderWriterServices has run for this id, because only that method
	 * adds to the reader URI map.
	 */
	@Documentation(hide = true)
	public boolean enabled4RemoteAccess(String indexSetId) {
		return m_hsIndexSetID2IndexReaderUri.containsKey(indexSetId);
	}

	/**
	 * Computes tf-idf buzzwords over the fixed "body" attribute, using all index paths of the set
	 * as the corpus. It keeps only the terms, in the iteration order of the LinkedHashMap that
	 * Buzzwords returns.
	 */
	@Override
	public List<String> getBuzzwords4IndexCorpus(String text, int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(text, "body", maxNumberOfBuzzwords,
				skipSimilarTerms, luceneIndexSet.getIndexPaths());
		LinkedList<String> llBuzzwords = new LinkedList<>();
		for (Entry<String, Float> buzzEntry : buzzwordsWithTfIdf.entrySet()) {
			llBuzzwords.add(buzzEntry.getKey());
		}
		return llBuzzwords;
	}

	/**
	 * Same as the "body" variant, but the tf-idf attribute is chosen by the caller.
	 */
	@Override
	public List<String> getBuzzwords4IndexCorpus(String text, String attName4BuzzwordCalculation,
			int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(text, attName4BuzzwordCalculation,
				maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		LinkedList<String> llBuzzwords = new LinkedList<>();
		for (Entry<String, Float> buzzEntry : buzzwordsWithTfIdf.entrySet()) {
			llBuzzwords.add(buzzEntry.getKey());
		}
		return llBuzzwords;
	}

	/**
	 * Takes buzzwords from an indexed document, found by uid, rather than from free text, over the
	 * given attributes.
	 */
	@Override
	public List<String> getBuzzwords4IndexCorpusDoc(String docUId, Set<String> attNames4BuzzwordCalculation,
			int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(docUId,
				attNames4BuzzwordCalculation, maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		LinkedList<String> llBuzzwords = new LinkedList<>();
		for (Entry<String, Float> buzzEntry : buzzwordsWithTfIdf.entrySet()) {
			llBuzzwords.add(buzzEntry.getKey());
		}
		return llBuzzwords;
	}

	/**
	 * Resolves the document's leechId through getDocumentAttributeValues, which checks the set id
	 * again, and uses the first value. A document without a leechId throws IllegalStateException.
	 */
	@Override
	public List<String> getBuzzwords4IndexCorpusDoc(String docIdAttName, String docId,
			Set<String> attNames4BuzzwordCalculation, int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		List<String> lUids = getDocumentAttributeValues(docIdAttName, docId, "leechId", indexSetId);
		if (lUids.isEmpty()) {
			throw new IllegalStateException("document has no leech UID");
		}
		String docUId = lUids.iterator().next();

		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(docUId,
				attNames4BuzzwordCalculation, maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		LinkedList<String> llBuzzwords = new LinkedList<>();
		for (Entry<String, Float> buzzEntry : buzzwordsWithTfIdf.entrySet()) {
			llBuzzwords.add(buzzEntry.getKey());
		}
		return llBuzzwords;
	}

	/**
	 * Same computation as getBuzzwords4IndexCorpus over "body", but returns the terms together
	 * with their tf-idf scores.
	 */
	@Override
	public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus(String text, int maxNumberOfBuzzwords,
			boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(text, "body", maxNumberOfBuzzwords,
				skipSimilarTerms, luceneIndexSet.getIndexPaths());
		return buzzwordsWithTfIdf;
	}

	/**
	 * Scored variant with an attribute chosen by the caller.
	 */
	@Override
	public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus(String text,
			String attName4BuzzwordCalculation, int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(text, attName4BuzzwordCalculation,
				maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		return buzzwordsWithTfIdf;
	}

	/**
	 * Scored variant for a document given by uid.
	 */
	@Override
	public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpusDoc(String docUId,
			Set<String> attNames4BuzzwordCalculation, int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(docUId,
				attNames4BuzzwordCalculation, maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		return buzzwordsWithTfIdf;
	}

	/**
	 * Scored variant for a document given by attribute value. It resolves the leechId the same way
	 * as the list-returning overload.
	 */
	@Override
	public LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpusDoc(String docIdAttName, String docId,
			Set<String> attNames4BuzzwordCalculation, int maxNumberOfBuzzwords, boolean skipSimilarTerms, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		List<String> lUids = getDocumentAttributeValues(docIdAttName, docId, "leechId", indexSetId);
		if (lUids.isEmpty()) {
			throw new IllegalStateException("document has no leech UID");
		}
		String docUId = lUids.iterator().next();

		LinkedHashMap<String, Float> buzzwordsWithTfIdf = Buzzwords.getBuzzwordsWithTfIdf(docUId,
				attNames4BuzzwordCalculation, maxNumberOfBuzzwords, skipSimilarTerms, luceneIndexSet.getIndexPaths());
		return buzzwordsWithTfIdf;
	}

	/**
	 * internalHashMap unwraps the MultiValueHashMap into a plain map of collections for the
	 * service interface.
	 */
	@Override
	public Map<String, Collection<String>> getDocument(String docUId, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getDocument(docUId).internalHashMap();
	}

	@Override
	public Map<String, Collection<String>> getDocument(String docIdAttName, String docId, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getDocument(docIdAttName, docId).internalHashMap();
	}

	@Override
	public Collection<String> getDocumentAttributeValues(String docUId, String attName, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getDocumentAttributeValues(docUId, attName);
	}

	@Override
	public List<String> getDocumentAttributeValues(String docIdAttName, String docId, String attName, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getDocumentAttributeValues(docIdAttName, docId, attName);
	}

	@Override
	public List<Map<String, Collection<String>>> getDocuments(String docIdAttName, String docId, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		List<MultiValueHashMap<String, String>> lDocs = indexInterface.getDocuments(docIdAttName, docId);
		List<Map<String, Collection<String>>> llResults = new LinkedList<>();
		for (MultiValueHashMap<String, String> result : lDocs) {
			llResults.add(result.internalHashMap());
		}
		return llResults;
	}

	@Override
	public List<Map<String, Collection<String>>> getDocuments(String[] docUIds, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		Collection<MultiValueHashMap<String, String>> lDocs = indexInterface.getDocuments(docUIds);
		List<Map<String, Collection<String>>> llResults = new LinkedList<>();
		for (MultiValueHashMap<String, String> result : lDocs) {
			llResults.add(result.internalHashMap());
		}
		return llResults;
	}

	@Override
	public int getIndexingQueueSize(String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getIndexingQueueSize();
	}

	@Documentation(hide = true)
	public LuceneIndexSet getIndexSet(String indexSetId) {
		return m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
	}

	@Override
	@Documentation(hide = true)
	public String getIndexSetGarviVikServiceURL(String indexSetURL) {
		int iHandlerOffset = indexSetURL.lastIndexOf("/");
		String strGarviVikServiceURL = indexSetURL.substring(0, iHandlerOffset);
		return strGarviVikServiceURL;
	}

	@Override
	public Collection<String> getIndexSetIds() {
		return m_hsIndexSetID2LuceneIndexSet.keySet();
	}

	@Override
	@Documentation(hide = true)
	public String getIndexSetReaderURL(String indexSetId) {
		// Null for sets registered without remote access.
		return m_hsIndexSetID2IndexReaderUri.get(indexSetId);
	}

	@Override
	@Documentation(hide = true)
	public String getIndexSetSearcherURL(String indexSetId) {
		return m_hsIndexSetID2IndexSearcherUri.get(indexSetId);
	}

	@Override
	public Set<String> getMatchingQueryTerms(String queryString, List<String> atts4Search, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getMatchingQueryTerms(queryString, atts4Search);
	}

	@Documentation(hide = true)
	public URI getServerUri() {
		return m_serverUri;
	}

	@Override
	public SearchResult getSimilarDocs(String text, Map<String, Float> simAtts2Boost, String indexSetId) throws Exception {
		return getSimilarDocs(text, simAtts2Boost, indexSetId, indexSetId);
	}

	@Override
	public SearchResult getSimilarDocs(String text, Map<String, Float> simAtts2Boost, String indexSetId4Search, String indexSetId4TfIdfCalculation) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId4Search);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId4Search + "' not known by GarviVikService");
		}
		
		// At most 30 buzzwords, computed over "body", with similar terms kept.
		List<String> lBuzzwords = getBuzzwords4IndexCorpus(text, 30, false, indexSetId4TfIdfCalculation);
		StringBuilder strbQuery = new StringBuilder();

		// Null or empty boosts fall back to {"body": 1.0}. A non-null empty map passed by the
		// caller gets that entry added to it.
		if (simAtts2Boost == null) {
			simAtts2Boost = new HashMap<>();
		}
		if (simAtts2Boost.isEmpty()) {
			simAtts2Boost.put("body", 1.0f);
		}

		// Adds one clause per attribute and buzzword pair. For example, boosts {body: 1.0} and
		// buzzwords [solar, panel] give "body:solar^1.0 body:panel^1.0 ". A null boost leaves out
		// the "^" part. Only the attribute name is escaped.
		for (Entry<String, Float> simAtt2boost : simAtts2Boost.entrySet()) {
			String strSimAtt = simAtt2boost.getKey();
			Float fBoost = simAtt2boost.getValue();
			for (String strBuzzword : lBuzzwords) {
				strbQuery.append(QueryParser.escape(strSimAtt)).append(":").append(strBuzzword);
				if (fBoost != null) {
					strbQuery.append("^").append(fBoost);
				}
				strbQuery.append(" ");
			}
		}

		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		// Runs the built query with no term boosts, no context documents, a context weight of 1
		// and "body" as the search attribute list.
		return indexInterface.search(strbQuery.toString(), null, null, 1f, Collections.singletonList("body"));
	}

	@Override
	public SearchResult getSimilarDocs(String text, Map<String, Float> simAtts2Boost,
			String attName4SearchAndBuzzwordCalculation, String indexSetId4Search, String indexSetId4TfIdfCalculation) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId4Search);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId4Search + "' not known by GarviVikService");
		}
		
		List<String> lBuzzwords = getBuzzwords4IndexCorpus(text, attName4SearchAndBuzzwordCalculation, 30, false, indexSetId4TfIdfCalculation);
		StringBuilder strbQuery = new StringBuilder();

		if (simAtts2Boost == null) {
			simAtts2Boost = new HashMap<>();
		}
		if (simAtts2Boost.isEmpty()) {
			simAtts2Boost.put(attName4SearchAndBuzzwordCalculation, 1.0f);
		}

		for (Entry<String, Float> simAtt2boost : simAtts2Boost.entrySet()) {
			String strSimAtt = simAtt2boost.getKey();
			Float fBoost = simAtt2boost.getValue();
			for (String strBuzzword : lBuzzwords) {
				strbQuery.append(QueryParser.escape(strSimAtt)).append(":").append(strBuzzword);
				if (fBoost != null) {
					strbQuery.append("^").append(fBoost);
				}
				strbQuery.append(" ");
			}
		}

		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.search(strbQuery.toString(), null, null, 1f, Collections.singletonList(attName4SearchAndBuzzwordCalculation));
	}

	@Override
	public List<ScoredDocument> getSimilarDocs(String docIdAttName, String docId4QueryDoc,
			Map<String, Float> simAtts2Boost,
			Map<String, String> queryDocAttName4ContextDocId2contextDocAttName4Id, String resultDocsIdAttName,
			String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getSimilarDocs(docIdAttName, docId4QueryDoc, simAtts2Boost,
				queryDocAttName4ContextDocId2contextDocAttName4Id, resultDocsIdAttName);
	}

	@Override
	public List<ScoredDocument> getSimilarDocs(String docIdAttName, String docId, Map<String, Float> simAtts2Boost,
			String resultDocsIDAttName, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		// Null or empty boosts default to {"body": 1.0}, and a caller's empty map is filled in
		// place.
		if (simAtts2Boost == null) {
			simAtts2Boost = new HashMap<>();
		}
		if (simAtts2Boost.isEmpty()) {
			simAtts2Boost.put("body", 1.0f);
		}
		return indexInterface.getSimilarDocs(docIdAttName, docId, simAtts2Boost, resultDocsIDAttName);
	}

	@Override
	public LinkedHashMap<DocID, MetadataQueueEntry> getWaitingDocumentAppends(String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.getWaitingDocumentAppends();
	}

	@Override
	public synchronized void index(InputStream fileAsStream, String fileName,
			Map<String, Collection<String>> attNames2Values, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		indexInterface.index(fileAsStream, fileName, hsMulti);
	}

	@Override
	public synchronized void index(String url, int crawlingDepth, Map<String, Collection<String>> attNames2Values, String indexSetId)
			throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		indexInterface.index(url, crawlingDepth, hsMulti);
	}

	@Override
	public void indexDontBlock(InputStream fileAsStream, String fileName,
			Map<String, Collection<String>> attNames2Values, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		indexInterface.indexDontBlock(fileAsStream, fileName, hsMulti);
	}

	@Override
	public void indexDontBlock(String url, int crawlingDepth, Map<String, Collection<String>> attNames2Values, String indexSetId)
			throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		indexInterface.indexDontBlock(url, crawlingDepth, hsMulti);
	}

	@Override
	public void insertDocument(Map<String, Collection<String>> attNames2Values, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		indexInterface.insertDocument(hsMulti);
	}

	@Override
	public void performPostprocessing(boolean createThumbNails, boolean iterativeMode, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		indexInterface.performPostprocessing(createThumbNails, iterativeMode);
	}

	@Documentation(hide = true)
	public void persistConfig() throws Exception {
		MultiValueConfiguration mvc = new MultiValueConfiguration();
		mvc.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		
		mvc.replace("port", String.valueOf(m_servicePort));
		
		// All indexSet entries are removed before rebuilding, so a set no longer in the registry
		// disappears from the file.
		mvc.remove("indexSet");
		for (Entry<String, LuceneIndexSet>  indexSetId2IndexSet: m_hsIndexSetID2LuceneIndexSet.entrySet()) {
			String indexSetId = indexSetId2IndexSet.getKey();
			String defaultIndexPath = indexSetId2IndexSet.getValue().getDefaultIndexPath();
			List<String> externalIndexPaths = indexSetId2IndexSet.getValue().getExternalIndexPaths();
			
			MultiValueConfiguration indexSet = new MultiValueConfiguration();
			indexSet.add("defaultIndexUriOrPath", defaultIndexPath);
			for (String strExternalIndexPath : externalIndexPaths) {
				indexSet.add("externalIndexUriOrPath", strExternalIndexPath);
			}
			// The persisted remote flag is derived from whether handlers were published, not from
			// any stored argument.
			indexSet.add("enableRemoteAccess", String.valueOf(enabled4RemoteAccess(indexSetId)));
			
			ConfigurationValue indexSetValue = new ConfigurationValue(indexSetId, indexSet);
			mvc.add("indexSet", indexSetValue);
		}

		// A second fresh load serves as the unchanged baseline. Comparing string forms skips the
		// write when nothing changed, for example on each startup-time call.
		MultiValueConfiguration mvc2 = new MultiValueConfiguration();
		mvc2.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		
		if(!mvc.toString().equals(mvc2.toString())){
			mvc.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/garvivikService.conf"));
		}
		
	}

	@Override
	public void removeIndexSet(String indexSetId) {
		m_hsIndexSetID2LuceneIndexSet.remove(indexSetId);
		DelightServerManager.removeHandler(m_hsIndexSetID2IndexReaderHandler.get(indexSetId));
		DelightServerManager.removeHandler(m_hsIndexSetID2IndexSearcherHandler.get(indexSetId));
		m_hsIndexSetID2IndexReaderHandler.remove(indexSetId);
		m_hsIndexSetID2IndexReaderUri.remove(indexSetId);
        m_hsIndexSetID2IndexSearcherHandler.remove(indexSetId);
        m_hsIndexSetID2IndexSearcherUri.remove(indexSetId);
        // The method declares no checked exceptions, so a persistConfig failure is rethrown
        // wrapped in RuntimeException.
        try {
			persistConfig();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean replaceDocumentAttributes(String docUId, Map<String, Collection<String>> attNames2Values,
			Set<String> not2replaceAtts, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		return indexInterface.replaceDocumentAttributes(docUId, hsMulti, not2replaceAtts, false);
	}

	@Override
	public boolean replaceDocumentAttributes(String docIdAttName, String docId,
			Map<String, Collection<String>> attNames2Values, Set<String> not2replaceAtts, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		MultiValueHashMap<String, String> hsMulti = new MultiValueHashMap<String, String>(attNames2Values, LinkedList.class);
		return indexInterface.replaceDocumentAttributes(docIdAttName, docId, hsMulti, not2replaceAtts, false);
	}
	
	@Override
	public boolean resetDefaultIndex(String indexSetId) throws Exception {
		boolean bSuccess = m_hsIndexSetID2LuceneIndexSet.get(indexSetId).resetDefaultIndex();
		return bSuccess;
	}

	@Override
	@Documentation(hide = true)
	public void run() {
		try {
			Logger.getLogger(this.getClass().getName()).info("GarviVik service plugin ready");
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						shutDown();
					} catch (Exception e) {
						Logger.getLogger(GarviVikServer.class.getName()).log(Level.SEVERE, "Error", e);
					}
				}
			});
			Thread.sleep(0L);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public SearchResult search(String queryString, HashMap<String, Float> terms2Boost, List<String> contextDocUIds,
			float contextDocsWeight, List<String> atts4Search, Integer resultsStartIndex, Integer resultsEndIndex,
			String attName4Sort, Boolean reverse, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.search(queryString, terms2Boost, contextDocUIds, contextDocsWeight, atts4Search, resultsStartIndex,
				resultsEndIndex, attName4Sort, reverse);
	}

	@Override
	public SearchResult search(String queryString, HashMap<String, Float> terms2Boost, List<String> contextDocUIds,
			float contextDocsWeight, List<String> atts4Search, String indexSetId) throws Exception {
		LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(indexSetId);
		if (luceneIndexSet == null) {
			throw new GarviVikException("Index set '" + indexSetId + "' not known by GarviVikService");
		}
		
		SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
		return indexInterface.search(queryString, terms2Boost, contextDocUIds, contextDocsWeight, atts4Search);
	}

	@Documentation(hide = true)
	public void shutDown() {
		Logger.getLogger(GarviVikServer.class.getName()).info("will shut down GarviVikService with associated components");
		GarviVikServiceUtils.stopGarviVikServiceServer();
	}

	@Override
	public int simpleAliveTest(@Named("number2Bounce") int number2Bounce) {
		return number2Bounce;
	}

	@Documentation(hide = true)
	private void deployReaderWriterServices(String indexSetId, LuceneIndexSet luceneIndexSet) throws Exception {
		RemoteIndexReader readerHandler = IndexAccessor.getMultiIndexReader(luceneIndexSet.getIndexPaths());
		URI readerUri = DelightServerManager.addHandler(m_servicePort, readerHandler, indexSetId + "_reader", false);
		m_hsIndexSetID2IndexReaderHandler.put(indexSetId, readerHandler);
		m_hsIndexSetID2IndexReaderUri.put(indexSetId, readerUri.toString());

		// The searcher is built after the reader has been registered, so a failure here leaves the
		// reader entries in place.
		RemoteIndexSearcher indexSearcherHandler = IndexAccessor.getMultiIndexSearcher(luceneIndexSet.getIndexPaths());
		URI searcherUri = DelightServerManager.addHandler(m_servicePort, indexSearcherHandler, indexSetId + "_searcher",
				false);
		m_hsIndexSetID2IndexSearcherHandler.put(indexSetId, indexSearcherHandler);
		m_hsIndexSetID2IndexSearcherUri.put(indexSetId, searcherUri.toString());

	}
}
