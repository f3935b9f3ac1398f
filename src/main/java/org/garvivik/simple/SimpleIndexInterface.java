/*
 * Wraps a Lucene index set so callers can index files, streams or URLs, insert, read, delete and
 * rewrite documents keyed by an id attribute, and run keyword and similarity searches. Lucene
 * documents are never edited in place: an update fetches the stored document, changes its
 * attribute map, deletes it and inserts the result. An append or replace aimed at a document not
 * yet in the default index is parked in a static queue keyed by the default index path, and index
 * replays that queue after every indexing run. Non-blocking indexing hands work to a daemon
 * IndexingThread registered per default index path. The constructors set up both static entries,
 * and the other methods look them up without null checks.
 */
package org.garvivik.simple;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.MultiValueTreeMap;
import de.dfki.inquisitor.comparables.ComparableOrStringValueComparator;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.text.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.rmi.server.UID;
import java.util.ArrayList;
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
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.tika.mime.MimeTypeException;
import org.garvivik.core.DocSimilarityValue;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.DynaQURINotFoundException;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.index.Indexer;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.index.thumbnails.ThumbNailer;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.garvivik.webservice.GarviVikServer;
import org.garvivik.webservice.ScoredDocument;
import org.garvivik.webservice.SearchResult;
import org.kafkaRCP.ui.KafkaRCP;

public class SimpleIndexInterface {
	/**
	 * Chooses how addWaitingDocumentData replays a parked entry: APPEND goes to append2Document,
	 * REPLACE to replaceDocumentAttributes with the stored flags.
	 */
	protected enum ModificationMode {
		APPEND, REPLACE;
	}


	/**
	 * This thread reads data from a file queue and updates the single queue entries if this is possible.<br/>
	 */
	protected class IndexingThread extends java.lang.Thread {

		/**
		 * One pending non-blocking indexing request, as queued by add2IndexingQueue and consumed
		 * by run.
		 */
		protected class IndexQueueEntry {
			MultiValueHashMap<String, String> hsAttNames2Values;
			int iCrawlingDepth;
			String strURL;
			/**
			 * Set to true only for temporary files made from streams, so that run deletes the copy
			 * once it has been indexed; caller-supplied URLs are left alone.
			 */
			boolean bDeleteFileUrlAfterIndexing = false;

			IndexQueueEntry(String strURL, MultiValueHashMap<String, String> hsAttNames2Values, int iCrawlingDepth,
					boolean bDeleteFileUrlAfterIndexing) {
				this.hsAttNames2Values = hsAttNames2Values;
				this.iCrawlingDepth = iCrawlingDepth;
				this.strURL = strURL;
				this.bDeleteFileUrlAfterIndexing = bDeleteFileUrlAfterIndexing;
			}
		}


		/**
		 * Producers add to this list while holding newQueueEntry. The worker reads it by position
		 * without that lock and removes a whole pass at once, so the synchronized wrapper is what
		 * guards each single access.
		 */
		protected List<IndexQueueEntry> m_llIndexingQueue = Collections.synchronizedList(new LinkedList<IndexQueueEntry>());
		/**
		 * Monitor used only for handing work over: producers notify on it after adding, and run
		 * waits on it while the list is empty.
		 */
		protected Object newQueueEntry = new Object();


		/**
		 * Stores the stream into a temporary file, which is deleted after it was indexed.
		 */
		public void add2IndexingQueue(InputStream fileAsStream, String strFileName, int iCrawlingDepth,
				MultiValueHashMap<String, String> hsAttNames2Values) throws MimeTypeException, IOException {
			// The lock is held while the stream is copied, so concurrent stream producers queue
			// one after another; the nested add2IndexingQueue call takes the same lock again,
			// which Java monitors allow.
			synchronized (newQueueEntry) {
				File dataFile = createFile(fileAsStream, ThumbNailer.getFileExtension(fileAsStream, strFileName));
				// Depth -1 and the delete flag true mark this entry as a temporary copy that run
				// removes after indexing.
				add2IndexingQueue(dataFile.getAbsolutePath(), iCrawlingDepth, hsAttNames2Values, true);
			}
		}

		public void add2IndexingQueue(String strURL, int iCrawlingDepth, MultiValueHashMap<String, String> hsAttNames2Values,
				boolean bDeleteFileUrlAfterIndexing) {
			synchronized (newQueueEntry) {
				m_llIndexingQueue.add(new IndexQueueEntry(strURL, hsAttNames2Values, iCrawlingDepth,
						bDeleteFileUrlAfterIndexing));
				// run is the only code that waits on newQueueEntry, so one notify is enough to
				// wake it when it is idle.
				newQueueEntry.notify();
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				// The loop has no exit; an interrupt is swallowed below, so the daemon flag set in
				// the constructors is what lets the JVM stop while this thread is running.
				while (true) {
					try {
						synchronized (newQueueEntry) {
							// The thread waits only while the queue is empty. An entry queued while
							// this thread is busy indexing stays in the list and is handled in
							// this or a later pass.
							while (m_llIndexingQueue.isEmpty()) {
								// wait releases the newQueueEntry monitor, letting producers add
								// entries and notify.
								newQueueEntry.wait();
							}
						}

						// Finished entries are collected and removed after the pass, so positions
						// stay stable while indexing. size() is read again on each step, so
						// entries appended during the pass are indexed in the same pass.
						LinkedList<IndexQueueEntry> llIndexedEntries = new LinkedList<IndexQueueEntry>();
						for (int i = 0; i < m_llIndexingQueue.size(); i++) {
							IndexQueueEntry queueEntry = m_llIndexingQueue.get(i);

							// Synchronous indexing: it takes the metadata-queue lock for this path
							// and replays parked appends and replaces before returning.
							index(queueEntry.strURL, queueEntry.iCrawlingDepth, queueEntry.hsAttNames2Values);

							if (queueEntry.bDeleteFileUrlAfterIndexing) {
								new File(queueEntry.strURL).delete();
							}

							llIndexedEntries.add(queueEntry);
						}

						// Removal goes by equality, which IndexQueueEntry does not override, so
						// only the exact objects handled in this pass go. If an exception ends the
						// pass first, removeAll is skipped and the whole pass stays queued.
						m_llIndexingQueue.removeAll(llIndexedEntries);
					}
					catch (Exception e) {
						// An InterruptedException from wait just restarts the loop; any other
						// failure is logged at SEVERE and the thread keeps serving the queue.
						if (!(e instanceof InterruptedException)) {
							Logger.getLogger(SimpleIndexInterface.class.getName()).log(Level.SEVERE,
									"error during indexing a file", e);
						}
					}
				}
			}
		}
	}


	/**
	 * Maps each default index path to its parked metadata updates. Insertion order gives the
	 * replay order, and each inner map also serves as the lock that index, append2Document,
	 * replaceDocumentAttributes and replaceDocumentDatasetAttributes take for that path.
	 */
	protected static HashMap<String, LinkedHashMap<DocID, MetadataQueueEntry>> m_indexPath2DocumentID2MetadataQueue = new HashMap<String, LinkedHashMap<DocID, MetadataQueueEntry>>();
	/**
	 * One worker per default index path, shared by every instance built on that path.
	 */
	protected static HashMap<String, IndexingThread> m_indexPath2IndexingThread = new HashMap<String, IndexingThread>();

	/**
	 * Writes, reader refreshes and both static map keys use its default index path, while searches
	 * and reads span all of its index paths.
	 */
	protected LuceneIndexSet m_luceneIndexSet;


	/**
	 * A registered GarviVikServer plugin supplies the index set when present. Otherwise a new
	 * server is created just to obtain its "defaultIndexSet".
	 */
	public SimpleIndexInterface() throws Exception {
		// A running GarviVikServer plugin is reused when registered; otherwise a new one supplies the
		// index set.
		GarviVikServer garviVikServiceHandler = (GarviVikServer) KafkaRCP.getRunnablePlugins().get(GarviVikServer.class.getName());
		if (garviVikServiceHandler == null) {
			m_luceneIndexSet = new GarviVikServer(false).getIndexSet("defaultIndexSet");
		}
		else {
			m_luceneIndexSet = garviVikServiceHandler.getIndexSet("defaultIndexSet");
		}

		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		// The queue has to exist before any update method runs, because those methods call get on
		// this map and synchronize on the result.
		if (m_indexPath2DocumentID2MetadataQueue.get(strIndexPath) == null) {
			m_indexPath2DocumentID2MetadataQueue.put(strIndexPath, new LinkedHashMap<DocID, MetadataQueueEntry>());
		}

		IndexingThread indexingThread = m_indexPath2IndexingThread.get(strIndexPath);
		// A worker is started only if none is registered for this path, so later instances on the
		// same path reuse the first one's thread and queue.
		if (indexingThread == null) {
			indexingThread = new IndexingThread();
			// Minimum priority and daemon mode keep background indexing from competing with
			// callers or from holding the JVM open.
			indexingThread.setPriority(Thread.MIN_PRIORITY);
			indexingThread.setDaemon(true);
			indexingThread.start();

			m_indexPath2IndexingThread.put(strIndexPath, indexingThread);
		}
	}

	/**
	 * Performs the same per-path registration as the no-argument constructor, but for a
	 * caller-supplied index set.
	 */
	public SimpleIndexInterface(LuceneIndexSet luceneIndexSet) throws Exception {
		m_luceneIndexSet = luceneIndexSet;

		String strIndexPath = luceneIndexSet.getDefaultIndexPath();
		if (m_indexPath2DocumentID2MetadataQueue.get(strIndexPath) == null) {
			m_indexPath2DocumentID2MetadataQueue.put(strIndexPath, new LinkedHashMap<DocID, MetadataQueueEntry>());
		}

		IndexingThread indexingThread = m_indexPath2IndexingThread.get(strIndexPath);
		if (indexingThread == null) {
			indexingThread = new IndexingThread();
			indexingThread.setPriority(Thread.MIN_PRIORITY);
			indexingThread.setDaemon(true);
			indexingThread.start();

			m_indexPath2IndexingThread.put(strIndexPath, indexingThread);
		}
	}


	public SimpleIndexInterface(String strIndexPath) throws Exception {
		// Wraps a plain index path into a new set named "defaultIndexSet", whose default path is
		// that path.
		this(new LuceneIndexSet("defaultIndexSet", strIndexPath));
	}




	/**
	 * Replays parked updates with queueing turned off, so an entry whose document is still missing
	 * is neither queued again nor dropped; it is removed only after it has been applied. index
	 * calls this while it holds the queue lock.
	 */
	public void addWaitingDocumentData() throws CorruptIndexException, LockObtainFailedException,
			IOException, URISyntaxException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		// With no default index path there is no queue key, so nothing is replayed.
		if (strIndexPath == null || strIndexPath.trim().length() == 0) {
			return;
		}

		LinkedHashMap<DocID, MetadataQueueEntry> hsID2MetadataQueue = m_indexPath2DocumentID2MetadataQueue.get(strIndexPath);
		// Iterating over an array copy of the keys lets processed entries be removed inside the
		// loop without a ConcurrentModificationException.
		for (DocID waitingDocID : hsID2MetadataQueue.keySet().toArray(new DocID[0])) {
			String strDocIDAttName = waitingDocID.idAttributeName;
			String strID = waitingDocID.id;
			MetadataQueueEntry metadataEntry = hsID2MetadataQueue.get(waitingDocID);

			boolean bProcessed;
			if (metadataEntry.modMode == ModificationMode.APPEND) {
				bProcessed = append2Document(strDocIDAttName, strID, metadataEntry.data4document, false);
			}
			else { // mode = REPLACE
				bProcessed = replaceDocumentAttributes(strDocIDAttName, strID, metadataEntry.data4document,
						metadataEntry.not2replaceAttributeNames, metadataEntry.dontReplaceOtherAttributes, false);
			}

			if (bProcessed) {
				hsID2MetadataQueue.remove(waitingDocID);
			}
		}
	}

	/**
	 * Uses "leechId" as the id attribute and parks the update when the document is not indexed
	 * yet.
	 */
	public boolean append2Document(String strDocumentUri,
			MultiValueHashMap<String, String> hsAttNames2Values) throws CorruptIndexException,
			LockObtainFailedException, IOException, URISyntaxException {
		return append2Document("leechId", strDocumentUri, hsAttNames2Values, true);
	}

	public boolean append2Document(String strDocumentIDAttName, String strDocumentID,
			MultiValueHashMap<String, String> hsAttNames2Values) throws CorruptIndexException,
			LockObtainFailedException, IOException, URISyntaxException {
		return append2Document(strDocumentIDAttName, strDocumentID, hsAttNames2Values, true);
	}

	/**
	 * @param strDocumentIDAttName
	 * @param strDocumentID
	 * @param hsAttNames2Values
	 * @param bCacheIntoQueue
	 * @return boolean FALSE: document is waiting inside queue to processed asynchronously<br/>
	 *                 TRUE: document was processed synchronously, it is not inside the queue
	 * @throws CorruptIndexException
	 * @throws LockObtainFailedException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected boolean append2Document(String strDocumentIDAttName, String strDocumentID,
			MultiValueHashMap<String, String> hsAttNames2Values, boolean bCacheIntoQueue) throws CorruptIndexException,
			LockObtainFailedException, IOException, URISyntaxException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		LinkedHashMap<DocID, MetadataQueueEntry> hsID2MetadataQueue = m_indexPath2DocumentID2MetadataQueue.get(strIndexPath);
		// The same per-path lock as index, so a parked append cannot slip in between indexing a
		// document and replaying the queue for it.
		synchronized (hsID2MetadataQueue) {
			// When the id term is not found in the default index, the update is parked (or skipped
			// during replay) and false is returned.
			if (!m_luceneIndexSet.isDefaultIndexDocument(new Term(strDocumentIDAttName, strDocumentID), true)) {
				if (bCacheIntoQueue) {
					// Only the data and APPEND mode matter for replay here; the replace-only
					// fields are null and false.
					hsID2MetadataQueue.put(new DocID(strDocumentIDAttName, strDocumentID),
							new MetadataQueueEntry(hsAttNames2Values, null, false, ModificationMode.APPEND));
				}
				return false;
			}

			MultiValueHashMap<String, String> existingDoc = getDocument(strDocumentIDAttName, strDocumentID);
			// The new values are added to the stored ones, so existing values of an attribute are
			// kept and the new ones follow them.
			existingDoc.addAll(hsAttNames2Values);

			// The changed map is written back as a new document after the old one is deleted.
			// Between these two calls, searchers that refresh see no document with this id.
			deleteDocument(strDocumentIDAttName, strDocumentID);
			insertDocument(existingDoc);

			return true;
		}
	}

	protected File createFile(InputStream resource, String fileExtension) throws IOException {
		// UID text contains separators, so every non-word character becomes an underscore to give
		// a usable temp-file prefix.
		String strUID = new UID().toString().replaceAll("\\W", "_");
		// The file lands in the default temp directory with the given extension. The caller owns
		// it and must delete it, as index and run do.
		File toReturn = File.createTempFile("garviVikSimpleInterface" + strUID, fileExtension);
		FileOutputStream outputStream = new FileOutputStream(toReturn);
		// Copies the whole stream and closes only the output; the input stream is left open for
		// the caller.
		IOUtils.copy(resource, outputStream);
		outputStream.close();
		return toReturn;
	}

	/**
	 * @param strDocUri
	 * @return boolean TRUE: document was deleted <br/>
	 *                 FALSE: document was not found
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public boolean deleteDocument(String strDocUri) throws IOException, URISyntaxException {
		// Deletes by the "leechId" attribute.
		return deleteDocument("leechId", strDocUri);
	}

	/**
	 * @param strIDAttName
	 * @param strIDAttValue
	 * @return boolean TRUE: document was deleted <br/>
	 *                 FALSE: document was not found
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public boolean deleteDocument(String strIDAttName, String strIDAttValue) throws IOException, URISyntaxException {

		// create new Indexwriter
		org.apache.lucene.index.IndexWriter writer = IndexAccessor.getIndexWriter(
				m_luceneIndexSet.getDefaultIndexPath(), LuceneIndexSet.getGarviVikAnalyzer());

		// Refresh index readers
		IndexAccessor.refreshIndexReader(m_luceneIndexSet.getDefaultIndexPath(), true);

		// get the index searcher
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());
		// The searcher spans all index paths while the writer targets the default path, so a hit
		// found in another path still returns true even though only the default index is changed.
		try {
			Term idTerm = new Term(strIDAttName, strIDAttValue);
			TopDocs topDocs = searcher.search(new TermQuery(idTerm), 1);
			// A missing document returns false; the finally block still releases the writer
			// obtained above.
			if (topDocs.totalHits == 0) {
				return false;
			}

			writer.deleteDocuments(idTerm);
			// The commit makes the delete visible to readers that are refreshed afterwards, such
			// as the next getDocument.
			writer.commit();

			return true;

		}
		finally {
			if (writer != null) {
				IndexAccessor.releaseIndexWriter(writer);
			}
		}
	}


	/**
	 * Retrieves on document at a time (be aware, that lucene is only using the first document in case of several documents with same URI).<br/>
	 *
	 * @param strDocUri
	 * @return the first document or null (look at getDocuments diectly if you are looking for several matching documents)
	 * @throws CorruptIndexException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public MultiValueHashMap<String, String> getDocument(String strDocUri) throws CorruptIndexException, IOException,
			URISyntaxException {
		// Looks the document up by the "leechId" attribute.
		return getDocument("leechId", strDocUri);
	}

	/**
	 * @param strIDAttName
	 * @param strIDAttValue
	 * @return the first document or null (look at getDocuments diectly if you are looking for several matching documents)
	 * @throws CorruptIndexException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public MultiValueHashMap<String, String> getDocument(String strIDAttName, String strIDAttValue) throws CorruptIndexException,
			IOException, URISyntaxException {
		// Refresh index readers
		if (m_luceneIndexSet.getDefaultIndexPath() != null && m_luceneIndexSet.getDefaultIndexPath().trim().length() != 0) {
			// The refresh happens only when a default path exists, so reads see the latest commits
			// from insertDocument and deleteDocument.
			IndexAccessor.refreshIndexReader(m_luceneIndexSet.getDefaultIndexPath(), true);
		}

		// get the index searcher
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		Term idTerm = new Term(strIDAttName, strIDAttValue);
		// Only one hit is fetched; with duplicate ids the document Lucene ranks first is returned
		// and the others are ignored.
		TopDocs topDocs = searcher.search(new TermQuery(idTerm), 1);
		if (topDocs.totalHits == 0) {
			return null;
		}

		// there should be only one, take the first hit
		Map<String, Collection<String>> firstDoc = searcher.doc(topDocs.scoreDocs[0].doc);
		// Values are kept as LinkedLists, which lets replaceDocumentDatasetAttributes cast
		// attribute values to List and edit them by position.
		return new MultiValueHashMap<String, String>(firstDoc, LinkedList.class);
	}

	public Collection<String> getDocumentAttributeValues(String strDocUri, String strAttName) throws Exception {
		// Uses "leechId" as the id attribute.
		return getDocumentAttributeValues("leechId", strDocUri, strAttName);
	}

	public List<String> getDocumentAttributeValues(String strUriAttributeName, String strDocUri, String strAttName) throws Exception {
		// Unlike getDocument, this path does no reader refresh, so it reads whatever the searcher
		// currently exposes.
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());
		TopDocs topDocs = searcher.search(new TermQuery(new Term(strUriAttributeName, strDocUri)), 1);
		if (topDocs.totalHits == 0) {
			// A missing document throws instead of returning null or an empty list.
			throw new DynaQURINotFoundException("no lucene document found with URI '" + strDocUri + "'");
		}

		// there should only be one, take the first hit

		Map<String, Collection<String>> hsDoc = searcher.doc(topDocs.scoreDocs[0].doc,
				CollectionUtilz.createHashSet(new String[] { strAttName }));
		LinkedList<String> llAttValues = new LinkedList<String>();
		// The values are copied into a new list, so changing the result does not touch the
		// searcher's map.
		llAttValues.addAll(hsDoc.get(strAttName));
		return llAttValues;
	}

	public List<MultiValueHashMap<String, String>> getDocuments(MultiValueHashMap<String, String> hsIDAttName2ID)
			throws CorruptIndexException, IOException, URISyntaxException {
		// Refresh index readers
		if (m_luceneIndexSet.getDefaultIndexPath() != null && m_luceneIndexSet.getDefaultIndexPath().trim().length() != 0) {
			IndexAccessor.refreshIndexReader(m_luceneIndexSet.getDefaultIndexPath(), true);
		}

		// get the index searcher
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		// Every id pair becomes a MUST clause, so a document must match all of them. An empty map
		// gives a BooleanQuery with no clauses, which matches nothing in Lucene.
		BooleanQuery idQuery = new BooleanQuery();
		for (java.util.Map.Entry<String, String> idAttName2Id : hsIDAttName2ID.entryList()) {
			idQuery.add(new TermQuery(new Term(idAttName2Id.getKey(), idAttName2Id.getValue())), Occur.MUST);
		}

		TopDocs topDocs = searcher.search(idQuery, 1000);
		// The first search fetches at most 1000 hits. When more exist, a second search fetches
		// them all; for example, 2500 total hits leads to a request for 2501.
		if (topDocs.totalHits > 1000) {
			topDocs = searcher.search(idQuery, topDocs.totalHits + 1);
		}

		LinkedList<MultiValueHashMap<String, String>> llResultDocs = new LinkedList<MultiValueHashMap<String, String>>();

		for (int i = 0; i < topDocs.scoreDocs.length; i++) {
			@SuppressWarnings("rawtypes")
			Map hsDoc = searcher.doc(topDocs.scoreDocs[i].doc);
			llResultDocs.add(new MultiValueHashMap<String, String>(hsDoc, LinkedList.class));
		}

		return llResultDocs;
	}

	public List<MultiValueHashMap<String, String>> getDocuments(String strIDAttName, String strIDAttValue)
			throws CorruptIndexException, IOException, URISyntaxException {
		// Refresh index readers
		if (m_luceneIndexSet.getDefaultIndexPath() != null && m_luceneIndexSet.getDefaultIndexPath().trim().length() != 0) {
			IndexAccessor.refreshIndexReader(m_luceneIndexSet.getDefaultIndexPath(), true);
		}

		// get the index searcher
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		Term idTerm = new Term(strIDAttName, strIDAttValue);
		TermQuery termQueryId = new TermQuery(idTerm);
		// Same two-step fetch as the map variant: 1000 hits first, then totalHits + 1 when that is
		// not enough.
		TopDocs topDocs = searcher.search(termQueryId, 1000);
		if (topDocs.totalHits > 1000) {
			topDocs = searcher.search(termQueryId, topDocs.totalHits + 1);
		}

		LinkedList<MultiValueHashMap<String, String>> llResultDocs = new LinkedList<MultiValueHashMap<String, String>>();

		for (int i = 0; i < topDocs.scoreDocs.length; i++) {
			@SuppressWarnings("rawtypes")
			Map hsDoc = searcher.doc(topDocs.scoreDocs[i].doc);
			llResultDocs.add(new MultiValueHashMap<String, String>(hsDoc, LinkedList.class));
		}

		return llResultDocs;
	}

	public Collection<MultiValueHashMap<String, String>> getDocuments(String[] straDocUris) throws Exception {
		LinkedList<MultiValueHashMap<String, String>> llDocs = new LinkedList<MultiValueHashMap<String, String>>();
		for (String strDocUri : straDocUris) {
			// A URI with no document adds null, so result positions stay aligned with straDocUris.
			llDocs.add(getDocument(strDocUri));
		}

		return llDocs;
	}

	public int getIndexingQueueSize() {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		IndexingThread indexingThread = m_indexPath2IndexingThread.get(strIndexPath);
		// Counts every entry not yet removed, including those the worker is indexing in its
		// current pass.
		return indexingThread.m_llIndexingQueue.size();
	}


	public Set<String> getMatchingQueryTerms(String queryString,
			List<String> atts4Search) throws Exception {
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());
		// Builds the query from the user string alone: null context clause, context weight 0, and
		// search limited to atts4Search.
		GarviVikQuery garvivikQuery = new GarviVikQuery(queryString, null, 0, atts4Search, m_luceneIndexSet);

		return searcher.getMatchingQueryTerms(garvivikQuery.getLuceneQuery4UserString());
	}

	/**
	 * Combines the query document's direct similarity with similarity passed on through context
	 * documents. Each query-document attribute named in the mapping holds the id of a context
	 * document. Documents similar to that context document are looked up, and their scores are
	 * then credited to the documents that reference them.
	 */
	public List<ScoredDocument> getSimilarDocs(String strIDAttName4QueryDoc, String strIDAttValue4QueryDoc,
			Map<String, Float> similarityAttributes2BoostFactor,
			Map<String, String> queryDocAttName4ContextDocID2contextDocAttName4ID, String strResultDocsIDAttName)
			throws Exception {
		long lStartTime = System.currentTimeMillis();

		MultiValueHashMap<String, String> queryDoc = getDocument(strIDAttName4QueryDoc, strIDAttValue4QueryDoc);
		if (queryDoc == null) {
			throw new DocumentNotFoundException("query document " + strIDAttName4QueryDoc + ":"
					+ strIDAttValue4QueryDoc + " not found");
		}

		// make all related docs
		MultiValueHashMap<String, Float> hsSimilarDocs4ContextDocsIDs2Score = new MultiValueHashMap<String, Float>(
				LinkedList.class);
		// For each attribute value of the query document whose name is a key of the mapping, the
		// value is taken as a context document id under the mapped attribute name, and that
		// document's similar documents are collected by the same id attribute.
		for (Entry<String, String> attName2AttValue : queryDoc.entryList()) {
			String strQueryDocAttName = attName2AttValue.getKey();
			String strQueryDocAttValue = attName2AttValue.getValue();

			String strContextDocAttName4ID = queryDocAttName4ContextDocID2contextDocAttName4ID.get(strQueryDocAttName);
			if (strContextDocAttName4ID == null) {
				continue;
			}

			try {
				List<ScoredDocument> lSimilarDocs4ContextDoc = getSimilarDocs(strContextDocAttName4ID,
						strQueryDocAttValue, similarityAttributes2BoostFactor,
						strContextDocAttName4ID);
				for (ScoredDocument scoredDoc : lSimilarDocs4ContextDoc) {
					hsSimilarDocs4ContextDocsIDs2Score.add(scoredDoc.getKey(), scoredDoc.getValue());
				}
			}
			catch (DocumentNotFoundException e) {
				// A context document missing from the index is logged at FINE and skipped, so one
				// missing reference does not fail the whole lookup.
				Logger.getLogger(getClass().getName()).fine(
						"realted document is not inside the index.\n" + ExceptionUtils.createStackTraceString(e));
			}
		}

		MultiValueHashMap<String, Float> docWithSimilarContextDocsID2ContextDocAverages = new MultiValueHashMap<String, Float>(
				LinkedList.class);
		// First average: one per similar context-document id over all the context documents that
		// produced it. For example, scores 0.8 and 0.4 give 0.6.
		for (String strSimilarDocID : hsSimilarDocs4ContextDocsIDs2Score.keySet()) {
			Collection<Float> colSimilarDocScores = hsSimilarDocs4ContextDocsIDs2Score.get(strSimilarDocID);
			double dScoreSum = 0;
			for (Float fSimilarDocScore : colSimilarDocScores) {
				dScoreSum += fSimilarDocScore;
			}
			float fContextDocScoreAverage = (float) (dScoreSum / (double) colSimilarDocScores.size());

			for (String strQueryDocAttName4ContextDocID : queryDocAttName4ContextDocID2contextDocAttName4ID.keySet()) {
				// Each document whose mapped attribute holds this similar id gets the average,
				// filed under its strResultDocsIDAttName value. Documents without that attribute
				// are skipped.
				List<MultiValueHashMap<String, String>> lDocsWithSimilarContextDocID = getDocuments(
						strQueryDocAttName4ContextDocID, strSimilarDocID);
				for (MultiValueHashMap<String, String> docWithSimilarContextDocID : lDocsWithSimilarContextDocID) {
					String strIdOfDoc = docWithSimilarContextDocID.getFirst(strResultDocsIDAttName);
					if (strIdOfDoc == null) {
						continue;
					}

					docWithSimilarContextDocsID2ContextDocAverages.add(strIdOfDoc, fContextDocScoreAverage);
				}
			}
		}

		// Second average: one per result document over all the context averages it received. For
		// example, 0.6 and 0.2 give 0.4.
		HashMap<String, Float> hsDocWithSimilarContextDocsID2Score = new HashMap<String, Float>();
		for (String strDocWithSimilarContextDocsID : docWithSimilarContextDocsID2ContextDocAverages.keySet()) {
			Collection<Float> colContextDocAverages = docWithSimilarContextDocsID2ContextDocAverages
					.get(strDocWithSimilarContextDocsID);
			double dScoreSum = 0;
			for (Float fSimilarDocScore : colContextDocAverages) {
				dScoreSum += fSimilarDocScore;
			}
			float fContextDocScoreAverage = (float) (dScoreSum / (double) colContextDocAverages.size());
			hsDocWithSimilarContextDocsID2Score.put(strDocWithSimilarContextDocsID, fContextDocScoreAverage);
		}

		// The direct similarity of the query document itself, with the same boosts and the
		// result-id attribute.
		List<ScoredDocument> lSimilarDocs = getSimilarDocs(strIDAttName4QueryDoc, strIDAttValue4QueryDoc,
				similarityAttributes2BoostFactor, strResultDocsIDAttName);
		// If an id appears twice in the direct results, the later score replaces the earlier one.
		LinkedHashMap<String, Float> hsSimilarDocs2Score = new LinkedHashMap<String, Float>();
		for (ScoredDocument scoredDoc : lSimilarDocs) {
			hsSimilarDocs2Score.put(scoredDoc.getKey(), scoredDoc.getValue());
		}

		// Scores become keys of a multi-valued tree map, so the output follows the comparator's
		// order and documents with equal scores share one key.
		MultiValueTreeMap<Float, String> tmScore2SimilarDocs = new MultiValueTreeMap<Float, String>(
				new ComparableOrStringValueComparator(false), LinkedList.class);
		for (Entry<String, Float> similarDocID2Score : hsSimilarDocs2Score.entrySet()) {
			tmScore2SimilarDocs.add(similarDocID2Score.getValue(), similarDocID2Score.getKey());
		}

		for (Entry<String, Float> docWithSimilarContextDocsID2Score : hsDocWithSimilarContextDocsID2Score.entrySet()) {
			String strDocWithSimilarContextDocsID = docWithSimilarContextDocsID2Score.getKey();
			Float fContextDocsScore = docWithSimilarContextDocsID2Score.getValue();

			Float fScoreWithoutContext = hsSimilarDocs2Score.get(strDocWithSimilarContextDocsID);
			// A document reached only through context documents keeps its context score unchanged.
			if (fScoreWithoutContext == null) {
				tmScore2SimilarDocs.add(fContextDocsScore, strDocWithSimilarContextDocsID);
				continue;
			}

			// A document found both ways gets the mean of both scores. For example, context 0.4
			// and direct 0.8 give 0.6. Its old entry is removed first so that it appears only
			// once.
			Float fAverage = (fContextDocsScore + fScoreWithoutContext) / 2.0f;
			tmScore2SimilarDocs.remove(fScoreWithoutContext, strDocWithSimilarContextDocsID);
			tmScore2SimilarDocs.add(fAverage, strDocWithSimilarContextDocsID);
		}

		LinkedList<ScoredDocument> llResultList = new LinkedList<ScoredDocument>();
		for (Entry<Float, String> score2DocID : tmScore2SimilarDocs.entryList()) {
			llResultList.add(new ScoredDocument(score2DocID.getValue(), score2DocID.getKey()));
		}

		long lEndTime = System.currentTimeMillis();
		if (Logger.getLogger(SimpleIndexInterface.class.getName()).isLoggable(Level.FINE)) {
			Logger.getLogger(SimpleIndexInterface.class.getName()).fine(
					"MultiValueTreeMap getSimilarDocs(..) was performed in " + (lEndTime - lStartTime) + "ms");
		}
		return llResultList;
	}

	/**
	 * Scores other documents by how many of the query document's buzzwords they share, attribute
	 * by attribute, each attribute carrying its own boost factor.
	 */
	public List<ScoredDocument> getSimilarDocs(String strIDAttName, String strIDAttValue,
			Map<String, Float> relevantAttributes2BoostFactor, String resultDocsIDAttName) throws Exception {
		long lStartTime = System.currentTimeMillis();

		// Refresh index readers
		if (m_luceneIndexSet.getDefaultIndexPath() != null && m_luceneIndexSet.getDefaultIndexPath().trim().length() != 0) {
			// The reader is refreshed so the query document and the buzzword source reflect recent
			// commits.
			IndexAccessor.refreshIndexReader(m_luceneIndexSet.getDefaultIndexPath(), true);
		}

		// get the index searcher
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		Term idTerm = new Term(strIDAttName, strIDAttValue);
		TopDocs topDocs = searcher.search(new TermQuery(idTerm), 1);
		if (topDocs.totalHits == 0) {
			// A missing query document throws DocumentNotFoundException. The context variant
			// catches this per context document and lets it propagate for the query document.
			throw new DocumentNotFoundException("query document " + strIDAttName + ":" + strIDAttValue + " not found");
		}

		// there should only be one, take the first hit
		@SuppressWarnings("unchecked")
		Map<String, Collection<String>> firstDoc = searcher.doc(topDocs.scoreDocs[0].doc);

		GarviVikDocument firstDocAsGarviVikDoc = new GarviVikDocument(firstDoc, m_luceneIndexSet);
		BooleanQuery booleanQuery = new BooleanQuery();
		for (Entry<String, Float> att2Boost : relevantAttributes2BoostFactor.entrySet()) {
			String strRelevantAtt = att2Boost.getKey();
			Float fBoost = att2Boost.getValue();

			HashSet<String> buzzSourceAttribtues = new HashSet<String>();
			buzzSourceAttribtues.add(strRelevantAtt);
			// Buzzwords for this attribute are gathered across all index paths, with 13 and true
			// passed as given; values shared between field values are merged into one set below.
			List<List<String>> lBuzzwords4AllFieldValues = Buzzwords.getBuzzwords4AllFieldValues(
					firstDocAsGarviVikDoc.getDocId(), strRelevantAtt, 13,
					true, m_luceneIndexSet.getIndexPaths());
			HashSet<String> hsUniqueBuzzwords = new HashSet<String>();
			for (List<String> buzzwordSet : lBuzzwords4AllFieldValues) {
				hsUniqueBuzzwords.addAll(buzzwordSet);
			}

			// Each unique buzzword becomes a SHOULD term query on its attribute, so a document can
			// match any subset of them. An empty boost map leaves the query without clauses.
			for (String strBuzzword : hsUniqueBuzzwords) {
				TermQuery tq = new TermQuery(new Term(strRelevantAtt, strBuzzword));
				tq.setBoost(fBoost);

				booleanQuery.add(tq, Occur.SHOULD);
			}
		}

		// now create user query
		// only regard the buzzwords as keywords
		GarviVikQuery garviVikQuery = new GarviVikQuery("", new BooleanClause(booleanQuery, Occur.MUST), 1, null,
				m_luceneIndexSet);
		GarviVikResultList resultList = garviVikQuery.calculateResult();

		LinkedList<ScoredDocument> lResultList = new LinkedList<ScoredDocument>();
		for (ScoredGarviVikDocument document : resultList) {
			String resultDocID = document.getAttributeValue(resultDocsIDAttName);
			if (resultDocID == null) {
				continue;
			}

			DocSimilarityValue similarityValue = document.getScore();
			// The context-similarity part of the score is what is reported, and documents lacking
			// the result-id attribute are left out.
			lResultList.add(new ScoredDocument(resultDocID, similarityValue.fContextSim));
		}

		long lEndTime = System.currentTimeMillis();
		if (Logger.getLogger(SimpleIndexInterface.class.getName()).isLoggable(Level.FINE)) {
			Logger.getLogger(SimpleIndexInterface.class.getName()).fine(
					"LinkedHashMap getSimilarDocs(..) was performed in " + (lEndTime - lStartTime) + "ms");
		}
		return lResultList;
	}

	public LinkedHashMap<DocID, MetadataQueueEntry> getWaitingDocumentAppends() {
		// Returns the live shared queue, not a copy; anyone changing it should synchronize on it
		// as the update methods do.
		return m_indexPath2DocumentID2MetadataQueue.get(m_luceneIndexSet.getDefaultIndexPath());
	}

	public void index(InputStream fileAsStream, String strFileName,
			MultiValueHashMap<String, String> hsAttNames2Values) throws IOException, URISyntaxException, MimeTypeException {
		// Indexes synchronously through a temporary copy, with no crawl limit passed (-1), and
		// deletes the copy afterwards.
		File dataFile = createFile(fileAsStream, ThumbNailer.getFileExtension(fileAsStream, strFileName));
		index(dataFile.getAbsolutePath(), -1, hsAttNames2Values);
		dataFile.delete();
	}

	public void index(String strURLOrSourceString, int iCrawlingDepth,
			MultiValueHashMap<String, String> hsAttNames2Values) throws IOException, URISyntaxException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		LinkedHashMap<DocID, MetadataQueueEntry> hsID2MetadataQueue = m_indexPath2DocumentID2MetadataQueue.get(strIndexPath);
		// Holding the queue lock during indexing and replay keeps appends and replaces for this
		// path from interleaving with the new document.
		synchronized (hsID2MetadataQueue) {
			try {
				boolean bCompleteWithoutExceptions = Indexer.index(strURLOrSourceString, hsAttNames2Values,
						iCrawlingDepth, null, false, m_luceneIndexSet);
				// On partial failure the caller's attributes are still stored as a document of
				// their own, with a generated leechId if they have none, so they stay searchable.
				if (!bCompleteWithoutExceptions) { // just some exceptions or are crawl stopped?
					insertDocument(hsAttNames2Values); // store data, at least as pseudo object
					Logger
							.getLogger(getClass().getName())
							.warning(
									"Some exception during leech file indexing, or crawl was stopped " + strURLOrSourceString);
				}
			}
			catch (Exception e) {
				insertDocument(hsAttNames2Values); // store data, at least as pseudo object
				Logger.getLogger(getClass().getName()).warning(
						"Exception during leech file indexing: " + ExceptionUtils.createStackTraceString(e));
			}

			// The document just indexed may be the target of parked appends or replaces, so the
			// queue is replayed before the lock is released.
			addWaitingDocumentData();
		}
	}

	public void indexDontBlock(InputStream fileAsStream, String strFileName,
			MultiValueHashMap<String, String> hsAttNames2Values) throws IOException, MimeTypeException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		IndexingThread indexingThread = m_indexPath2IndexingThread.get(strIndexPath);
		// The stream is copied to a temporary file in the caller's thread; indexing and deletion
		// of the copy then happen on the worker.
		indexingThread.add2IndexingQueue(fileAsStream, strFileName, -1, hsAttNames2Values);
	}

	public void indexDontBlock(final String strURL, final int iCrawlingDepth,
			final MultiValueHashMap<String, String> hsAttNames2Values) throws IOException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		IndexingThread indexingThread = m_indexPath2IndexingThread.get(strIndexPath);
		// Queues the URL as given; the worker does not delete it afterwards.
		indexingThread.add2IndexingQueue(strURL, iCrawlingDepth, hsAttNames2Values, false);
	}

	public void insertDocument(MultiValueHashMap<String, String> hsAttNames2Values) throws CorruptIndexException,
			LockObtainFailedException, IOException {
		// create new Indexwriter
		IndexWriter writer = IndexAccessor.getIndexWriter(m_luceneIndexSet.getDefaultIndexPath(),
				LuceneIndexSet.getGarviVikAnalyzer());
		try {
			org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
			boolean bHasID = false;

			// Each value becomes its own field. When FieldFactory returns null for a pair, that
			// pair is left out.
			for (Entry<String, String> userDatum : hsAttNames2Values.entryList()) {
				String strAttName = userDatum.getKey();
				String strAttVal = userDatum.getValue();

				Field field = FieldFactory.createField(strAttName, strAttVal);
				if (field != null) {
					doc.add(field);
				}

				if (strAttName.equals("leechId")) {
					bHasID = true;
				}
			}

			// Guarantees a "leechId" on every inserted document by adding a random UUID when the
			// caller gave none, because deletes and searches look documents up by it.
			if (!bHasID) {
				Field field = FieldFactory.createField("leechId", UUID.randomUUID().toString());
				if (field != null) {
					doc.add(field);
				}
			}

			writer.addDocument(doc);
			// Each insert is committed at once, so a refreshed reader sees it immediately; the
			// writer is released even when adding fails.
			writer.commit();
		}
		finally {
			IndexAccessor.releaseIndexWriter(writer);
		}
	}

	/**
	 * Runs the indexer's post processing on this index set. Errors are logged, not thrown.
	 *
	 * @param bCreateThumbNails
	 *            passed on to the post processing
	 * @param bIterativeMode
	 *            passed on to the post processing
	 */
	public void performPostprocessing(boolean bCreateThumbNails, boolean bIterativeMode) {
		try {
			// Any exception from post processing is logged at SEVERE and not rethrown.
			Indexer.performPostProcessing(m_luceneIndexSet, bCreateThumbNails, bIterativeMode);
		}
		catch (Exception e) {
			Logger.getLogger(SimpleIndexInterface.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}

	public boolean replaceDocumentAttributes(String strDocumentURI, MultiValueHashMap<String, String> hsAttNames2Values,
			Set<String> not2replaceAttributes, boolean bDontReplaceOtherAttributes) throws CorruptIndexException,
			LockObtainFailedException, IOException, URISyntaxException {
		// Uses "leechId" as the id attribute and parks the update when the document is not indexed
		// yet.
		return replaceDocumentAttributes("leechId", strDocumentURI, hsAttNames2Values, not2replaceAttributes,
				bDontReplaceOtherAttributes, true);
	}

	public boolean replaceDocumentAttributes(String strDocumentIDAttName, String strDocumentID,
			MultiValueHashMap<String, String> hsAttNames2Values, Set<String> not2replaceAttributes,
			boolean bDontReplaceOtherAttributes) throws CorruptIndexException, LockObtainFailedException, IOException,
			URISyntaxException {
		return replaceDocumentAttributes(strDocumentIDAttName, strDocumentID, hsAttNames2Values, not2replaceAttributes,
				bDontReplaceOtherAttributes, true);
	}

	/**
	 * @param strDocumentIDAttName
	 * @param strDocumentID
	 * @param hsAttNames2Values
	 * @param not2replaceAttributes
	 * @param bDontReplaceOtherAttributes
	 * @param bCacheIntoQueue
	 * @return boolean TRUE: document was processed and is currently not within the processing queue <br/>
	 *                 FALSE: it is contained in processing queue, not yet processed
	 * @throws CorruptIndexException
	 * @throws LockObtainFailedException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected boolean replaceDocumentAttributes(String strDocumentIDAttName, String strDocumentID,
			MultiValueHashMap<String, String> hsAttNames2Values, Set<String> not2replaceAttributes,
			boolean bDontReplaceOtherAttributes, boolean bCacheIntoQueue) throws CorruptIndexException,
			LockObtainFailedException, IOException, URISyntaxException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		LinkedHashMap<DocID, MetadataQueueEntry> hsID2MetadataQueue = m_indexPath2DocumentID2MetadataQueue.get(strIndexPath);
		// Same per-path lock and parking as append2Document, but REPLACE entries also keep the two
		// replace options for replay.
		synchronized (hsID2MetadataQueue) {
			if (!m_luceneIndexSet.isDefaultIndexDocument(new Term(strDocumentIDAttName, strDocumentID), true)) {
				if (bCacheIntoQueue) {
					hsID2MetadataQueue.put(new DocID(strDocumentIDAttName, strDocumentID), new MetadataQueueEntry(
							hsAttNames2Values, not2replaceAttributes, bDontReplaceOtherAttributes,
							ModificationMode.REPLACE));
				}
				return false;
			}

			MultiValueHashMap<String, String> existingDoc = getDocument(strDocumentIDAttName, strDocumentID);

			// True: only attributes named in the new values are cleared, except the id attribute,
			// and then refilled. For example, {title:[a], tag:[x,y]} with {tag:[z]} becomes
			// {title:[a], tag:[z]}. False: every existing attribute not listed in
			// not2replaceAttributes is cleared, except the id attribute, so that set must be
			// non-null in this mode.
			if (bDontReplaceOtherAttributes) {
				for (String strAtt2Remove : hsAttNames2Values.keySet()) {
					if (strAtt2Remove.equals(strDocumentIDAttName)) {
						continue;
					}
					existingDoc.remove(strAtt2Remove);
				}
			}
			else {
				// An array copy of the keys allows attributes to be removed while iterating.
				String[] attNames = existingDoc.keySet().toArray(new String[0]);
				for (String strAttName : attNames) {
					if (not2replaceAttributes.contains(strAttName) || strAttName.equals(strDocumentIDAttName)) {
						continue;
					}
					existingDoc.remove(strAttName);
				}
			}
			// The new values are added after clearing, so a replaced attribute ends up holding
			// only the new values.
			existingDoc.addAll(hsAttNames2Values);

			deleteDocument(strDocumentIDAttName, strDocumentID);
			insertDocument(existingDoc);

			return true;
		}
	}

	/**
	 * Edits one dataset inside documents that keep parallel value lists, where position k in every
	 * list belongs to the same dataset. The dataset's position is found in the list held by
	 * strDatasetIdAttributeName.
	 */
	public void replaceDocumentDatasetAttributes(MultiValueHashMap<String, String> hsIDAttName2ID,
			String strDatasetIdAttributeName, MultiValueHashMap<String, String> hsAttNames2Values)
			throws CorruptIndexException, IOException, URISyntaxException {
		String strIndexPath = m_luceneIndexSet.getDefaultIndexPath();
		LinkedHashMap<DocID, MetadataQueueEntry> hsID2MetadataQueue = m_indexPath2DocumentID2MetadataQueue.get(strIndexPath);
		synchronized (hsID2MetadataQueue) {
			// Every document matching all id pairs is rewritten, under the same lock as the other
			// updates; nothing is parked for missing documents.
			List<MultiValueHashMap<String, String>> lDocuments = getDocuments(hsIDAttName2ID);
			for (MultiValueHashMap<String, String> hsDocument : lDocuments) {
				List<String> lDataSetIdValues = (List<String>) hsDocument.get(strDatasetIdAttributeName);
				String datasetIdToSearch = hsIDAttName2ID.getFirst(strDatasetIdAttributeName);
				// For example, dataset ids [d1,d2] with d2 as the target give position 1. If the
				// id is absent, indexOf returns -1 and the later set or remove throws
				// IndexOutOfBoundsException.
				int iDataSetPositionInAttValueLists = lDataSetIdValues.indexOf(datasetIdToSearch);

				// Entries are removed only when every new value is null; if any value is non-null,
				// the null ones are written as empty strings.
				boolean bDeleteEntries = true;
				for (String strNewVal : hsAttNames2Values.values()) {
					if (strNewVal != null) {
						bDeleteEntries = false;
					}
				}
				for (java.util.Map.Entry<String, String> newAttName2Value : hsAttNames2Values.entryList()) {
					List<String> lCurrentAttValues = (List<String>) hsDocument.get(newAttName2Value.getKey());
					if (!bDeleteEntries) {
						// For example, title [a,b] updated with c at position 1 becomes [a,c]; in
						// delete mode it becomes [a]. Deletion only touches attributes named in
						// hsAttNames2Values.
						lCurrentAttValues.set(iDataSetPositionInAttValueLists,
								newAttName2Value.getValue() == null ? "" : newAttName2Value.getValue());
					}
					else {
						lCurrentAttValues.remove(iDataSetPositionInAttValueLists);
					}
				}

				// The lists were changed in place, so the rewritten map is stored by deleting on
				// its leechId and inserting it again.
				deleteDocument("leechId", hsDocument.getFirst("leechId"));
				insertDocument(hsDocument);
			}
		}
	}

	public SearchResult search(String strUserQueryString, HashMap<String, Float> hsTerm2Boost,
			List<String> alContextDocUris, float contextDocsWeight, List<String> lInitialSelectedAtts) throws Exception {

		// -1 asks searchLocal for a result list without an explicit hit limit, and no sorting
		// field is used.
		GarviVikResultList resultList = searchLocal(strUserQueryString, hsTerm2Boost, alContextDocUris, contextDocsWeight,
				lInitialSelectedAtts, -1, null, null);
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		LinkedList<ScoredDocument> llDocs = new LinkedList<ScoredDocument>();
		// A missing result, or a missing set of top docs, is reported as zero hits with an empty
		// list.
		if (resultList == null || resultList.getLuceneTopDocsObject() == null
				|| resultList.getLuceneTopDocsObject().scoreDocs == null) {
			return new SearchResult(0, llDocs);
		}
		else {
			for (ScoreDoc scoreDoc : resultList.getLuceneTopDocsObject().scoreDocs) {
				int docIndex = scoreDoc.doc;

				@SuppressWarnings("unchecked")
				Map<String, Collection<String>> hsDoc = searcher.doc(docIndex, CollectionUtilz
						.createHashSet(new String[] { "leechId" }));

				// there should only be one value
				int i = 0;
				Collection<String> idVals = hsDoc.get("leechId");
				// Only the first id value is used; a second value is logged at SEVERE and dropped.
				for (String strId : idVals) {
					if (i > 0) {
						Logger.getLogger(SimpleIndexInterface.class.getName()).severe("document has more than one id: " + idVals);
						break;
					}
					llDocs.add(new ScoredDocument(strId, GarviVikResultList.normalizeLuceneScore(scoreDoc.score)));
					i++;
				}
			}

			SearchResult searchResult = new SearchResult(resultList.getHitCount(), llDocs);
			return searchResult;
		}


	}

	public SearchResult search(String strUserQueryString, HashMap<String, Float> hsTerm2Boost,
			List<String> alContextDocUris, float contextDocsWeight, List<String> lInitialSelectedAtts, Integer iStartIndex,
			Integer iEndIndex, String strFieldName4Sorting, Boolean bReverse) throws Exception {

		// Negative bounds are clamped to 0, so an end of 0 yields an empty page while the hit
		// count is still filled in.
		if (iStartIndex < 0) {
			iStartIndex = 0;
		}
		if (iEndIndex < 0) {
			iEndIndex = 0;
		}

		// Collects one more top doc than the end index. The page covers positions from start up to
		// but not including end; for example, start 10 and end 20 collect 21 and return positions
		// 10 to 19.
		int iTopDocs2Collect = iEndIndex + 1;
		GarviVikResultList resultList = searchLocal(strUserQueryString, hsTerm2Boost, alContextDocUris, contextDocsWeight,
				lInitialSelectedAtts, iTopDocs2Collect, strFieldName4Sorting, bReverse);
		RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());

		LinkedList<ScoredDocument> llDocs = new LinkedList<ScoredDocument>();
		// The loop also stops at the number of docs actually collected, so a short result gives a
		// shorter page.
		for (int i = iStartIndex; i < iEndIndex && i < resultList.getLuceneTopDocsObject().scoreDocs.length; i++) {
			ScoreDoc scoreDoc = resultList.getLuceneTopDocsObject().scoreDocs[i];

			int docIndex = scoreDoc.doc;
			@SuppressWarnings("unchecked")
			Map<String, Collection<String>> hsDoc = searcher.doc(docIndex, CollectionUtilz
					.createHashSet(new String[] { "leechId" }));
			// Takes the first stored leechId of each hit without checking for more.
			llDocs.add(new ScoredDocument(hsDoc.get("leechId").iterator().next(),
					GarviVikResultList.normalizeLuceneScore(scoreDoc.score)));
		}

		SearchResult searchResult = new SearchResult(resultList.getHitCount(), llDocs);
		return searchResult;
	}

	protected GarviVikResultList searchLocal(String strUserQueryString, HashMap<String, Float> hsTerm2Boost,
			List<String> alContextDocUris, float contextDocsWeight, List<String> lInitialSelectedAtts,
			int iTopDocs2Collect, String strFieldName4Sorting, Boolean bReverse) throws Exception {
		ArrayList<GarviVikDocument> alContextDocs = new ArrayList<GarviVikDocument>();

		// Null inputs become empty collections, so the query builder always receives non-null maps
		// and lists.
		if (hsTerm2Boost == null) {
			hsTerm2Boost = new HashMap<String, Float>();
		}
		if (alContextDocUris == null) {
			alContextDocUris = new LinkedList<String>();
		}
		if (lInitialSelectedAtts == null) {
			lInitialSelectedAtts = new LinkedList<String>();
		}

		for (String strUri : alContextDocUris) {
			// Each context URI is resolved into a document of this index set, and all of them form
			// one text-content context query.
			alContextDocs.add(new GarviVikDocument(strUri, m_luceneIndexSet));
		}
		Query contextQuery = GarviVikQuery.documents2TextContentContextQuery(alContextDocs, "");
		// The context query is a required clause whose influence is set by contextDocsWeight; the
		// selected attributes limit the user query.
		GarviVikQuery garvivikQuery = new GarviVikQuery(strUserQueryString, new BooleanClause(contextQuery, Occur.MUST),
				contextDocsWeight, lInitialSelectedAtts, m_luceneIndexSet);
		garvivikQuery.changeTermBoosts(hsTerm2Boost);

		GarviVikResultList resultList;
		// A negative count uses the result list's own default size; otherwise exactly
		// iTopDocs2Collect top docs are requested.
		if (iTopDocs2Collect < 0) {
			resultList = new GarviVikResultList(garvivikQuery, m_luceneIndexSet, false);
		}
		else {
			resultList = new GarviVikResultList(garvivikQuery, m_luceneIndexSet, iTopDocs2Collect, false);
		}
		resultList.setTermRelevanceExplanations(false);
		// Sorting is applied only when a non-blank field name and a direction are both given;
		// otherwise the plain query order is used.
		if (StringUtils.nullOrWhitespace(strFieldName4Sorting) || bReverse == null) {
			resultList.recalculateFromQuery();
		}
		else {
			resultList.recalculateFromQuery(strFieldName4Sorting, bReverse);
		}
		return resultList;
	}
}
