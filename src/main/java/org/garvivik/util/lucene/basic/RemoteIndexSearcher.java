package org.garvivik.util.lucene.basic;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * Searches one or several Lucene indices, given by local paths or by the URLs of remote index sets (see
 * {@link IndexAccessor#getMultiIndexSearcher(java.util.Collection)}), as one index. Document numbers count through the
 * indices one after the other; they stay valid while the underlying index readers are not refreshed. Documents are
 * returned as maps from attribute names to their stored values.
 */
public interface RemoteIndexSearcher
{
	/**
	 * @return all stored attributes of the document with the given number
	 */
	public Map<String, Collection<String>> doc(int iDocNumber) throws IOException;



	/**
	 * @return the given stored attributes of the document with the given number
	 */
	public Map<String, Collection<String>> doc(int iDocNumber, Set<String> fields2Load) throws IOException;



	/**
	 * @return the texts of the query's terms (after rewriting it, so wildcards are expanded) that occur in the index
	 */
	public Set<String> getMatchingQueryTerms(Query query) throws IOException;



	/**
	 * @return one more than the biggest document number
	 */
	public int maxDoc();



	/**
	 * @return the iMaxHits best hits for the query
	 */
	public TopDocs search(Query query, int iMaxHits);



	/**
	 * @return the first iMaxHits hits for the query, in the given sort order
	 */
	public TopDocs search(Query query, int iMaxHits, Sort sort, boolean bDoDocScores, boolean bDoMaxScore);



	/**
	 * @return the number of documents matching the query
	 */
	public int totalHitCount(Query query);
}
