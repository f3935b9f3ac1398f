/*
 * Turns objects reported by an Aperture crawler into Lucene documents and keeps one index in step
 * with the crawl. crawlStarted loads indexer.conf, builds the per-field analyzer and opens the
 * IndexWriter; crawlStopped commits, restores the lock timeout and releases the writer, so the two
 * must bracket all object callbacks. objectNew, objectChanged and objectRemoved add, replace or
 * delete documents in between; the last two match documents on the data-source attribute.
 * createAndFillLuceneDocument flattens the RDF metadata into an attribute-to-values map, merges
 * several attributes into shared ones and turns each entry into a field.
 */
package org.garvivik.index.aperture;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexReader;
import de.dfki.inquisitor.text.StringUtils;

import info.aduna.io.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.garvivik.config.AttributeConfig;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.LuceneAnalyzerFactory;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.node.Node;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.accessor.FileDataObject;
import org.semanticdesktop.aperture.crawler.Crawler;
import org.semanticdesktop.aperture.crawler.ExitCode;
import org.semanticdesktop.aperture.examples.handler.SimpleCrawlerHandler;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NID3;
import org.semanticdesktop.aperture.vocabulary.NIE;
import org.semanticdesktop.aperture.vocabulary.NMO;
import org.semanticdesktop.aperture.x2r.X2RSubCrawlerUtil;

public class GarviVikCrawlerHandler extends SimpleCrawlerHandler {

	/**
	 * Attribute that receives a fresh random UUID for every document built, so a re-indexed object
	 * gets a new value each time.
	 */
	private static final String	GARVIVIK_ID											= "urn:garvivik:id";
	/**
	 * Target attribute for the date picked from m_lAttNames4SignificantDate.
	 */
	private static final String	GARVIVIK_SIGNIFICANT_DATE								= "urn:catwiesel:attribute:garvivik_significant_date";

	/**
	 * Predicates listed here are dropped while reading the RDF statements; nothing in this class
	 * adds to the set.
	 */
	static HashSet<String>		m_hsAttNamesNot2Store								= new HashSet<String>();
	/**
	 * Order matters: createAndFillLuceneDocument takes the first of these attributes that the
	 * document has. The target attribute comes first so an existing value wins over any copy.
	 */
	static List<String>			m_lAttNames4SignificantDate							= new LinkedList<String>();
	static List<String>			m_lEmailFromAttNames								= new LinkedList<String>();
	/**
	 * All of these that are present are moved into the body attribute, not just the first.
	 */
	static List<String>			m_lFulltextAttNames									= new LinkedList<String>();
	static List<String>			m_lTitleAttNames									= new LinkedList<String>();
	static List<String>			m_lCreatorAttNames									= new LinkedList<String>();


	static {
		m_lAttNames4SignificantDate.add(GARVIVIK_SIGNIFICANT_DATE);
		m_lAttNames4SignificantDate.add(NMO.sentDate.toString());
		m_lAttNames4SignificantDate.add(NFO.fileLastModified.toString());
		m_lAttNames4SignificantDate.add(NFO.fileCreated.toString());
		m_lAttNames4SignificantDate.add("http://purl.org/dc/elements/1.1/date");
		m_lAttNames4SignificantDate.add(NIE.contentCreated.toString());

		m_lFulltextAttNames.add(NMO.plainTextMessageContent.toString());
		m_lFulltextAttNames.add(NID3.unsynchronizedTextContent.toString());
		m_lFulltextAttNames.add(NIE.description.toString());

		m_lTitleAttNames.add(NMO.messageSubject.toString());

		m_lEmailFromAttNames.add(NMO.from.toString());
		m_lEmailFromAttNames.add(NMO.sender.toString());

		m_lCreatorAttNames.add("http://purl.org/dc/elements/1.1/contributor");
	}



	/**
	 * Static pairs replace extracted values under the same key; setStaticAttributeValuePairs swaps
	 * in a new map.
	 */
	MultiValueHashMap<String, String>	m_hsStaticAttValuePairs					= new MultiValueHashMap<String, String>();
	MultiValueConfiguration				m_indexerConfig;
	IndexWriter							m_IndexWriter;
	PerFieldAnalyzerWrapper				m_analyzer4Indexing;
	/**
	 * Lucene's default write-lock timeout saved by crawlStarted and put back by crawlStopped; -1
	 * until a crawl starts.
	 */
	long								m_lOldTimeOut4LuceneIndexWriter			= -1;
	LuceneIndexSet						m_luceneIndexSet;
	RemoteIndexReader					m_reader4DefaultIndex;
	/**
	 * Counts documents added or updated in the current crawl; shared by objectNew and
	 * objectChanged to trigger a commit every 500000 documents.
	 */
	int									m_iLuceneDocsAdded						= 0;



	public GarviVikCrawlerHandler(LuceneIndexSet luceneIndexSet)  {
		super(true,
				true,
				false,
				null,
				null);

		m_luceneIndexSet = luceneIndexSet;

		// Creates a "history" folder directly under the default index path; mkdir makes only this
		// last level, so the index directory itself must already exist.
		File fHistoryPath = new File(luceneIndexSet.getDefaultIndexPath()+"/history");
		if (!fHistoryPath.exists())
			fHistoryPath.mkdir();
	}

	@Override
	public void crawlStarted(Crawler crawler) {
		super.crawlStarted(crawler);

		// The default timeout is global to IndexWriter, so the old value is kept for crawlStopped
		// to restore.
		m_lOldTimeOut4LuceneIndexWriter = IndexWriter.getDefaultWriteLockTimeout();
		IndexWriter.setDefaultWriteLockTimeout(5000);
		m_iLuceneDocsAdded = 0;
		try {
			// The config must load first: createAnalyzer4Indexing reads it, and later callbacks
			// read skipTextfileSize and staticAttributeValuePairs from it.
			m_indexerConfig = new MultiValueConfiguration(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/indexer.conf")));

			m_analyzer4Indexing = createAnalyzer4Indexing();

			// The writer is opened with the per-field analyzer, so attributes with their own
			// analyzer in attributeMappings are tokenized with it.
			m_IndexWriter = IndexAccessor.getIndexWriter(m_luceneIndexSet.getDefaultIndexPath(), m_analyzer4Indexing);

			// Each mapping file read here is registered with the sub-crawler registry and MIME
			// identifier that this handler uses, before any object is handled.
			X2RSubCrawlerUtil.registerXMLDatatypes(getSubCrawlerRegistry(), getMimeTypeIdentifier(), 
					FileUtilz.file2String(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/apertureX2RMappings.ttl")));
			X2RSubCrawlerUtil.registerXMLDatatypes(getSubCrawlerRegistry(), getMimeTypeIdentifier(), 
					FileUtilz.file2String(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/siemens_cie_tas.ttl")));
			X2RSubCrawlerUtil.registerXMLDatatypes(getSubCrawlerRegistry(), getMimeTypeIdentifier(), 
					FileUtilz.file2String(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/siemens_cie_con.ttl")));
			X2RSubCrawlerUtil.registerXMLDatatypes(getSubCrawlerRegistry(), getMimeTypeIdentifier(), 
					FileUtilz.file2String(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/siemens_cie_ref.ttl")));
			X2RSubCrawlerUtil.registerXMLDatatypes(getSubCrawlerRegistry(), getMimeTypeIdentifier(), 
					FileUtilz.file2String(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/pubMed_mapping.ttl")));


		} catch (Exception e) {
			// If any step throws, the later steps are skipped and the crawl goes on with whatever
			// fields were set.
			Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error during indexing", e);
		}

	}



	@Override
	public void crawlStopped(Crawler crawler, ExitCode code) {

		try {
			super.crawlStopped(crawler, code);


			// Commits what is still pending since the last commit every 500000 documents.
			m_IndexWriter.commit();
			IndexWriter.setDefaultWriteLockTimeout(m_lOldTimeOut4LuceneIndexWriter);

			IndexAccessor.releaseIndexWriter(m_IndexWriter);
			// Clears the cached reader and refreshes all readers so that searches see the
			// committed changes.
			m_reader4DefaultIndex = null;
			IndexAccessor.refreshAllIndexReaders();

		} catch (Exception e) {
			Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error during crawl stop", e);
		}
	}

	/**
	 * GarviVikAnalyzer is the only analyzer that gets the stopword file. Attributes under
	 * attributeMappings that have an "analyzer" key get their own analyzer, and all other fields
	 * use the default one.
	 */
	PerFieldAnalyzerWrapper createAnalyzer4Indexing() {
		// An exact class name match decides whether the stopword file is passed to the factory.
		String	defaultAnalyzerName = m_indexerConfig.getUniqueAsString("defaultAnalyzer");
		LuceneAnalyzerFactory	analyzerFactory = new LuceneAnalyzerFactory();
		Analyzer	garviVikDefaultAnalyzer;
		if (defaultAnalyzerName.equals("org.garvivik.util.lucene.GarviVikAnalyzer")) {
			garviVikDefaultAnalyzer = analyzerFactory.createAnalyzer(defaultAnalyzerName,
					KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/german_english_stopwords.txt"));
		} else {
			garviVikDefaultAnalyzer = analyzerFactory.createAnalyzer(defaultAnalyzerName, null);
		}
		PerFieldAnalyzerWrapper garviVikAnalyzer = new PerFieldAnalyzerWrapper(garviVikDefaultAnalyzer);
		// Each key under attributeMappings is an attribute name; keys without an "analyzer" entry
		// fall back to the default analyzer.
		List<Map.Entry<String, ConfigurationValue>>	entryList =
				m_indexerConfig.getUniqueAsConfiguration("attributeMappings").entryList();
		for (Map.Entry<String, ConfigurationValue> entry : entryList) {
			String strAttributeName = entry.getKey();
			MultiValueConfiguration	attributeConfigs = entry.getValue().getAsConfiguration();
			if (attributeConfigs.containsKey("analyzer")) {
				String	strAnalyzerClassName = attributeConfigs.getUniqueAsString("analyzer");
				Analyzer analyzer = analyzerFactory.createAnalyzer(strAnalyzerClassName, null);
				garviVikAnalyzer.addAnalyzer(strAttributeName, analyzer);
			}
		}
		return garviVikAnalyzer;
	}

	/**
	 * creates a Lucene document and fills it with values from the given dataObject if the given dataObject is a directory, null will be returned
	 */
	Document createAndFillLuceneDocument(DataObject dataObject) {
		ClosableIterator<Statement> closableIterator = null;
		ClosableIterator<Statement> closableIterator4Debugging = null;
		try {
			// The dump of all statements runs only when FINE is enabled, but its lines are logged
			// at INFO.
			if (Logger.getLogger(GarviVikCrawlerHandler.class.getName()).isLoggable(Level.FINE)) {
				// print all statements with their uris:
				closableIterator4Debugging = dataObject.getMetadata().getModel().iterator();
				Logger.getLogger(GarviVikCrawlerHandler.class.getName()).info("Extracted statements for " + dataObject.getMetadata().getDescribedUri());
				for(;closableIterator4Debugging.hasNext();) {
					Logger.getLogger(GarviVikCrawlerHandler.class.getName()).info(closableIterator4Debugging.next().toString());
				}
				Logger.getLogger(GarviVikCrawlerHandler.class.getName()).info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			}
			
			// The finally block still disposes a folder object, so callers get null and must not
			// use the object afterwards.
			if (RdfApertureUtilz.isFolder(dataObject))
				return null;
			// Cleaning and flattening run before statements are read, so predicates of
			// sub-containers end up in the map as plain attributes.
			RdfApertureUtilz.clean(dataObject);
			RdfApertureUtilz.flattenSubContainerStatements(dataObject);
			
			MultiValueHashMap<String, String> hsAttName2Values = new MultiValueHashMap<String, String>(HashSet.class);

			RDFContainer metadata = dataObject.getMetadata();


			// Each statement becomes one predicate-to-value entry; the object node is turned into
			// a string first.
			closableIterator = metadata.getModel().iterator();
			for(;closableIterator.hasNext();) {
				Statement s = closableIterator.next();
				URI predicate = s.getPredicate();
				String strPredicate = predicate.toString();
				Node objectNode = s.getObject();
				String strObject = RdfApertureUtilz.statementObject2String(objectNode);

				if (m_hsAttNamesNot2Store.contains(strPredicate))
					continue;
				hsAttName2Values.add(strPredicate, strObject);
			}


			Document luceneDocument = new Document();

			/*
			 * remove values for attribute names that are part of the static attribute value pairs. It is okay to do that as they will be overwritten anyway
			 */
			for (String strKey : m_hsStaticAttValuePairs.keySet()) {
				hsAttName2Values.remove(strKey);
			}
			hsAttName2Values.addAll(m_hsStaticAttValuePairs);
			
			MultiValueConfiguration staticAttValuePairsFromFile = m_indexerConfig.getUniqueAsConfiguration("staticAttributeValuePairs");
			// Pairs from indexer.conf are added on top of existing values. Only urn:garvivik:category
			// replaces what is already there.
			for (Map.Entry<String, ConfigurationValue> attName2Value : staticAttValuePairsFromFile.entryList()) {
				if (attName2Value.getKey().equals("urn:garvivik:category")) {
					// a configured category replaces the extracted category values
					hsAttName2Values.remove("urn:garvivik:category");
				}
				hsAttName2Values.add(attName2Value.getKey(), attName2Value.getValue().getAsString());
			}
			
			
			/* the first available date candidate from the list is copied to the significant date attribute,
			 * the other candidates are ignored
			 */
			for (String strDateAttCandidate : m_lAttNames4SignificantDate) {
				if (hsAttName2Values.containsKey(strDateAttCandidate)) {
					if (!strDateAttCandidate.equals(GARVIVIK_SIGNIFICANT_DATE)) {
						hsAttName2Values.add(GARVIVIK_SIGNIFICANT_DATE, hsAttName2Values.getFirst(strDateAttCandidate));
					}
					break;
				}
			}
			

			// check if there is searchable text that needs to be moved to ...body
			for (String strAttName2Move : m_lFulltextAttNames) {
				if (hsAttName2Values.containsKey(strAttName2Move)) {

					// Appending every value then removing the source key moves the text, so the
					// same content is not indexed twice.
					if (!strAttName2Move.equals(AttributeConfig.IndexAttributes.BODY)) {
						for (String strNewBodyText : hsAttName2Values.get(strAttName2Move)) {
							// move from strAttName2Move to AttributeConfig.IndexAttributes.BODY

							if (NIE.description.toString().equals(strAttName2Move)) {
								// descriptions may contain html markup, strip it
								hsAttName2Values.add(AttributeConfig.IndexAttributes.BODY, stripTags(strNewBodyText));
							} else {
								hsAttName2Values.add(AttributeConfig.IndexAttributes.BODY, strNewBodyText);
							}
						}
						hsAttName2Values.remove(strAttName2Move);
					}
				}
			}

			// sender and from are the same, we should make them one again when indexing
			for (String strAttName2Move : m_lEmailFromAttNames) {
				if (hsAttName2Values.containsKey(strAttName2Move)) {
					if (!strAttName2Move.equals(NMO.from.toString())) {
						hsAttName2Values.addAll(NMO.from.toString(), hsAttName2Values.get(strAttName2Move));
						hsAttName2Values.remove(strAttName2Move);
					}
				}
			}

			// Unlike the moves above, the title source is kept and only its first value is copied;
			// the loop stops at the first candidate found.
			for (String strTitleAtt : m_lTitleAttNames) {
				if (hsAttName2Values.containsKey(strTitleAtt)) {
					if (!strTitleAtt.equals(AttributeConfig.IndexAttributes.TITLE)) {
						/* the first available title candidate from the list is copied to the title attribute,
						 * the other candidates are ignored
						 */
						hsAttName2Values.add(AttributeConfig.IndexAttributes.TITLE, hsAttName2Values.getFirst(strTitleAtt));
					}
					break;
				}
			}

			// Contributor values are moved into the Dublin Core creator attribute and the
			// contributor key is dropped.
			for (String strAttName2Move : m_lCreatorAttNames) {
				if (hsAttName2Values.containsKey(strAttName2Move)) {
					if (!strAttName2Move.equals("http://purl.org/dc/elements/1.1/creator")) {
						// move from strAttName2Move to the dublin core creator attribute
						hsAttName2Values.addAll("http://purl.org/dc/elements/1.1/creator", hsAttName2Values.get(strAttName2Move));
						hsAttName2Values.remove(strAttName2Move);
					}
				}
			}

			
			URI sourceUri = metadata.getDescribedUri();
			// The described URI is stored as the data source; objectChanged and objectRemoved use
			// this exact string to find the document again.
			hsAttName2Values.add(NIE.dataSource.toString(), sourceUri.toString());
			String	strSourceReadable = getHumanReadableSourceString(sourceUri);
			Logger.getLogger(GarviVikCrawlerHandler.class.getName()).info("Process document '" + m_iLuceneDocsAdded + ": " + strSourceReadable + "'");
			hsAttName2Values.add("urn:catwiesel:attribute/source_human_readable", strSourceReadable);
			hsAttName2Values.add(GARVIVIK_ID, UUID.randomUUID().toString());
			
						
			// Each key/value entry becomes its own field; entries for which FieldFactory returns
			// null are left out of the document.
			for (Map.Entry<String, String> attName2Value : hsAttName2Values.entryList()) {
				AbstractField field4Attribute = FieldFactory.createField(attName2Value.getKey(), attName2Value.getValue());
				if (field4Attribute != null)
					luceneDocument.add(field4Attribute);
			}


			return luceneDocument;
		} finally {
			if (closableIterator != null)
				closableIterator.close();
			if (closableIterator4Debugging != null)
				closableIterator4Debugging.close();
			dataObject.dispose();
		}
	}

	/**
	 * Left empty so the base handler does not dispose an object a second time.
	 */
	protected void disposeDataObject(DataObject object) {
		// intentionally empty, data objects are disposed in createAndFillLuceneDocument
	}

	/**
	 * removes markup tags
	 * @param s
	 * @return
	 */
	protected static String stripTags(String s) {
		if (s == null) return "";
		// Text between tags is joined without spacing: "<p>Hi</p> there" splits into "", "Hi", "
		// there" and gives "Hi there", while "a<br>b" gives "ab". Null gives an empty string.
		String[] parts = s.split("<[^>]*>");
		StringBuffer buf = new StringBuffer();
		for (String part : parts) buf.append(part);
		return buf.toString().trim();
	}

	
	String getMimeType(FileDataObject	dataObject) throws IOException {
		int minimumArrayLength = getMimeTypeIdentifier().getMinArrayLength();
		InputStream contentStream = dataObject.getContent();
		// The mark allows reset after reading, so content extraction later starts at the first
		// byte; the extra 10 bytes keep the mark valid past the bytes read.
		contentStream.mark(minimumArrayLength + 10);
		byte[] bytes = IOUtil.readBytes(contentStream, minimumArrayLength);
		URI id = dataObject.getID();
		
		// The MIME type is identified from the leading bytes together with the file name from the
		// metadata.
		String mimeType = getMimeTypeIdentifier().identify(bytes, dataObject.getMetadata().getString(NFO.fileName), id);
		contentStream.reset();
		return mimeType;
	}


	public MultiValueHashMap<String, String> getStaticAttributeValuePairs() {
		return m_hsStaticAttValuePairs;
	}
	/**
	 * checks size of existing files in mb and compares it with the value for skipTextfileSize from the indexer.conf
	 * if it is bigger, the method will return true, else false
	 * 
	 * If the uri does not point to a local file, or if the skipTextfileSize value is not positive, the method will return false
	 */
	boolean isFileTooBig(URI uri) {
		try {
			// Only URIs whose string starts with "file" are measured; anything else is never too
			// big.
			if (!uri.toString().startsWith("file")) {
				// only local files are checked
				return false;
			}
			Integer	iMaxFileSize = m_indexerConfig.getFirstAsInteger("skipTextfileSize");
			// Zero or a negative limit turns the size check off.
			if (iMaxFileSize <= 0)
				return false;
			File file = new File(uri.asJavaURI());
			
			long	lLength = file.length();
			// Bytes are converted to megabytes in floating point: a 3145728-byte file is 3.0 MB
			// and is too big for a limit of 2, while exactly 2.0 MB is not.
			double	lLengthInMb = lLength / (1024d*1024d);
			return lLengthInMb > iMaxFileSize;
		} catch (IllegalArgumentException e) {
			// A non-hierarchical file URI makes new File throw; that case returns false without
			// logging, any other argument error is logged.
			if (!e.getMessage().startsWith("URI is not hierarchical")) {
				Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error", e);
			}
			return false;
		}
	}

	@Override
	public void objectChanged(Crawler dataCrawler, DataObject object) {
		super.objectChanged(dataCrawler, object);

			Document luceneDocument = createAndFillLuceneDocument(object);
			if (luceneDocument == null)
				return;
			try {
				Fieldable docAtt = luceneDocument.getFieldable(NIE.dataSource.toString());
				if (docAtt == null) {
					Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE,
							"Error during updating a document: the document has no URI. Will ignore it. " + luceneDocument);
					return;
				}
					
				String strID = docAtt.stringValue();
				// updateDocument deletes every document whose data source equals this URI and adds
				// the new one, so a changed object leaves one current copy.
				m_IndexWriter.updateDocument(new Term(NIE.dataSource.toString(), strID), luceneDocument);
			
				m_iLuceneDocsAdded ++;
				// Commits in batches of 500000 updates and adds; the rest is committed in
				// crawlStopped.
				if (m_iLuceneDocsAdded % 500000 == 0)
					m_IndexWriter.commit();

			} catch (Exception e) {
				object.dispose();
				Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error during writing into the index", e);
			}
	}

	@Override
	public void objectNew(Crawler dataCrawler, DataObject object) {
		try {
			// The MIME check reads the content stream, so it runs only for file objects and before
			// super.objectNew.
			if (object instanceof FileDataObject) {
				String	strMimeType = getMimeType((FileDataObject) object);
				URI	sourceUri = ((FileDataObject)object).getMetadata().getDescribedUri();
				if ("text/plain".equals(strMimeType)) {
					// Plain-text files above skipTextfileSize are disposed and skipped before the
					// base handler or the index sees them.
					if (isFileTooBig(sourceUri)) {
						Integer	iMaxFileSize = m_indexerConfig.getFirstAsInteger("skipTextfileSize");
						Logger.getLogger(GarviVikCrawlerHandler.class.getName()).info("File '" + sourceUri + "' has a size of more than " + iMaxFileSize +
								" MB and will be skipped.");
						object.dispose();
						return;
					}
				}
			}
			super.objectNew(dataCrawler, object);

			Document luceneDocument = createAndFillLuceneDocument(object);
			if (luceneDocument == null)
				return;
			// New objects are added without deleting first; replacement by data source happens
			// only in objectChanged.
			m_IndexWriter.addDocument(luceneDocument);
			m_iLuceneDocsAdded ++;
			if (m_iLuceneDocsAdded % 500000 == 0)
				m_IndexWriter.commit();
		} catch (Exception e) {
			object.dispose();
			Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error during crawl", e);
		}
	}


	@Override
	public void objectRemoved(Crawler dataCrawler, String url) {
		super.objectRemoved(dataCrawler, url);
		try {
			// The URL must equal the data-source string stored in createAndFillLuceneDocument, or
			// no document is deleted.
			String strID = url.toString();
			m_IndexWriter.deleteDocuments(new Term(NIE.dataSource.toString(), strID));

		} catch (Exception e) {
			Logger.getLogger(GarviVikCrawlerHandler.class.getName()).log(Level.SEVERE, "Error during writing into the index", e);
		}
	}

	public void setStaticAttributeValuePairs(
			MultiValueHashMap<String, String> hsStaticAttValuePairs) {
		m_hsStaticAttValuePairs = hsStaticAttValuePairs;
	}
	
	
	/**
	 * Builds a readable label for logs and the source_human_readable attribute.
	 */
	static String getHumanReadableSourceString(URI sourceUri) {
		String	strHumanReadableSource = "";
		try {
			java.net.URI newSourceUri = java.net.URI.create(sourceUri.toString());
			String schema = newSourceUri.getScheme();
			// A file URI becomes an absolute local path; other schemes drop the scheme and join
			// authority, path, "?query" and "#fragment". For example, authority "host", path
			// "/docs" and query "q=1" give "host/docs?q=1".
			if ("file".equals(schema)) {
				strHumanReadableSource = new File(newSourceUri).getAbsolutePath();
			} else {
				String authority = newSourceUri.getAuthority();
				if (authority != null)
					strHumanReadableSource += authority;
				String path = newSourceUri.getPath();
				if (path != null)
					strHumanReadableSource += path;
				String query = newSourceUri.getQuery();
				if (query != null)
					strHumanReadableSource += "?"+query;
				String fragment = newSourceUri.getFragment();
				if (fragment != null)
					strHumanReadableSource += "#"+fragment;
			}
		} finally {
		// Falls back to the full URI when the label is blank, as with an opaque URI that has no
		// authority or path. If URI parsing throws, this still runs but the exception goes on to
		// the caller.
		if (StringUtils.nullOrWhitespace(strHumanReadableSource))
			strHumanReadableSource = sourceUri.toString();
		}
		return strHumanReadableSource;
	}
}
