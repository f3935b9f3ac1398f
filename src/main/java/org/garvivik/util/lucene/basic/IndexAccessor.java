package org.garvivik.util.lucene.basic;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.StringHelper;
import org.apache.lucene.util.Version;

/**
 * Shared access to Lucene indices, keyed by index path. Per path, one cached reader that is refreshed on demand and one
 * writer shared by all users of the path (counted: the last {@link #releaseIndexWriter(IndexWriter)} commits and closes
 * it and refreshes the cached reader). Readers given out are reference counted, so a refresh never closes a reader that
 * is still in use.<br>
 * {@link RemoteIndexReader}s and {@link RemoteIndexSearcher}s work on a list of index paths; an entry starting with
 * http:// or https:// is the URL of an index set of a remote GarviVik service (service URL + '/' + index set ID), whose
 * reader or searcher handler (index set ID + "_reader" or "_searcher") is used over the network.
 */
public class IndexAccessor
{
	/** An operation on the local part of the indices of a handler. */
	protected interface ReaderOperation<T>
	{
		/**
		 * The reader is only valid during run; withLocalReader gives back its references right
		 * after, so the operation must not keep it.
		 */
		T run(IndexReader reader) throws IOException;
	}

	/** Receives the tokens of an analyzed text: term, position and offsets in the (joined) field text. */
	protected interface TokenConsumer
	{
		/**
		 * Positions start at 0 for the first token, and offsets count from the start of the first
		 * value.
		 */
		void token(String strTerm, int iPosition, int iStartOffset, int iEndOffset);
	}

	/**
	 * Common part of the reader and searcher handlers: the local index paths and the handlers of the remote ones.
	 */
	protected static abstract class IndexHandler<R>
	{
		/**
		 * Normalized and without duplicates, in the order given.
		 */
		protected final List<String> m_lLocalPaths = new ArrayList<String>();

		/**
		 * Remotes that could not be connected are missing here, so results then cover only the
		 * reachable index sets.
		 */
		protected final List<R> m_lRemoteHandlers = new ArrayList<R>();

		/** the readers pinned at creation; null: each call uses the currently cached readers */
		protected final List<DirectoryReader> m_lSnapshotReaders;



		protected IndexHandler(Collection<String> indexPathsOrUrls, boolean bSnapshot, Class<R> remoteApi, String strHandlerSuffix)
		{
			LinkedHashSet<String> hsLocalPaths = new LinkedHashSet<String>();
			for (String strPathOrUrl : indexPathsOrUrls)
			{
				// Null and blank entries are skipped before isRemote, which would fail on null.
				if (strPathOrUrl == null || strPathOrUrl.trim().length() == 0) continue;
				if (!isRemote(strPathOrUrl))
					hsLocalPaths.add(normalizePath(strPathOrUrl));
				else
					try
					{
						// A failed connection is logged and skipped rather than failing the whole
						// handler.
						m_lRemoteHandlers.add(connectRemote(strPathOrUrl, strHandlerSuffix, remoteApi));
					}
					catch (Exception e)
					{
						log.log(Level.WARNING, "can not connect to the remote index '" + strPathOrUrl + "'", e);
					}
			}
			m_lLocalPaths.addAll(hsLocalPaths);

			if (!bSnapshot)
			{
				m_lSnapshotReaders = null;
				return;
			}
			try
			{
				// Wrapped unchecked because the public factory methods declare no IOException.
				m_lSnapshotReaders = acquireReaders(m_lLocalPaths);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			// the pinned readers are released when this handler is garbage
			List<DirectoryReader> lReaders = m_lSnapshotReaders;
			// The action captures only the list, not this handler. A reference to the handler
			// would keep it reachable, and the action would never run.
			m_cleaner.register(this, () -> lReaders.forEach(IndexAccessor::release));
		}



		/**
		 * Runs the operation on the local indices, as one reader.
		 */
		protected <T> T withLocalReader(ReaderOperation<T> operation) throws IOException
		{
			// Without a snapshot, each call acquires the current cached readers and gives them
			// back in the finally block.
			List<DirectoryReader> lReaders = m_lSnapshotReaders != null ? m_lSnapshotReaders : acquireReaders(m_lLocalPaths);
			IndexReader reader = null;
			try
			{
				// With closeSubReaders false, closing the MultiReader leaves the cached readers to
				// their own reference counts. With no local index at all this is an empty
				// MultiReader, so local results are 0 or empty.
				reader = lReaders.size() == 1 ? lReaders.get(0) : new MultiReader(lReaders.toArray(new IndexReader[0]), false);
				return operation.run(reader);
			}
			finally
			{
				// Only a MultiReader built here is closed; a single cached reader is only
				// released, as the cache still owns it.
				if (reader instanceof MultiReader) reader.close();
				// Snapshot readers stay pinned until the cleaner releases them.
				if (m_lSnapshotReaders == null) lReaders.forEach(IndexAccessor::release);
			}
		}
	}

	/**
	 * The {@link RemoteIndexReader} on a list of local index paths and remote index set URLs.
	 */
	public static class IndexReaderHandler extends IndexHandler<RemoteIndexReader> implements RemoteIndexReader
	{
		public IndexReaderHandler(Collection<String> indexPathsOrUrls, boolean bSnapshot)
		{
			super(indexPathsOrUrls, bSnapshot, RemoteIndexReader.class, "_reader");
		}



		@Override
		public Integer documentFrequency(String strFieldName, String strTerm) throws IOException
		{
			// A term present in several index sets is counted once per set, as document
			// frequencies add up.
			int iDocFreq = withLocalReader(reader -> reader.docFreq(new Term(strFieldName, strTerm)));
			for (RemoteIndexReader remote : m_lRemoteHandlers)
				iDocFreq += remote.documentFrequency(strFieldName, strTerm);
			return iDocFreq;
		}



		@Override
		public List<String> getFieldMinMaxStringValues(String strFieldName, String strValueType) throws IOException
		{
			// The local pair is combined with each remote pair in turn; select ignores a null from
			// an empty side.
			List<String> lMinMax = withLocalReader(reader -> getMinMax(MultiFields.getTerms(reader, strFieldName), strValueType));
			for (RemoteIndexReader remote : m_lRemoteHandlers)
			{
				List<String> lRemoteMinMax = remote.getFieldMinMaxStringValues(strFieldName, strValueType);
				lMinMax = Arrays.asList(select(lMinMax.get(0), lRemoteMinMax.get(0), strValueType, true),
						select(lMinMax.get(1), lRemoteMinMax.get(1), strValueType, false));
			}
			// Arrays.asList gives a fixed-size list, so the result is copied into a modifiable
			// one.
			return new ArrayList<String>(lMinMax);
		}



		@Override
		public List<Term2FrequenciesEntry> getMaxTermsIndexFrequencies(String strFieldName, int iMaxTerms, boolean bSortByTotalIndexFrequency)
				throws IOException
		{
			List<Term2FrequenciesEntry> lEntries = withLocalReader(reader -> {
				// the queue's head is the weakest of the best terms so far
				PriorityQueue<Term2FrequenciesEntry> pqTopEntries = new PriorityQueue<Term2FrequenciesEntry>(entryOrder(bSortByTotalIndexFrequency).reversed());
				Terms terms = MultiFields.getTerms(reader, strFieldName);
				if (terms == null) return new ArrayList<Term2FrequenciesEntry>();
				TermsEnum termsEnum = terms.iterator(null);
				for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next())
				{
					// without stored frequencies (e.g. keyword fields), each document counts once
					long lTotalFreq = termsEnum.totalTermFreq();
					pqTopEntries.add(new Term2FrequenciesEntry(term.utf8ToString(), lTotalFreq < 0 ? termsEnum.docFreq() : lTotalFreq, termsEnum.docFreq()));
					if (pqTopEntries.size() > iMaxTerms) pqTopEntries.poll();
				}
				// The list is in heap order, not sorted; topEntries sorts it.
				return new ArrayList<Term2FrequenciesEntry>(pqTopEntries);
			});
			if (m_lRemoteHandlers.isEmpty()) return topEntries(lEntries, iMaxTerms, bSortByTotalIndexFrequency);

			// remote lists are cut to their top terms, so sums over the index sets are approximations
			LinkedHashMap<String, Term2FrequenciesEntry> hsTerm2Entry = new LinkedHashMap<String, Term2FrequenciesEntry>();
			List<Term2FrequenciesEntry> lAll = new ArrayList<Term2FrequenciesEntry>(lEntries);
			for (RemoteIndexReader remote : m_lRemoteHandlers)
				lAll.addAll(remote.getMaxTermsIndexFrequencies(strFieldName, iMaxTerms, bSortByTotalIndexFrequency));
			for (Term2FrequenciesEntry entry : lAll)
			{
				// Entries are summed per term; the final order comes only from topEntries.
				Term2FrequenciesEntry sum = hsTerm2Entry.computeIfAbsent(entry.term, strTerm -> new Term2FrequenciesEntry(strTerm, 0L, 0));
				sum.totalIndexFrequency += entry.totalIndexFrequency;
				sum.documentFrequency += entry.documentFrequency;
			}
			return topEntries(hsTerm2Entry.values(), iMaxTerms, bSortByTotalIndexFrequency);
		}



		@Override
		public Long getSumTotalTermFreq(String strFieldName) throws IOException
		{
			long lSum = withLocalReader(reader -> {
				Terms terms = MultiFields.getTerms(reader, strFieldName);
				if (terms == null) return 0L;
				long lTotal = terms.getSumTotalTermFreq();
				// Without indexed frequencies the sum is -1, so document frequencies stand in, as
				// in getMaxTermsIndexFrequencies.
				return lTotal < 0 ? terms.getSumDocFreq() : lTotal;
			});
			for (RemoteIndexReader remote : m_lRemoteHandlers)
				lSum += remote.getSumTotalTermFreq(strFieldName);
			return lSum;
		}



		@Override
		public HashMap<String, List<TermPosition>> getTermPositions(String strDocID, String strFieldName, int iMaxPositions4Term, String... terms)
				throws IOException
		{
			HashSet<String> hsTerms = new HashSet<String>(Arrays.asList(terms));
			HashMap<String, List<TermPosition>> hsTerm2Positions = withLocalReader(reader -> {
				int iDocNumber = getDocNumber(reader, strDocID);
				// Null means the document is not local. An empty map means it is local but has
				// none of the terms.
				return iDocNumber < 0 ? null : IndexAccessor.getTermPositions(reader, iDocNumber, strFieldName, iMaxPositions4Term, hsTerms);
			});
			if (hsTerm2Positions != null) return hsTerm2Positions;
			// the document is in one of the remote index sets, if anywhere
			for (RemoteIndexReader remote : m_lRemoteHandlers)
			{
				hsTerm2Positions = remote.getTermPositions(strDocID, strFieldName, iMaxPositions4Term, terms);
				// An empty remote result counts as not found there, so the search goes on to the
				// next remote.
				if (!hsTerm2Positions.isEmpty()) return hsTerm2Positions;
			}
			return new HashMap<String, List<TermPosition>>();
		}



		@Override
		public List<Term2FrequencyEntry> getTopFrequentTerms(String strDocID, String strFieldName, int iMinFrequency, int iMinTermLength,
				int iMaxTerms) throws IOException
		{
			Map<String, Integer> hsTerm2Freq = withLocalReader(reader -> {
				int iDocNumber = getDocNumber(reader, strDocID);
				return iDocNumber < 0 ? null : getTermFrequencies(reader, iDocNumber, strFieldName);
			});
			if (hsTerm2Freq == null)
			{
				for (RemoteIndexReader remote : m_lRemoteHandlers)
				{
					List<Term2FrequencyEntry> lTopTerms = remote.getTopFrequentTerms(strDocID, strFieldName, iMinFrequency, iMinTermLength, iMaxTerms);
					if (!lTopTerms.isEmpty()) return lTopTerms;
				}
				return new ArrayList<Term2FrequencyEntry>();
			}

			ArrayList<Term2FrequencyEntry> alTopTerms = new ArrayList<Term2FrequencyEntry>();
			for (Map.Entry<String, Integer> term2Freq : hsTerm2Freq.entrySet())
				if (term2Freq.getValue() >= iMinFrequency && term2Freq.getKey().length() >= iMinTermLength)
					alTopTerms.add(new Term2FrequencyEntry(term2Freq.getKey(), term2Freq.getValue()));
			// Highest frequency first, with ties in term order so the result is deterministic.
			alTopTerms.sort(Comparator.comparing((Term2FrequencyEntry entry) -> -entry.frequency).thenComparing(entry -> entry.term));
			// A negative iMaxTerms yields an empty list; the copy keeps the caller from holding a
			// view.
			return new ArrayList<Term2FrequencyEntry>(alTopTerms.subList(0, Math.min(Math.max(iMaxTerms, 0), alTopTerms.size())));
		}



		@Override
		public Integer numDocs() throws IOException
		{
			int iNumDocs = withLocalReader(IndexReader::numDocs);
			for (RemoteIndexReader remote : m_lRemoteHandlers)
				iNumDocs += remote.numDocs();
			return iNumDocs;
		}



		@Override
		public List<Term2FrequencyEntry> terms(String strFieldName, String strPrefix, int iMaxTerms) throws IOException
		{
			// A null prefix lists terms from the start of the field.
			String strTermPrefix = strPrefix == null ? "" : strPrefix;
			List<Term2FrequencyEntry> lTerms = withLocalReader(reader -> {
				ArrayList<Term2FrequencyEntry> alTerms = new ArrayList<Term2FrequencyEntry>();
				Terms terms = MultiFields.getTerms(reader, strFieldName);
				if (terms == null) return alTerms;
				BytesRef prefix = new BytesRef(strTermPrefix);
				TermsEnum termsEnum = terms.iterator(null);
				// seekCeil moves to the first term at or after the prefix; END means there is
				// none.
				if (termsEnum.seekCeil(prefix) == TermsEnum.SeekStatus.END) return alTerms;
				// Starts with term() because seekCeil already positioned the enum. Terms are
				// sorted, so the first term without the prefix ends the loop.
				for (BytesRef term = termsEnum.term(); term != null && alTerms.size() < iMaxTerms; term = termsEnum.next())
				{
					if (!StringHelper.startsWith(term, prefix)) break;
					alTerms.add(new Term2FrequencyEntry(term.utf8ToString(), termsEnum.docFreq()));
				}
				return alTerms;
			});
			if (m_lRemoteHandlers.isEmpty()) return lTerms;

			// The TreeMap merges equal terms from all sets and sorts them in Java string order
			// before the cut to iMaxTerms.
			TreeMap<String, Term2FrequencyEntry> tmTerm2Entry = new TreeMap<String, Term2FrequencyEntry>();
			List<Term2FrequencyEntry> lAll = new ArrayList<Term2FrequencyEntry>(lTerms);
			for (RemoteIndexReader remote : m_lRemoteHandlers)
				lAll.addAll(remote.terms(strFieldName, strTermPrefix, iMaxTerms));
			for (Term2FrequencyEntry entry : lAll)
				tmTerm2Entry.computeIfAbsent(entry.term, strTerm -> new Term2FrequencyEntry(strTerm, 0)).frequency += entry.frequency;
			ArrayList<Term2FrequencyEntry> alMerged = new ArrayList<Term2FrequencyEntry>(tmTerm2Entry.values());
			return new ArrayList<Term2FrequencyEntry>(alMerged.subList(0, Math.min(iMaxTerms, alMerged.size())));
		}
	}

	/**
	 * The {@link RemoteIndexSearcher} on a list of local index paths and remote index set URLs. The local indices come
	 * first in the document numbering, then the remote ones in list order.
	 */
	public static class IndexSearcherHandler extends IndexHandler<RemoteIndexSearcher> implements RemoteIndexSearcher
	{
		/**
		 * Never a snapshot, so document numbers from search stay valid only while the cached
		 * readers are not refreshed in between.
		 */
		public IndexSearcherHandler(Collection<String> indexPathsOrUrls)
		{
			super(indexPathsOrUrls, false, RemoteIndexSearcher.class, "_searcher");
		}



		@Override
		public Map<String, Collection<String>> doc(int iDocNumber) throws IOException
		{
			return doc(iDocNumber, null);
		}



		@Override
		public Map<String, Collection<String>> doc(int iDocNumber, Set<String> fields2Load) throws IOException
		{
			// Numbers below the local maxDoc are local documents; null sends the lookup on to the
			// remotes.
			Map<String, Collection<String>> hsDoc = withLocalReader(reader -> iDocNumber >= reader.maxDoc() ? null
					: document2Map(fields2Load == null ? reader.document(iDocNumber) : reader.document(iDocNumber, fields2Load)));
			if (hsDoc != null) return hsDoc;

			// Remote numbers follow the local ones. Example: with local maxDoc 100 and remotes of
			// 50 and 30, 120 is document 20 of the first remote and 160 is document 10 of the
			// second.
			int iBase = withLocalReader(IndexReader::maxDoc);
			for (RemoteIndexSearcher remote : m_lRemoteHandlers)
			{
				int iRemoteMaxDoc = remote.maxDoc();
				if (iDocNumber < iBase + iRemoteMaxDoc)
					return fields2Load == null ? remote.doc(iDocNumber - iBase) : remote.doc(iDocNumber - iBase, fields2Load);
				iBase += iRemoteMaxDoc;
			}
			throw new IllegalArgumentException("document number " + iDocNumber + " is out of range (maxDoc: " + iBase + ")");
		}



		@Override
		public Set<String> getMatchingQueryTerms(Query query) throws IOException
		{
			Set<String> hsMatchingTerms = withLocalReader(reader -> {
				HashSet<Term> hsTerms = new HashSet<Term>();
				extractTerms(query, reader, hsTerms);
				HashSet<String> hsTermTexts = new HashSet<String>();
				for (Term term : hsTerms)
				{
					// the term must occur in a document that is not deleted
					DocsEnum docsEnum = MultiFields.getTermDocsEnum(reader, MultiFields.getLiveDocs(reader), term.field(), term.bytes());
					// Null live docs means no deletions. Terms that occur only in deleted
					// documents are not reported.
					if (docsEnum != null && docsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) hsTermTexts.add(term.text());
				}
				return hsTermTexts;
			});
			for (RemoteIndexSearcher remote : m_lRemoteHandlers)
				hsMatchingTerms.addAll(remote.getMatchingQueryTerms(query));
			return hsMatchingTerms;
		}



		@Override
		public int maxDoc()
		{
			try
			{
				// maxDoc includes deleted documents; it is the range of document numbers, not a
				// count of live ones.
				int iMaxDoc = withLocalReader(IndexReader::maxDoc);
				for (RemoteIndexSearcher remote : m_lRemoteHandlers)
					iMaxDoc += remote.maxDoc();
				return iMaxDoc;
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}



		@Override
		public TopDocs search(Query query, int iMaxHits)
		{
			return search(query, iMaxHits, null, false, false);
		}



		@Override
		public TopDocs search(Query query, int iMaxHits, Sort sort, boolean bDoDocScores, boolean bDoMaxScore)
		{
			try
			{
				// An array, because the lambda can only write through an effectively final
				// variable.
				int[] aiLocalMaxDoc = new int[1];
				TopDocs localHits = withLocalReader(reader -> {
					aiLocalMaxDoc[0] = reader.maxDoc();
					IndexSearcher searcher = new IndexSearcher(reader);
					return sort == null ? searcher.search(query, iMaxHits) : searcher.search(query, null, iMaxHits, sort, bDoDocScores, bDoMaxScore);
				});
				if (m_lRemoteHandlers.isEmpty()) return localHits;

				// remote document numbers are shifted behind the ones before them, then all hits are merged
				TopDocs[] shardHits = new TopDocs[m_lRemoteHandlers.size() + 1];
				shardHits[0] = localHits;
				int iBase = aiLocalMaxDoc[0];
				for (int i = 0; i < m_lRemoteHandlers.size(); i++)
				{
					RemoteIndexSearcher remote = m_lRemoteHandlers.get(i);
					shardHits[i + 1] = sort == null ? remote.search(query, iMaxHits) : remote.search(query, iMaxHits, sort, bDoDocScores, bDoMaxScore);
					// Each hit is shifted by the sum of maxDoc of everything before it, the same
					// mapping that doc(int) undoes.
					for (ScoreDoc scoreDoc : shardHits[i + 1].scoreDocs)
						scoreDoc.doc += iBase;
					iBase += remote.maxDoc();
				}
				// With a null sort the hits are merged by score, else by the sort; the merge keeps
				// the best iMaxHits of all shards.
				return TopDocs.merge(sort, iMaxHits, shardHits);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}



		@Override
		public int totalHitCount(Query query)
		{
			try
			{
				int iHitCount = withLocalReader(reader -> {
					TotalHitCountCollector collector = new TotalHitCountCollector();
					new IndexSearcher(reader).search(query, collector);
					return collector.getTotalHits();
				});
				for (RemoteIndexSearcher remote : m_lRemoteHandlers)
					iHitCount += remote.totalHitCount(query);
				return iHitCount;
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}

	protected static final Logger log = Logger.getLogger(IndexAccessor.class.getName());

	/**
	 * One cleaner thread serves all snapshot handlers.
	 */
	protected static final Cleaner m_cleaner = Cleaner.create();

	/**
	 * Used for writers opened without an analyzer and by analyze; changing it does not affect
	 * writers already open.
	 */
	protected static Analyzer m_defaultAnalyzer = new StandardAnalyzer(Version.LUCENE_4_9);

	/**
	 * getDocNumber looks up the ID as one exact term, so this field must be indexed untokenized.
	 */
	protected static String m_strDefaultIndexIdAttribute = "leechId";

	/**
	 * These maps are only touched under the class lock. There is one directory per normalized
	 * path.
	 */
	protected static final HashMap<String, FSDirectory> m_hsPath2Directory = new HashMap<String, FSDirectory>();

	/**
	 * Each cached reader carries one reference owned by the cache, and every acquire adds one for
	 * its user.
	 */
	protected static final HashMap<String, DirectoryReader> m_hsPath2Reader = new HashMap<String, DirectoryReader>();

	protected static final HashMap<String, IndexWriter> m_hsPath2Writer = new HashMap<String, IndexWriter>();

	/**
	 * Identity map, so writers are counted per instance.
	 */
	protected static final IdentityHashMap<IndexWriter, Integer> m_hsWriter2UseCount = new IdentityHashMap<IndexWriter, Integer>();



	/**
	 * @return the cached readers of the given local paths, each with an increased reference count; paths without an index
	 *         are left out
	 */
	protected static List<DirectoryReader> acquireReaders(List<String> lIndexPaths) throws IOException
	{
		ArrayList<DirectoryReader> alReaders = new ArrayList<DirectoryReader>();
		for (String strPath : lIndexPaths)
		{
			// Reading with false never creates an index.
			DirectoryReader reader = acquireReader(strPath, false);
			if (reader != null) alReaders.add(reader);
		}
		return alReaders;
	}



	/**
	 * @return the cached reader of the path with an increased reference count, null if there is no index
	 */
	protected static synchronized DirectoryReader acquireReader(String strIndexPath, boolean bCreateIfNotExisting) throws IOException
	{
		// Normalizing lets different spellings of one path share one reader.
		String strPath = normalizePath(strIndexPath);
		DirectoryReader reader = m_hsPath2Reader.get(strPath);
		if (reader == null)
		{
			reader = openReader(strPath, bCreateIfNotExisting);
			if (reader == null) return null;
			m_hsPath2Reader.put(strPath, reader);
		}
		// This reference belongs to the caller, who must give it back with release.
		reader.incRef();
		return reader;
	}



	/**
	 * Analyzes the values of a field as the index does: positions and offsets run on from one value to the next.
	 */
	protected static void analyze(String strFieldName, String[] values, TokenConsumer consumer) throws IOException
	{
		Analyzer analyzer = m_defaultAnalyzer;
		// Starting at -1 gives the first token, with increment 1, position 0.
		int iPosition = -1;
		int iOffsetBase = 0;
		for (String strValue : values)
		{
			// The analyzer reuses its components, so each stream must be reset, consumed, ended
			// and closed in this order before the next value.
			try (TokenStream tokenStream = analyzer.tokenStream(strFieldName, strValue))
			{
				CharTermAttribute termAtt = tokenStream.addAttribute(CharTermAttribute.class);
				OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);
				PositionIncrementAttribute posIncAtt = tokenStream.addAttribute(PositionIncrementAttribute.class);
				tokenStream.reset();
				while (tokenStream.incrementToken())
				{
					// Increments above 1 leave gaps in the positions.
					iPosition += posIncAtt.getPositionIncrement();
					consumer.token(termAtt.toString(), iPosition, iOffsetBase + offsetAtt.startOffset(), iOffsetBase + offsetAtt.endOffset());
				}
				tokenStream.end();
				// After end() the offset attribute holds the end of the value. Example with
				// Analyzer's default gaps (offset 1, position 0): values "ab cd" and "ef" give ab
				// 0-2 pos 0, cd 3-5 pos 1, ef 6-8 pos 2.
				iOffsetBase += offsetAtt.endOffset() + analyzer.getOffsetGap(strFieldName);
				iPosition += analyzer.getPositionIncrementGap(strFieldName);
			}
		}
	}



	@SuppressWarnings("unchecked")
	protected static <R> R connectRemote(String strIndexSetUrl, String strHandlerSuffix, Class<R> remoteApi) throws Exception
	{
		// <service URL>/<index set ID>, maybe already with the handler suffix
		String strUrl = strIndexSetUrl.replaceFirst("/+$", "").replaceFirst("(_reader|_searcher)$", "");
		// Example: ".../svc/set1/" and ".../svc/set1_reader" both give service ".../svc" and API
		// "set1" plus the suffix.
		int iLastSlash = strUrl.lastIndexOf('/');
		return (R) new Delight(DelightConfigFinder.getDefaultConfig()).connectingTo(strUrl.substring(0, iLastSlash))
				.usingApi(strUrl.substring(iLastSlash + 1) + strHandlerSuffix, remoteApi);
	}



	/**
	 * Values are grouped by field name in stored order. Numbers become their toString, and fields
	 * with neither a string nor a number value are left out.
	 */
	protected static Map<String, Collection<String>> document2Map(Document document)
	{
		LinkedHashMap<String, Collection<String>> hsAttName2Values = new LinkedHashMap<String, Collection<String>>();
		for (IndexableField field : document)
		{
			String strValue = field.stringValue() != null ? field.stringValue() : field.numericValue() != null ? field.numericValue().toString() : null;
			if (strValue != null) hsAttName2Values.computeIfAbsent(field.name(), strName -> new LinkedList<String>()).add(strValue);
		}
		return hsAttName2Values;
	}



	/**
	 * Collects the terms of the query that are not prohibited; wildcard, prefix, fuzzy and range queries are expanded
	 * to (at most 1024 of) the index terms they match.
	 */
	protected static void extractTerms(Query query, IndexReader reader, Set<Term> hsTerms) throws IOException
	{
		if (query instanceof BooleanQuery)
		{
			// Prohibited clauses are skipped, so MUST_NOT terms are never reported.
			for (BooleanClause clause : ((BooleanQuery) query).getClauses())
				if (!clause.isProhibited()) extractTerms(clause.getQuery(), reader, hsTerms);
		}
		else if (query instanceof DisjunctionMaxQuery)
		{
			for (Query disjunct : ((DisjunctionMaxQuery) query).getDisjuncts())
				extractTerms(disjunct, reader, hsTerms);
		}
		else if (query instanceof MultiTermQuery)
		{
			// Cloned so the caller's query keeps its own rewrite method. Only the 1024 best
			// matching terms of an expansion are reported.
			MultiTermQuery expandingQuery = (MultiTermQuery) query.clone();
			expandingQuery.setRewriteMethod(new MultiTermQuery.TopTermsScoringBooleanQueryRewrite(1024));
			extractTerms(expandingQuery.rewrite(reader), reader, hsTerms);
		}
		else
			try
			{
				// A rewrite to another compound query is walked again. Queries that cannot list
				// their terms throw UnsupportedOperationException and add none.
				Query rewritten = new IndexSearcher(reader).rewrite(query);
				if (rewritten != query && !(rewritten instanceof TermQuery))
					extractTerms(rewritten, reader, hsTerms);
				else
					rewritten.extractTerms(hsTerms);
			}
			catch (UnsupportedOperationException e)
			{
				log.fine("no terms from " + query);
			}
	}





	public static String getDefaultIndexIdAttribute()
	{
		return m_strDefaultIndexIdAttribute;
	}



	protected static synchronized FSDirectory getDirectory(String strPath) throws IOException
	{
		FSDirectory directory = m_hsPath2Directory.get(strPath);
		if (directory == null)
		{
			directory = FSDirectory.open(new File(strPath));
			m_hsPath2Directory.put(strPath, directory);
		}
		return directory;
	}



	/**
	 * @return the number of the (not deleted) document whose ID attribute has the given value, -1 if there is none
	 */
	protected static int getDocNumber(IndexReader reader, String strDocID) throws IOException
	{
		// Deleted documents are skipped; if several live documents share the ID, the lowest number
		// wins.
		DocsEnum docsEnum = MultiFields.getTermDocsEnum(reader, MultiFields.getLiveDocs(reader), m_strDefaultIndexIdAttribute, new BytesRef(strDocID));
		if (docsEnum == null) return -1;
		int iDocNumber = docsEnum.nextDoc();
		return iDocNumber == DocIdSetIterator.NO_MORE_DOCS ? -1 : iDocNumber;
	}



	/**
	 * Refreshes the cached reader of the path (opening it if there is none yet) and returns a reader on it.
	 */
	public static RemoteIndexReader getFreshIndexReader(String strIndexPathOrUrl)
	{
		// The refresh comes first, so the returned handler sees the latest committed state.
		refreshIndexReader(strIndexPathOrUrl);
		return getIndexReader(strIndexPathOrUrl);
	}



	public static RemoteIndexReader getIndexReader(String strIndexPathOrUrl)
	{
		return getMultiIndexReader(Collections.singletonList(strIndexPathOrUrl));
	}



	public static RemoteIndexSearcher getIndexSearcher(String strIndexPathOrUrl)
	{
		return getMultiIndexSearcher(Collections.singletonList(strIndexPathOrUrl));
	}



	/**
	 * @return the shared writer of the index at the path, with the default analyzer if it is created now
	 */
	public static IndexWriter getIndexWriter(String strIndexPath) throws IOException
	{
		return getIndexWriter(strIndexPath, m_defaultAnalyzer);
	}



	/**
	 * @return the shared writer of the index at the path (creating the index if necessary). The analyzer is used if the
	 *         writer is opened now, an already open writer keeps its analyzer. Each call must be paired with
	 *         {@link #releaseIndexWriter(IndexWriter)}.
	 */
	public static synchronized IndexWriter getIndexWriter(String strIndexPath, Analyzer analyzer) throws IOException
	{
		// The whole method holds the class lock, so concurrent callers never open a second writer
		// on the same path, which the index's write lock would reject.
		String strPath = normalizePath(strIndexPath);
		IndexWriter writer = m_hsPath2Writer.get(strPath);
		if (writer == null)
		{
			// Creates missing folders so a new index can be made in them.
			new File(strPath).mkdirs();
			writer = new IndexWriter(getDirectory(strPath), new IndexWriterConfig(Version.LUCENE_4_9, analyzer == null ? m_defaultAnalyzer : analyzer)
					.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND));
			m_hsPath2Writer.put(strPath, writer);
			// Starts at 0; the increment below counts this caller too, so a new writer starts at
			// 1.
			m_hsWriter2UseCount.put(writer, 0);
		}
		m_hsWriter2UseCount.put(writer, m_hsWriter2UseCount.get(writer) + 1);
		return writer;
	}



	/**
	 * @return the cached Lucene reader of the index at the path, to be given back with
	 *         {@link #releaseLuceneIndexReader(IndexReader)}
	 */
	public static IndexReader getLuceneIndexReader(String strIndexPath, boolean bCreateIfNotExisting) throws IOException
	{
		// The caller owns one reference and must give it back.
		DirectoryReader reader = acquireReader(strIndexPath, bCreateIfNotExisting);
		if (reader == null) throw new FileNotFoundException("no Lucene index at '" + strIndexPath + "'");
		return reader;
	}



	/**
	 * @return a Lucene searcher on the cached reader of the index at the path, to be given back with
	 *         {@link #releaseLuceneIndexSearcher(IndexSearcher)}
	 */
	public static IndexSearcher getLuceneIndexSearcher(String strIndexPath) throws IOException
	{
		return new IndexSearcher(getLuceneIndexReader(strIndexPath, false));
	}



	/**
	 * @return smallest and biggest value of the terms, null and null if there are none
	 */
	protected static List<String> getMinMax(Terms terms, String strValueType) throws IOException
	{
		// getMin is null for a field without terms.
		if (terms == null || terms.getMin() == null) return Arrays.asList(null, null);
		// Type names are case-insensitive. Only these four select numeric decoding; anything else
		// reads the terms as text.
		switch (strValueType == null ? "STRING" : strValueType.toUpperCase())
		{
			case "LONG":
				return Arrays.asList(String.valueOf(NumericUtils.getMinLong(terms)), String.valueOf(NumericUtils.getMaxLong(terms)));
			case "INTEGER":
				return Arrays.asList(String.valueOf(NumericUtils.getMinInt(terms)), String.valueOf(NumericUtils.getMaxInt(terms)));
			case "FLOAT":
				// Floats and doubles are indexed as sortable ints and longs, so min and max are
				// decoded back.
				return Arrays.asList(String.valueOf(NumericUtils.sortableIntToFloat(NumericUtils.getMinInt(terms))),
						String.valueOf(NumericUtils.sortableIntToFloat(NumericUtils.getMaxInt(terms))));
			case "DOUBLE":
				return Arrays.asList(String.valueOf(NumericUtils.sortableLongToDouble(NumericUtils.getMinLong(terms))),
						String.valueOf(NumericUtils.sortableLongToDouble(NumericUtils.getMaxLong(terms))));
			default:
				// Text min and max follow the terms' byte order.
				return Arrays.asList(terms.getMin().utf8ToString(), terms.getMax().utf8ToString());
		}
	}



	/**
	 * @return a reader on the indices of the given paths and remote index set URLs, working on their current state at
	 *         each call
	 */
	public static RemoteIndexReader getMultiIndexReader(Collection<String> indexPathsOrUrls)
	{
		return new IndexReaderHandler(indexPathsOrUrls, false);
	}



	/**
	 * @param bSnapshot true: the returned reader keeps working on the local indices as they are now, protected against
	 *            changes that are done meanwhile (the pinned readers are released when it is garbage)
	 */
	public static RemoteIndexReader getMultiIndexReader(Collection<String> indexPathsOrUrls, boolean bSnapshot)
	{
		return new IndexReaderHandler(indexPathsOrUrls, bSnapshot);
	}



	public static RemoteIndexSearcher getMultiIndexSearcher(Collection<String> indexPathsOrUrls)
	{
		return new IndexSearcherHandler(indexPathsOrUrls);
	}



	/**
	 * @return the frequencies of the terms in the document's field, from its term vector or else by analyzing its stored
	 *         values
	 */
	protected static Map<String, Integer> getTermFrequencies(IndexReader reader, int iDocNumber, String strFieldName) throws IOException
	{
		HashMap<String, Integer> hsTerm2Freq = new HashMap<String, Integer>();
		Terms termVector = reader.getTermVector(iDocNumber, strFieldName);
		if (termVector != null)
		{
			// A term vector covers one document, so totalTermFreq is the count in this document.
			TermsEnum termsEnum = termVector.iterator(null);
			for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next())
				hsTerm2Freq.put(term.utf8ToString(), (int) termsEnum.totalTermFreq());
			return hsTerm2Freq;
		}
		// The fallback uses the default analyzer, which may differ from the field's own.
		analyze(strFieldName, reader.document(iDocNumber, Collections.singleton(strFieldName)).getValues(strFieldName),
				(strTerm, iPosition, iStartOffset, iEndOffset) -> hsTerm2Freq.merge(strTerm, 1, Integer::sum));
		return hsTerm2Freq;
	}



	protected static HashMap<String, List<TermPosition>> getTermPositions(IndexReader reader, int iDocNumber, String strFieldName, int iMaxPositions4Term,
			Set<String> hsTerms) throws IOException
	{
		HashMap<String, List<TermPosition>> hsTerm2Positions = new HashMap<String, List<TermPosition>>();
		Terms termVector = reader.getTermVector(iDocNumber, strFieldName);
		// The vector must hold both positions and offsets; otherwise the stored values are
		// analyzed.
		if (termVector != null && termVector.hasPositions() && termVector.hasOffsets())
		{
			TermsEnum termsEnum = termVector.iterator(null);
			for (String strTerm : hsTerms)
			{
				// Terms not in the document are absent from the map, not mapped to an empty list.
				if (!termsEnum.seekExact(new BytesRef(strTerm))) continue;
				DocsAndPositionsEnum positions = termsEnum.docsAndPositions(null, null);
				// A term vector holds a single document, so one nextDoc positions on it.
				positions.nextDoc();
				ArrayList<TermPosition> alPositions = new ArrayList<TermPosition>();
				for (int i = 0; i < positions.freq() && i < iMaxPositions4Term; i++)
				{
					int iPosition = positions.nextPosition();
					alPositions.add(new TermPosition(iPosition, positions.startOffset(), positions.endOffset()));
				}
				hsTerm2Positions.put(strTerm, alPositions);
			}
			return hsTerm2Positions;
		}
		// no term vector with positions and offsets: analyze the stored values
		analyze(strFieldName, reader.document(iDocNumber, Collections.singleton(strFieldName)).getValues(strFieldName),
				(strTerm, iPosition, iStartOffset, iEndOffset) -> {
					if (!hsTerms.contains(strTerm)) return;
					List<TermPosition> lPositions = hsTerm2Positions.computeIfAbsent(strTerm, strKey -> new ArrayList<TermPosition>());
					if (lPositions.size() < iMaxPositions4Term) lPositions.add(new TermPosition(iPosition, iStartOffset, iEndOffset));
				});
		return hsTerm2Positions;
	}



	public static boolean isRemote(String strIndexPathOrUrl)
	{
		// Only http and https, in any case, are remote; file: URIs and plain paths are local.
		String strLower = strIndexPathOrUrl.trim().toLowerCase();
		return strLower.startsWith("http://") || strLower.startsWith("https://");
	}



	/**
	 * @return the absolute, normalized file path of an index path or file URI
	 */
	protected static String normalizePath(String strIndexPath)
	{
		File fIndex;
		try
		{
			// "file:/data/idx" becomes "/data/idx". A file: string that is no valid absolute URI,
			// such as "file:my idx", falls back to dropping the prefix. Absolute and normalized,
			// "a/../b" and "./b" give the same key.
			fIndex = strIndexPath.startsWith("file:") ? new File(new URI(strIndexPath)) : new File(strIndexPath);
		}
		catch (Exception e)
		{
			fIndex = new File(strIndexPath.substring("file:".length()));
		}
		return fIndex.getAbsoluteFile().toPath().normalize().toString();
	}



	/**
	 * @return a reader on the index at the path (which is created empty if there is none and bCreateIfNotExisting), null if
	 *         there is no index
	 */
	protected static synchronized DirectoryReader openReader(String strPath, boolean bCreateIfNotExisting) throws IOException
	{
		// A missing folder returns null before an FSDirectory is opened and cached for it.
		if (!new File(strPath).isDirectory() && !bCreateIfNotExisting) return null;
		FSDirectory directory = getDirectory(strPath);
		if (!DirectoryReader.indexExists(directory))
		{
			if (!bCreateIfNotExisting) return null;
			// Committing a fresh writer writes an empty index so that the open below succeeds. The
			// class lock is reentrant, so the synchronized writer methods can be called here.
			IndexWriter writer = getIndexWriter(strPath, m_defaultAnalyzer);
			try
			{
				writer.commit();
			}
			finally
			{
				releaseIndexWriter(writer);
			}
		}
		// The new reader's first reference belongs to the caller that caches it.
		return DirectoryReader.open(directory);
	}



	/**
	 * Refreshes all cached readers.
	 */
	public static synchronized void refreshAllIndexReaders()
	{
		// Iterates over a copy of the keys, since refreshCachedReader puts into the map.
		for (String strPath : new ArrayList<String>(m_hsPath2Reader.keySet()))
			refreshCachedReader(strPath);
	}



	/**
	 * Replaces the cached reader of the (normalized) path by a new one if the index has changed.
	 */
	protected static synchronized void refreshCachedReader(String strPath)
	{
		DirectoryReader reader = m_hsPath2Reader.get(strPath);
		if (reader == null) return;
		try
		{
			// Null means unchanged. The new reader's first reference goes to the cache, and
			// dropping the old cache reference leaves the old reader open for users still holding
			// it.
			DirectoryReader newReader = DirectoryReader.openIfChanged(reader);
			if (newReader == null) return;
			m_hsPath2Reader.put(strPath, newReader);
			reader.decRef();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}



	/**
	 * Refreshes the cached reader of the index at the path, or opens it if there is none yet. Does nothing for remote
	 * indices or if there is no index.
	 */
	public static void refreshIndexReader(String strIndexPath)
	{
		refreshIndexReader(strIndexPath, false);
	}



	/**
	 * Refreshes the cached reader of the index at the path, or opens it if there is none yet; an empty index is created
	 * if there is none and bCreateIfNotExisting.
	 */
	public static synchronized void refreshIndexReader(String strIndexPath, boolean bCreateIfNotExisting)
	{
		// Blank and remote paths are ignored silently.
		if (strIndexPath == null || strIndexPath.trim().length() == 0 || isRemote(strIndexPath)) return;
		String strPath = normalizePath(strIndexPath);
		if (m_hsPath2Reader.containsKey(strPath))
		{
			refreshCachedReader(strPath);
			return;
		}
		try
		{
			DirectoryReader reader = openReader(strPath, bCreateIfNotExisting);
			// The reader's only reference is the cache's; no user reference is taken here.
			if (reader != null) m_hsPath2Reader.put(strPath, reader);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}



	protected static void release(IndexReader reader)
	{
		try
		{
			// decRef closes the reader when the count reaches 0; null is ignored.
			if (reader != null) reader.decRef();
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "Error while closing an index reader", e);
		}
	}



	/**
	 * Gives back a writer from {@link #getIndexWriter(String, Analyzer)}. When its last user gives it back, it is committed
	 * and closed, and the cached reader of its index is refreshed.
	 */
	public static synchronized void releaseIndexWriter(IndexWriter writer)
	{
		Integer iUseCount = writer == null ? null : m_hsWriter2UseCount.get(writer);
		// Unknown writers, and writers already closed here, are ignored.
		if (iUseCount == null) return;
		if (iUseCount > 1)
		{
			m_hsWriter2UseCount.put(writer, iUseCount - 1);
			return;
		}
		m_hsWriter2UseCount.remove(writer);
		String strPath = null;
		// Reverse lookup by identity, to find the path to drop.
		for (Map.Entry<String, IndexWriter> path2Writer : m_hsPath2Writer.entrySet())
			if (path2Writer.getValue() == writer) strPath = path2Writer.getKey();
		m_hsPath2Writer.remove(strPath);
		try
		{
			// Closing commits, and the refresh after it makes the cached reader see the committed
			// changes.
			writer.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// Does nothing if no reader is cached for the path.
		refreshCachedReader(strPath);
	}



	public static void releaseLuceneIndexReader(IndexReader reader)
	{
		release(reader);
	}



	public static void releaseLuceneIndexSearcher(IndexSearcher searcher)
	{
		if (searcher != null) release(searcher.getIndexReader());
	}



	/**
	 * Removes the cached reader of the path; it is closed as soon as nobody uses it anymore.
	 */
	public static synchronized void removeReaderFromCacheWhenPossible(String strIndexPath)
	{
		if (strIndexPath == null || isRemote(strIndexPath)) return;
		// Drops only the cache's reference. Readers held by users stay open until released, and
		// the next acquire opens a new one.
		release(m_hsPath2Reader.remove(normalizePath(strIndexPath)));
	}



	/**
	 * @return the one of the two values that is the smaller (bMin) or the bigger one, compared as the given type
	 */
	protected static String select(String strValue1, String strValue2, String strValueType, boolean bMin)
	{
		if (strValue1 == null) return strValue2;
		if (strValue2 == null) return strValue1;
		boolean bString = strValueType == null || strValueType.equalsIgnoreCase("STRING");
		// Non-text types compare as numbers, so "9" < "10", while as strings "10" < "9". Values
		// that are not numbers then throw NumberFormatException.
		int iComparison = bString ? strValue1.compareTo(strValue2) : new BigDecimal(strValue1).compareTo(new BigDecimal(strValue2));
		// On a tie the first value is returned.
		return (iComparison <= 0) == bMin ? strValue1 : strValue2;
	}



	/**
	 * The analyzer used for writers opened without one and for analyzing stored values.
	 */
	public static void setDefaultAnalyzer(Analyzer analyzer)
	{
		// Only writers opened later and later analyze calls see the new analyzer.
		m_defaultAnalyzer = analyzer;
	}



	/**
	 * The attribute whose value identifies a document (used where documents are named by their ID).
	 */
	public static void setDefaultIndexIdAttribute(String strIdAttributeName)
	{
		// Changes which field getDocNumber searches, and so every lookup of documents by ID,
		// including in Buzzwords.
		m_strDefaultIndexIdAttribute = strIdAttributeName;
	}



	/**
	 * @return the order of the entries with the highest frequency first
	 */
	protected static Comparator<Term2FrequenciesEntry> entryOrder(boolean bSortByTotalIndexFrequency)
	{
		// Counts are negated so higher ones come first; ties go by term text.
		return Comparator.comparing((Term2FrequenciesEntry entry) -> bSortByTotalIndexFrequency ? -entry.totalIndexFrequency : -entry.documentFrequency)
				.thenComparing(entry -> entry.term);
	}



	protected static List<Term2FrequenciesEntry> topEntries(Collection<Term2FrequenciesEntry> entries, int iMaxTerms, boolean bSortByTotalIndexFrequency)
	{
		ArrayList<Term2FrequenciesEntry> alEntries = new ArrayList<Term2FrequenciesEntry>(entries);
		alEntries.sort(entryOrder(bSortByTotalIndexFrequency));
		// A negative iMaxTerms gives an empty list; the copy is no view of the sorted list.
		return new ArrayList<Term2FrequenciesEntry>(alEntries.subList(0, Math.min(Math.max(iMaxTerms, 0), alEntries.size())));
	}
}
