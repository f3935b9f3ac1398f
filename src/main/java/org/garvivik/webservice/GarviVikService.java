/*
 * Declares the remote operations of a Lucene-backed indexing and search service, where most calls
 * name their target index set by a string ID. A set is first registered with addIndexSet.
 * Documents then enter through insertDocument, index or indexDontBlock, and are read back as maps
 * from attribute name to a collection of values. They can also be searched, compared with each
 * other or mined for buzzwords. Appends aimed at a document that does not exist yet wait in a
 * queue, which getWaitingDocumentAppends exposes and addWaitingDocumentData works off.
 */
package org.garvivik.webservice;

import de.dfki.delight.common.Documentation;
import de.dfki.delight.common.Polymorph;

import java.awt.Color;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.lucene.search.Query;
import org.garvivik.simple.DocID;
import org.garvivik.simple.MetadataQueueEntry;

/**
 * The Documentation values are built with + over string literals because annotation elements must
 * be compile-time constants; Java folds each chain into a single constant string, so nothing is
 * assembled at run time. Each string keeps one layout: a description, then for each parameter a
 * bold span coloured #444444 holding its name and a 0.9em span holding its meaning, then return
 * and throws blocks. The Named strings repeat the parameter names because Java keeps no parameter
 * names in class files unless compiled with -parameters. Renaming a Java parameter therefore
 * leaves its Named string, the name visible at run time, unchanged.
 */
public interface GarviVikService {

	/**
	 * Registers a group of indices under indexSetId. Per its documentation, defaultIndex becomes
	 * the single writable member. Every later insert, delete, append or replace aimed at this ID
	 * therefore lands there, while externalLuceneIndexPaths join the group only for searching. A
	 * null or empty defaultIndex yields a search-only group, so the write methods of this
	 * interface then have no index to write to. The ID must be registered before any other method
	 * here receives it. removeIndexSet takes the registration back without touching the indices,
	 * and resetDefaultIndex empties the writable member without unregistering it.
	 */
	@Documentation("<br>"
			+ "Adds an index set/group to the ServiceHandler. This can be "
			+ "referenced at client side with the specified index set ID. The "
			+ "first index in the set becomes the<br>default index of the "
			+ "generated luceneIndexSet, this one will receive all document "
			+ "inserts, deletions, modifications in general. All the other "
			+ "becomes external<br>indices, which means they are read only, "
			+ "just avaliable for searching."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> defaultIndex:</span> <span "
			+ "style=\"font-size:0.9em\"> the default lucene index"
			+ ", which can possibly used for writing/modification. "
			+ "Can be null or empty, in the case you want to set only "
			+ "read-only</span><br><span style=\"font-size:0.9em\"> "
			+ "          indices. This index will be created at server side "
			+ "in the case it don't exists yet."
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> externalLuceneIndexPaths:</span> <span "
			+ "style=\"font-size:0.9em\"> the paths to the indices that "
			+ "should appear read-only for searching</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "remoteAccess:</span> <span style=\"font-size:0.9em\"> "
			+ "true, in the case this index set should be made available "
			+ "remotely</span><br><span style=\"font-size:0.9em\"></span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	void addIndexSet(@Named("indexSetId") String indexSetId,
			@Named("defaultIndex") String defaultIndex,
			@Named("externalLuceneIndexPaths") List<String> externalLuceneIndexPaths,
			@Named("remoteAccess") boolean remoteAccess) throws Exception;

	/**
	 * Works off the queue that append2Document fills when its target document cannot be found,
	 * applying the entries whose document now exists. The documentation of append2Document says
	 * this also happens at the end of indexing calls, so an explicit call is for cases where
	 * cached appends must be in place before the next read. The void return reports no count.
	 * Comparing getWaitingDocumentAppends before and after the call is how a caller sees which
	 * entries were applied.
	 */
	@Documentation("<br>"
			+ "Performs all waiting append2document entries, in the case it "
			+ "is possible"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	void addWaitingDocumentData(@Named("indexSetId") String indexSetId)
			throws Exception;

	/**
	 * Adds values to a document found by its globally unique ID. A false result is not an error:
	 * the document was absent and the values were queued. Another thread may apply them later, so
	 * a read straight after false need not show them. Values come as attribute name to Collection,
	 * so one call can add several values to one attribute. For example, passing {"tag": ["a",
	 * "b"]} for an existing document returns true and adds both tag values.
	 * replaceDocumentAttributes is the call that overwrites instead of adding.
	 */
	@Documentation("<br>"
			+ "Adds attribute value pairs to an existing document. In the "
			+ "case the document does not exists, "
			+ "the method caches the data and returns false. In the case it "
			+ "was<br>cached, it will be appended in the case the document "
			+ "will exists at the end of a call of some of the indexing "
			+ "methods. The triggering "
			+ "can be performed before or<br>after performing the append "
			+ "- it's in a separate thread."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docUId:</span> <span "
			+ "style=\"font-size:0.9em\"> the documents globally unique ID"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> attNames2Values:</span> <span "
			+ "style=\"font-size:0.9em\"> the attribtue value pairs that "
			+ "should be appended to the document</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to "
			+ "identify the index set</span><br><span style=\"font-size:0.9em"
			+ "\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">return </span> <span "
			+ "style=\"font-size:0.9em\">true: the data was appended "
			+ "successfully, false in the case the document did not exists"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws "
			+ "</span> <span style=\"font-size:0.9em\">Exception</span>")
	boolean append2Document(@Named("docUId") String docUId,
			@Named("attNames2Values") Map<String, Collection<String>> attNames2Values,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Same contract as the three-argument overload, except that the document is found through any
	 * attribute name and value pair instead of the default unique-ID attribute. Java tells the two
	 * overloads apart only by argument count, three versus four. If several documents hold docId
	 * under docIdAttName, getDocuments with the same name, value and indexSetId lists every
	 * document that this pair can match. Running that lookup first shows what the call can reach.
	 */
	@Documentation("<br>"
			+ "Adds attribute value pairs to an existing document. In the "
			+ "case the document does not exists, "
			+ "the method caches the data and returns false. In the case "
			+ "it is<br>cached, it will be appended in "
			+ "the case the document will exists at the end of a call of "
			+ "some of the indexing methods. The triggering "
			+ "can be performed before or<br>after performing the append "
			+ "- it's in a separate thread. Use this method in the case "
			+ "you use not the default globally unique ID attribute.<br>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docIdAttName:</span> <span "
			+ "style=\"font-size:0.9em\"> the atribute name for the "
			+ "document ID</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> docId:</span> <span "
			+ "style=\"font-size:0.9em\"> the document ID</span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> attNames2Values:</span> <span "
			+ "style=\"font-size:0.9em\"> the attribtue value pairs that "
			+ "should be appended to the document</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "indexSetId:</span> <span style=\"font-size:0.9em\"> an ID "
			+ "to identify the index set</span><br><span style=\""
			+ "font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "return </span> <span style=\"font-size:0.9em\">true: the "
			+ "data was appended successfully, false in the case the "
			+ "document did not exists</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	boolean append2Document(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("attNames2Values") Map<String, Collection<String>> attNames2Values,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Takes a ready-built Lucene Query instead of a query string, so the terms to highlight come
	 * from that object. Query is abstract in Lucene, so any concrete subclass fits here; both the
	 * method and this parameter carry Polymorph. terms2Color is declared as HashMap, not Map, so
	 * callers must pass a HashMap or a subclass such as LinkedHashMap. It is keyed by term and
	 * holds java.awt.Color values. Because the String overload below has the same shape, passing a
	 * bare null as the second argument matches both equally and does not compile.
	 */
	@Polymorph
	@Documentation("<br>"
			+ "Creates formatted term snippets out of the given document. The "
			+ "terms that should be highlighted are those out of the internal "
			+ "query Object of the given result<br>list. Further, the attribute "
			+ "that should be highlighted can be specified."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docUId:</span> <span "
			+ "style=\"font-size:0.9em\"> the globally unique ID of the "
			+ "document</span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\"> luceneQuery4UserString:</span> <span "
			+ "style=\"font-size:0.9em\"> the query with the terms that "
			+ "should be highlighted (and possibly also the phrases)</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> terms2Color:</span> <span style=\"font-size:0.9em"
			+ "\"> a container with the colors per term, in which the the "
			+ "terms should be highlighted</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> attName2Highlight:"
			+ "</span> <span style=\"font-size:0.9em\"> the name of the "
			+ "attribute where term passages should be extracted and "
			+ "highlighted</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> indexSetId:</span> <span style=\"font-size"
			+ ":0.9em\"> an ID to identify the index set</span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">return </span> <span style="
			+ "\"font-size:0.9em\">the highlighted term document snippets as "
			+ "AttributedString Object</span><br><span style=\"font-size:0.9em"
			+ "\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">throws </span> <span style=\"font-size:0.9em"
			+ "\">Exception</span>")
	AttributedString createHighlightedTermSnippets(
			@Named("docUId") String docUId,
			@Polymorph @Named("luceneQuery4UserString") Query luceneQuery4UserString,
			@Named("terms2Color") HashMap<String, Color> terms2Color,
			@Named("attName2Highlight") String attName2Highlight,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Mirrors the Polymorph overload above, taking the same HashMap of term to Color and returning
	 * the same AttributedString, but receives the query as a string. Only the static type of the
	 * second argument, String or Query, decides which of the two is called. A null query must
	 * therefore be cast, for example (String) null, to reach this one.
	 * createHighlightedTermSnippetsHTML takes the same inputs when the caller needs the snippets
	 * as a String with colour codes rather than as an AttributedString.
	 */
	@Polymorph
	@Documentation("<br>"
			+ "Creates formatted term snippets out of the given document. "
			+ "The terms that should be highlighted can be specified as "
			+ "Lucene query. Further, the attribute that"
			+ "<br>should be highlighted can be specified."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docUId:</span> <span "
			+ "style=\"font-size:0.9em\"> the globally unique ID of the "
			+ "document</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> luceneQueryString:</span> <span "
			+ "style=\"font-size:0.9em\"> the query with the terms that "
			+ "should be highlighted (and possibly also the phrases)</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444"
			+ "444\"> terms2Color:</span> <span style=\"font-size:0.9em\"> a "
			+ "container with the colors per term, in which the terms should "
			+ "be highlighted</span><br><span style=\"font-size:0.9em;font-"
			+ "weight:bold;color:#444444\"> attName2Highlight:</span> <span "
			+ "style=\"font-size:0.9em\"> the name of the attribute where term "
			+ "passages should be extracted and highlighted</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to "
			+ "identify the index set</span><br><span style=\"font-size:0.9em"
			+ "\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">return </span> <span style=\"font-size:0.9em\">"
			+ "the highlighted term document snippets as"
			+ " AttributedString Object</span><br><span style=\"font-size:"
			+ "0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\">throws </span> <span style=\"font-size:"
			+ "0.9em\">Exception</span>")
	AttributedString createHighlightedTermSnippets(
			@Named("docUId") String docUId,
			@Named("luceneQueryString") String luceneQueryString,
			@Named("terms2Color") HashMap<String, Color> terms2Color,
			@Named("attName2Highlight") String attName2Highlight,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Takes the same inputs as the string-query overload above, except that colours arrive as text
	 * codes in terms2ColorCode, and it returns a String instead of an AttributedString. Per its
	 * documentation each code goes through Color.decode, which reads a leading # as hexadecimal.
	 * Worked through, '#000120' is 0x000120: red 0x00, green 0x01 and blue 0x20, that is r0, g1,
	 * b32. Color.decode throws NumberFormatException for text it cannot parse, and the throws
	 * Exception clause admits such failures to the caller.
	 */
	@Documentation("<br>"
			+ "Creates formatted HTML Term Snippets out of the given "
			+ "document. The terms that should be highlighted can be "
			+ "specified as Lucene query. Further, the attribute that"
			+ "<br>should be highlighted can be specified."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docUId:</span> <span "
			+ "style=\"font-size:0.9em\"> the globally unique ID of the "
			+ "document</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> luceneQueryString:</span> <span "
			+ "style=\"font-size:0.9em\"> the query with the terms that "
			+ "should be highlighted (and possibly also the phrases)"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> terms2ColorCode:</span> <span "
			+ "style=\"font-size:0.9em\"> a container with the colors per "
			+ "term, in which the the terms should be highlighted. A "
			+ "color is specified in html color code notation, e.g.</span>"
			+ "<br><span style=\"font-size:0.9em\">           '#000000' for "
			+ "black or '#000120' for r0,g1,b32. The code will be processed "
			+ "by java Color.decode(String)</span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\"> attName2Highlight"
			+ ":</span> <span style=\"font-size:0.9em\"> the name of the "
			+ "attribute where term passages should be extracted and "
			+ "highlighted</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> indexSetId:</span> <span style="
			+ "\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "return </span> <span style=\"font-size:0.9em\">the "
			+ "highlighted term document snippets</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span style=\""
			+ "font-size:0.9em;font-weight:bold;color:#444444\">throws "
			+ "</span> <span style=\"font-size:0.9em\">Exception</span>")
	String createHighlightedTermSnippetsHTML(@Named("docUId") String docUId,
			@Named("luceneQueryString") String luceneQueryString,
			@Named("terms2ColorCode") HashMap<String, String> terms2ColorCode,
			@Named("attName2Highlight") String attName2Highlight,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Removes the document with this unique ID. Per the addIndexSet documentation, deletions go to
	 * the default index of the set, the only writable member, so documents in the read-only
	 * external indices are not what this call changes. False means no document matched; it is a
	 * normal outcome, not an error. The boolean lets a caller tell a no-op deletion apart without
	 * first asking getDocument.
	 */
	@Documentation("<br>"
			+ "Deletes a document"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docUId:</span> <span style=\"font-size:0.9em\"> the "
			+ "globally unique ID of the document</span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> "
			+ "<span style=\"font-size:0.9em\"> an ID to identify the index set"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\">return </span>"
			+ " <span style=\"font-size:0.9em\">true in the case a document was "
			+ "deleted, false in the case no doc with the speciied criteria was "
			+ "found</span><br><span style=\"font-size:0.9em\"></span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws"
			+ " </span> <span style=\"font-size:0.9em\">Exception</span>")
	boolean deleteDocument(@Named("docUId") String docUId,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Deletes by attribute name and value. It removes every document whose docIdAttName field
	 * holds docId, so one call can drop many entries. The boolean only says whether at least one
	 * was deleted. To know how many will go, count getDocuments(docIdAttName, docId, indexSetId)
	 * beforehand. For example, with three documents holding author=x, deleteDocument("author",
	 * "x", setId) removes all three and returns true, and a repeat call returns false.
	 */
	@Documentation("<br>"
			+ "Deletes all documents with a given value inside a specific field. "
			+ "Use this method in the case you use not the default globally "
			+ "unique ID attribute."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444"
			+ "444\"> docIdAttName:</span> <span style=\"font-size:0.9em\"> the "
			+ "name of the field</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> docId:</span> <span style=\"font-size:0.9em"
			+ "\"> the value that must match</span><br><span style=\"font-size:"
			+ "0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span "
			+ "style=\"font-size:0.9em\">true in the case a document was deleted,"
			+ " false in the case no doc with the speciied criteria was found</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span"
			+ " style=\"font-size:0.9em\">Exception</span>")
	boolean deleteDocument(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Ranks terms of a caller-supplied text against the statistics of the 'body' attribute of the
	 * set. The overload this documentation points to, (String, String, int, boolean, String), is
	 * the next declaration and takes the attribute name instead. The result holds at most
	 * maxNumberOfBuzzwords plain strings. The TF/IDF counterpart,
	 * getBuzzwordsWithTfIdf4IndexCorpus, returns the terms together with their weights. With
	 * skipSimilarTerms true, terms close to a kept one by Levenshtein distance are dropped, so the
	 * list can come back shorter than maxNumberOfBuzzwords.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The "
			+ "text will be given as string, calculation will be on the corpus "
			+ "specified with indexSetId. The<br>buzzword calculation defaults to "
			+ "the 'body' attributes of the documents inside the index. In the case "
			+ "you want to calculate with a different attribute use the<br>method "
			+ "#getBuzzwords4IndexCorpus(String, String, int, boolean, String) instead."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> text:</span> <span style=\"font-size:0.9em\"> the text you want to "
			+ "have relevant terms for</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> maxNumberOfBuzzwords:</span> <span"
			+ " style=\"font-size:0.9em\"> the maximum number of buzzword that should "
			+ "be calculated</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> skipSimilarTerms:</span> <span style=\"font-size:0.9em\">"
			+ " true: similar terms (according to a Levenshtein distance) will be skipped"
			+ " for better readability</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\"> "
			+ "the corpus that should be used for calculation, referenced by an indexID"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span style="
			+ "\"font-size:0.9em\">a list of max maxNumberOfBuzzwords relevant terms"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span style="
			+ "\"font-size:0.9em\">Exception</span>")
	List<String> getBuzzwords4IndexCorpus(@Named("text") String text,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Runs the buzzword ranking against attName4BuzzwordCalculation instead of the fixed 'body'
	 * default of the four-argument overload. maxNumberOfBuzzwords and skipSimilarTerms act as in
	 * that overload. text and attName4BuzzwordCalculation are both String and stand next to each
	 * other, so swapping them compiles without complaint and ranks with the roles reversed. For
	 * example, getBuzzwords4IndexCorpus("title", someText, 5, true, setId) treats the word "title"
	 * as the text to analyse.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The "
			+ "text will be given as string, calculation will be on the corpus "
			+ "specified with indexSetId."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> text:</span> <span style=\"font-size:0.9em\"> the t"
			+ "ext you want to have relevant terms for</span><br><span style=\"fo"
			+ "nt-size:0.9em;font-weight:bold;color:#444444\"> attName4BuzzwordCal"
			+ "culation:</span> <span style=\"font-size:0.9em\"> the attribute "
			+ "inside the index the buzzword calculation will be performed "
			+ "against</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> maxNumberOfBuzzwords:</span> <span style=\"font-s"
			+ "ize:0.9em\"> the maximum number of buzzwords that should be cal"
			+ "culated</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> skipSimilarTerms:</span> <span style=\"font-size:"
			+ "0.9em\"> true: similar terms (according to a Levenshtein distan"
			+ "ce) will be skipped for better readability</span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span style="
			+ "\"font-size:0.9em\"> the corpus that should be used for calculation,"
			+ " referenced by an indexID</span><br><span style=\"font-size:0.9em\">"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "return </span> <span style=\"font-size:0.9em\">a list of max maxNumberOfBuzzwords"
			+ " relevant terms</span><br><span style=\"font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span"
			+ " style=\"font-size:0.9em\">Exception</span>")
	List<String> getBuzzwords4IndexCorpus(@Named("text") String text,
			@Named("attName4BuzzwordCalculation") String attName4BuzzwordCalculation,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Takes its source from an indexed document named by unique ID instead of from a caller
	 * string, reading the attributes listed in attNames4BuzzwordCalculation. That parameter is a
	 * Set, so attribute names carry no order and a name listed twice counts once.
	 * maxNumberOfBuzzwords and skipSimilarTerms behave as in getBuzzwords4IndexCorpus. The
	 * separate method name keeps the document-based lookup apart from the text-based one, whose
	 * five-argument overload also starts with two parameters.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The "
			+ "text will be given as string, calculation will be on the corpus "
			+ "specified with indexSetId."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docUId:</span> <span style=\"font-size:0.9em\"> the "
			+ "globally unique ID of the document</span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\"> attNames4BuzzwordCal"
			+ "culation:</span> <span style=\"font-size:0.9em\"> the attribute "
			+ "inside the index the buzzword calculation will be performed "
			+ "against</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> maxNumberOfBuzzwords:</span> <span style=\"font-size:"
			+ "0.9em\"> the maximum number of buzzwords that should be calculated</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "skipSimilarTerms:</span> <span style=\"font-size:0.9em\"> true: similar"
			+ " terms (according to a Levenshtein distance) will be skipped for better"
			+ " readability</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\"> "
			+ "the corpus that should be used for calculation, referenced by an indexID"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:"
			+ "0.9em;font-weight:bold;color:#444444\">return </span> <span style=\"font-size:"
			+ "0.9em\">a list of max maxNumberOfBuzzwords relevant terms</span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	List<String> getBuzzwords4IndexCorpusDoc(
			@Named("docUId") String docUId,
			@Named("attNames4BuzzwordCalculation") Set<String> attNames4BuzzwordCalculation,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Same as the unique-ID variant, but the source document is found through an attribute name
	 * and value pair. When several documents hold docId under docIdAttName, this signature does
	 * not say which of them supplies the text. getDocuments with the same pair shows how many
	 * candidates there are. The six parameters open with three identifiers in different roles:
	 * field name, field value, then the set of attributes to read.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. "
			+ "The text will be given as string, calculation will be on the c"
			+ "orpus specified with indexSetId."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docIdAttName:</span> <span style=\"font-size:0.9em\"> "
			+ "the name of the field</span><br><span style=\"font-size:0.9em;fon"
			+ "t-weight:bold;color:#444444\"> docId:</span> <span style=\"font"
			+ "-size:0.9em\"> the value that must match</span><br><span style=\"fo"
			+ "nt-size:0.9em;font-weight:bold;color:#444444\"> attNames4Buzzword"
			+ "Calculation:</span> <span style=\"font-size:0.9em\"> the attribute "
			+ "inside the index the buzzword calculation will be performed against</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> maxNumber"
			+ "OfBuzzwords:</span> <span style=\"font-size:0.9em\"> the maximum number of "
			+ "buzzwords that should be calculated</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> skipSimilarTerms:</span> <span style="
			+ "\"font-size:0.9em\"> true: similar terms (according to a Levenshtein distance)"
			+ " will be skipped for better readability</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\">"
			+ " the corpus that should be used for calculation, referenced by an indexID</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-w"
			+ "eight:bold;color:#444444\">return </span> <span style=\"font-size:0.9em\">a list of"
			+ " max maxNumberOfBuzzwords relevant terms</span><br><span style=\"font-size:0.9em\"></span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span "
			+ "style=\"font-size:0.9em\">Exception</span>")
	List<String> getBuzzwords4IndexCorpusDoc(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("attNames4BuzzwordCalculation") Set<String> attNames4BuzzwordCalculation,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Returns the stored document as attribute name mapped to all its values, or null when no
	 * document has this ID, so callers must test for null before reading. The map has the same
	 * shape that insertDocument, append2Document and replaceDocumentAttributes accept. A document
	 * can therefore be read, changed in memory and handed back to one of them. getDocuments with a
	 * String array fetches many documents by ID in one call.
	 */
	@Documentation("<br>"
			+ "Gets the document with the specified globally unique ID"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docUId:</span> <span style=\"font-size:0.9em\"> the "
			+ "globally unique ID of the document</span><br><span style=\"font-size:"
			+ "0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span"
			+ " style=\"font-size:0.9em\">the document with the specified globally"
			+ " unique ID. Null in the case no document was found with this "
			+ "globally unique ID</span><br><span style=\"font-size:0.9em\"></span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	Map<String, Collection<String>> getDocument(@Named("docUId") String docUId,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Returns only the first document whose docIdAttName field equals docId, or null when none
	 * does. getDocuments with the same three arguments returns every match, and returns an empty
	 * list rather than null when nothing matches. Which match counts as first is not fixed by this
	 * signature. A field whose values are unique per document is therefore the case where this
	 * method and getDocuments agree.
	 */
	@Documentation("<br>"
			+ "Gets the first document with the specified value under a field"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docIdAttName:</span> <span style=\"font-size:0.9em\"> "
			+ "the name of the field</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> docId:</span> <span style="
			+ "\"font-size:0.9em\"> the value that must match</span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index "
			+ "set</span><br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\">return </span>"
			+ " <span style=\"font-size:0.9em\">the attribute value pairs of the "
			+ "document as String. Null in the case there was no doc found</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span "
			+ "style=\"font-size:0.9em\">Exception</span>")
	Map<String, Collection<String>> getDocument(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Fetches the values of one attribute instead of the whole map that getDocument returns. When
	 * two or more attributes are needed, one getDocument call replaces several calls to this
	 * method. The declared return type is Collection<String>, while the attribute-pair overload
	 * returns List<String>. Code switching between the two overloads cannot rely on list indexing
	 * with this one without a cast or a copy.
	 */
	@Documentation("<br>"
			+ "Gets the values of an attribute inside a specific document. In the "
			+ "case you need several attribute values, getDocument(s) would be "
			+ "faster. In the case you really<br>need only one, this method will "
			+ "be your choice."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\"> docUId:</span> <span style=\"font-size:0.9em\"> the globally "
			+ "unique ID of the document</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> attName:</span> <span style="
			+ "\"font-size:0.9em\"> the attributes name you want to get the values "
			+ "from</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to identify "
			+ "the index set</span><br><span style=\"font-size:0.9em\"></span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\">return "
			+ "</span> <span style=\"font-size:0.9em\">a List of all values for "
			+ "this attribute inside the specified document</span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	Collection<String> getDocumentAttributeValues(@Named("docUId") String docUId,
			@Named("attName") String attName,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Same as the unique-ID overload, but the document is found through an attribute name and
	 * value pair. It returns List<String>. Its three leading String parameters (lookup field,
	 * lookup value, wanted attribute) are interchangeable to the compiler, so an argument mix-up
	 * compiles. For example, getDocumentAttributeValues("isbn", "123", "title", setId) reads the
	 * title values of the document whose isbn field holds 123.
	 */
	@Documentation("<br>"
			+ "Gets the values of an attribute inside a specific document. In the "
			+ "case you need several attribute values, getDocument(s) would be faster. "
			+ "In the case you really<br>need only one, this method will be your choice."
			+ " Use this method in the case you use not the default globally unique "
			+ "ID attributes name."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "docIdAttName:</span> <span style=\"font-size:0.9em\"> the name of the "
			+ "field</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "docId:</span> <span style=\"font-size:0.9em\"> the value that must match</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> attName:</span> "
			+ "<span style=\"font-size:0.9em\"> the attributes name you want to get the values from</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> "
			+ "<span style=\"font-size:0.9em\"> an ID to identify the index set</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">return </span> <span style=\"font-size:0.9em\">a List of all values"
			+ " for this attribute inside the specified document</span><br><span style=\"font-size:"
			+ "0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	List<String> getDocumentAttributeValues(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId, @Named("attName") String attName,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Returns every document whose docIdAttName field holds docId, each as the usual
	 * attribute-to-values map, and an empty list when nothing matches. getDocument with identical
	 * argument types returns the first match or null instead. Since the arguments look the same,
	 * the method name alone decides between first-match-or-null and all-matches-or-empty. Code
	 * that loops over the result needs no null check for the list itself.
	 */
	@Documentation("<br>"
			+ "Gets all documents with the specified value under a field"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docIdAttName:</span> <span style=\"font-size:0.9em\""
			+ "> the name of the field</span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\"> docId:</span> <span style=\"font-size"
			+ ":0.9em\"> the value that must match</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\">return </span> <span style="
			+ "\"font-size:0.9em\">a List of all the attribute value pairs of the "
			+ "documents as String. An empty list in the case there was no doc found"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\">throws </span> "
			+ "<span style=\"font-size:0.9em\">Exception</span>")
	List<Map<String, Collection<String>>> getDocuments(
			@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId, @Named("indexSetId") String indexSetId)
			throws Exception;

	/**
	 * Batch form of getDocument(docUId, indexSetId): the array holds unique IDs. Per its
	 * documentation, the result carries a null entry where an ID has no document, so each entry
	 * must be null-checked before use. The list can also hold non-null documents next to null
	 * ones. A single missing ID therefore does not make the whole call fail through its throws
	 * clause.
	 */
	@Documentation("<br>"
			+ "Gets the documents with the specified globally unique IDs"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docUIds:</span> <span style=\"font-size:0.9em\""
			+ "> the globally unique IDs of the documents</span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the"
			+ " index set</span><br><span style=\"font-size:0.9em\"></span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\">return"
			+ " </span> <span style=\"font-size:0.9em\">the documents with the"
			+ " specified globally unique IDs. Null entry in the case no document"
			+ " was found with a corresponding globally unique ID</span><br><span"
			+ " style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">throws </span> <span style=\"font-size"
			+ ":0.9em\">Exception</span>")
	List<Map<String, Collection<String>>> getDocuments(
			@Named("docUIds") String[] docUIds,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Reports how many items still wait to be indexed for the set. After indexDontBlock returns, a
	 * caller can poll this until it reaches zero before reading or searching the new content. The
	 * number is a snapshot: other callers can enqueue work right after it is read. It counts the
	 * indexing queue, not the pending appends that getWaitingDocumentAppends lists.
	 */
	@Documentation("<br>"
			+ "Gets the current size if the indexing queue for an index."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\""
			+ "> an ID to identify the index set</span><br><span style=\"font-size"
			+ ":0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">return </span> <span style=\"font-size:0.9em\">"
			+ "the current size if the indexing queue for an index</span><br><span"
			+ " style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">throws </span> <span style=\"font-size"
			+ ":0.9em\">Exception</span>")
	int getIndexingQueueSize(@Named("indexSetId") String indexSetId)
			throws Exception;

	/**
	 * Goes from the URL of a remote index set to the URL of the service that hosts it. Per its
	 * documentation it also accepts the searcher and reader forms, which end in _searcher and
	 * _reader. getIndexSetReaderURL and getIndexSetSearcherURL go the other way, from a set ID to
	 * an endpoint URL. Like the other URL and ID lookups here, it declares no checked exception,
	 * so an implementation cannot throw a checked one from it.
	 */
	@Documentation("<br>"
			+ "Gets the URL of a GarviVikService according to a remote index set"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> indexSetURL:</span> <span style=\"font-size:0.9em\"> "
			+ "the remote globally unique ID/URL to an index set for which "
			+ "you want to have the according GarviVik service URL. You can also "
			+ "give searcher and</span><br><span style=\"font-size:0.9em\">"
			+ "           reader globally unique IDs.<br></span><br><span "
			+ "style=\"font-size:0.9em\">           possibilities: e.g. "
			+ "\"http://indexhost.example:2000/defaultIndexSet"
			+ "\", \"http://indexhost.example:2000/defaultIndexSet_searcher\","
			+ "</span><br><span style=\"font-size:0.9em\">           "
			+ "\"http://indexhost.example:2000/defaultIndexSet_reader\"</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\">return </span>"
			+ " <span style=\"font-size:0.9em\">the globally unique ID for the "
			+ "according GarviVikService webservice</span>")
	String getIndexSetGarviVikServiceURL(@Named("indexSetURL") String indexSetURL);

	/**
	 * Lists the IDs of the index sets available on this server. Checking an ID here before passing
	 * it to the other methods avoids calls against an unregistered set. The result is a
	 * Collection, so it promises no order. Like removeIndexSet and the URL lookups, it declares no
	 * checked exception.
	 */
	@Documentation("<br>"
			+ "Gets all index set ids that are available on this server"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ ">return </span> <span style=\"font-size:0.9em\">all index set ids "
			+ "that are available on this server</span>")
	Collection<String> getIndexSetIds();

	/**
	 * Returns the URL of the reader endpoint for one index set; getIndexSetSearcherURL gives the
	 * searcher endpoint for the same ID. getIndexSetGarviVikServiceURL accepts the reader URL and
	 * maps it back to the hosting service. The signature neither declares a checked exception nor
	 * says what comes back for an ID that getIndexSetIds does not list.
	 */
	@Documentation("<br>"
			+ "Gets the URL for a IndexSet Reader webservice"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> indexSetId:</span> <span style=\"font-size:0.9em\"> the ID for the "
			+ "index set, for which you want to have the service URL</span><br><span"
			+ " style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">return </span> <span style=\"font-size"
			+ ":0.9em\">the URL for a IndexSet Reader webservice</span>")
	String getIndexSetReaderURL(@Named("indexSetId") String indexSetId);

	/**
	 * Returns the searcher endpoint URL for one index set, paired with the reader URL from
	 * getIndexSetReaderURL. Both take a set ID, while getIndexSetGarviVikServiceURL takes a URL,
	 * so the two kinds of lookup are not interchangeable. No checked exception is declared, and
	 * the result for an unregistered ID is not fixed by this signature.
	 */
	@Documentation("<br>"
			+ "Gets the URL for a IndexSet Searcher webservice"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> indexSetId:</span> <span style=\"font-size:0.9em\"> the ID for the "
			+ "index set, for which you want to have the service URL</span><br><span"
			+ " style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">return </span> <span style=\"font-size:"
			+ "0.9em\">the URL for a IndexSet Searcher webservice</span>")
	String getIndexSetSearcherURL(@Named("indexSetId") String indexSetId);

	/**
	 * Takes the same queryString and atts4Search pair that search accepts and returns a
	 * Set<String>. Each term string therefore appears at most once, and the Set type promises no
	 * order. The returned strings have the same form as the term keys of terms2Boost in search and
	 * of terms2Color in the highlighting methods, so they can serve as keys there.
	 */
	Set<String> getMatchingQueryTerms(@Named("queryString") String queryString,
			@Named("atts4Search") List<String> atts4Search,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Text-to-documents similarity within one index set. The text is scored against each attribute
	 * named in simAtts2Boost, and the scores per document are added up. For example, with equal
	 * boosts of 1.0 and attributes title and body, a document scoring 0.3 on title and 0.4 on body
	 * totals 0.7. The result type is SearchResult, like search, whereas the document-based
	 * getSimilarDocs overloads return List<ScoredDocument>.
	 */
	@Documentation("<br>"
			+ "Gives documents similar to a given text string. This string "
			+ "will be scored against one or more attributes of the documents, "
			+ "the scores will be summed up. The"
			+ "<br>result is a set of sorted documents. This method relies on "
			+ "the index documents body attribute."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> text:</span> <span style=\"font-size:0.9em\""
			+ "> the text you want to have similar documents for</span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\"> simAtts"
			+ "2Boost:</span> <span style=\"font-size:0.9em\"> the set of attributes"
			+ " this text will be scored against (for each document). You can also "
			+ "boost some attributes, default is 1.0</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span style"
			+ "=\"font-size:0.9em\"> an ID to identify the index set</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">return </span> <span style=\"font-size"
			+ ":0.9em\">a set of sorted documents</span><br><span style=\"font-size:"
			+ "0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	SearchResult getSimilarDocs(@Named("text") String text,
			@Named("simAtts2Boost") Map<String, Float> simAtts2Boost,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Splits the two roles that one set plays in the three-argument overload. indexSetId4Search
	 * supplies the candidate documents, and indexSetId4TfIdfCalculation supplies the term
	 * statistics used to weight the text. Per its documentation, an empty or null simAtts2Boost
	 * falls back to 'body'. The two set IDs are adjacent Strings, so swapping them compiles and
	 * silently searches the statistics corpus while weighting terms by the search corpus.
	 */
	@Documentation("<br>"
			+ "Gives documents similar to a given text string. This string will "
			+ "be scored against one or more attributes of the documents, the "
			+ "scores will be summed up. The"
			+ "<br>result is a set of sorted documents. With this method you "
			+ "can distinguish between the index set that is used for TF/IDF "
			+ "calculations necessary for the similarity"
			+ "<br>search, that itself is performed at another index. (e.g. if "
			+ "you has a big index which gives you nice IDF values, "
			+ "but you want to search inside another, small"
			+ "<br>index). This method relies on the index documents body attribute."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> text:</span> <span style=\"font-size:0.9em\""
			+ "> the text you want to have similar documents for</span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\"> simAtts"
			+ "2Boost:</span> <span style=\"font-size:0.9em\"> the set of attributes"
			+ " this text will be scored against (for each document). You can also "
			+ "boost some attributes, default is 1.0. In the case</span><br><span "
			+ "style=\"font-size:0.9em\">           this map is empty or null, "
			+ "the method defaults to the body attribute</span><br><span style=\""
			+ "font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId4Search:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index "
			+ "set that is used for searching</span><br><span style=\"font-size:"
			+ "0.9em;font-weight:bold;color:#444444\"> indexSetId4TfIdfCalculation:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index "
			+ "set that is used for TF/IDF calculation</span><br><span style=\""
			+ "font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\">return </span> <span style=\"font-size"
			+ ":0.9em\">a set of sorted documents</span><br><span style=\"font-size"
			+ ":0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold"
			+ ";color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	SearchResult getSimilarDocs(@Named("text") String text,
			@Named("simAtts2Boost") Map<String, Float> simAtts2Boost,
			@Named("indexSetId4Search") String indexSetId4Search,
			@Named("indexSetId4TfIdfCalculation") String indexSetId4TfIdfCalculation)
			throws Exception;

	/**
	 * Scores candidates against a query document plus the documents it links to. The query
	 * document is the one whose docIdAttName field equals docId4QueryDoc. Each map key names a
	 * field of it holding linked IDs; each value names the field where those IDs are looked up.
	 * For example, {"writtenDocs": "docNumber"} reads writtenDocs from a profile and takes the
	 * documents whose docNumber matches. simAtts2Boost lists attributes of both kinds. Only
	 * documents with a resultDocsIdAttName entry are returned. Key and value field names must
	 * differ, or profiles pass as linked documents.
	 */
	@Documentation("<br>"
			+ "Enables to match a document with the additional criteria of related documents."
			+ "<br>"
			+ "<br>Example scenario:"
			+ "<br>"
			+ "<br>There are 2 document types in the index: User profiles and documents written "
			+ "by the user. The user profile has an attribute where the IDs of the documents are"
			+ "<br>stored."
			+ "<br>"
			+ "<br>Now we want to match users, whereby the similarity should be calculated according:"
			+ "<br>"
			+ "<br>1. The attributes of an user. Are they e.g. from the same town?"
			+ "<br>"
			+ "<br>2. The documents written by a user. Have they written similar documents?"
			+ "<br>"
			+ "<br>"
			+ "<br>"
			+ "<br>For this, the list if attributes that should be relevant for matching must be "
			+ "enhanced with the attribute names from the 'written documents'. Further, we have to"
			+ "<br>specify the key attributes, how the index document entries are connected. For "
			+ "this, we have to specify the name of the attribute inside an user profile, where the"
			+ "<br>IDs to his written documents are stored (queryDocAttName4ContextDocID). Further, "
			+ "we need to know the ID attribute name inside the 'written document' entry itself"
			+ "<br>(contextDocAttName4ID), that we know where we have to search for the ID. It is "
			+ "crucial that these two attributes have different names. Otherwise we would recognize"
			+ "<br>user profiles as 'written document' entries."
			+ "<br>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " docIdAttName:</span> <span style=\"font-size:0.9em\"> the name of the ID "
			+ "attribute of the query document</span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\"> docId4QueryDoc:</span> <span style=\"font"
			+ "-size:0.9em\"> the ID of the query document</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> simAtts2Boost:</span> <span style="
			+ "\"font-size:0.9em\"> the attribute names that sould be considered for matching."
			+ " Both the attributes of the query docs and the context docs must be specified</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> queryDocAttName4ContextDocId2contextDocAttName4Id:"
			+ "</span> <span style=\"font-size:0.9em\"> the name of the attribute where the context "
			+ "doc id is stored inside the query doc. Mapped with the name of</span><br><span "
			+ "style=\"font-size:0.9em\">           the ID attribute inside the context doc, "
			+ "that the method know where to search the ID</span><br><span style=\"font-size:0.9em"
			+ ";font-weight:bold;color:#444444\"> resultDocsIdAttName:</span> <span style=\"font"
			+ "-size:0.9em\"> the method will only return documents with entries for this ID "
			+ "attribute. Set it to docIdAttName to recieve documents from the same</span><br>"
			+ "<span style=\"font-size:0.9em\">           'type' as the query document. With this"
			+ " parameter, you can specify the type of documents you want to receive.</span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index set"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size"
			+ ":0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\">return </span> <span style=\"font-size:0.9em\">List of result documents with their "
			+ "according score.</span><br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color"
			+ ":#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	List<ScoredDocument> getSimilarDocs(@Named("docIdAttName") String docIdAttName,
			@Named("docId4QueryDoc") String docId4QueryDoc,
			@Named("simAtts2Boost") Map<String, Float> simAtts2Boost,
			@Named("queryDocAttName4ContextDocId2contextDocAttName4Id") Map<String, String> queryDocAttName4ContextDocId2contextDocAttName4Id,
			@Named("resultDocsIdAttName") String resultDocsIdAttName,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Document-based similarity without linked documents. The query document is the one whose
	 * docIdAttName field equals docId. Its attributes named in simAtts2Boost, or 'body' when the
	 * map is empty or null, form the comparison. Results are documents carrying
	 * resultDocsIDAttName, identified by that attribute's values. It shares the five-parameter
	 * count of the text overload with two sets. Its Map stands third there second, so a call with
	 * null in both positions is ambiguous and does not compile.
	 */
	@Documentation("<br>"
			+ "Performs a document similarity search, based on a query document, "
			+ "the attributes that should be relevant for matching can be specified"
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> docIdAttName:</span> <span style=\"font-size:0.9em\""
			+ "> the name of the document ID attribute in order to specify the "
			+ "query document</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> docId:</span> <span style=\"font-size:0.9em"
			+ "\"> the ID of the query document</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> simAtts2Boost:</span>"
			+ " <span style=\"font-size:0.9em\"> the attribute names that should "
			+ "be considered for document similarity, together with their according "
			+ "boost factors. 1.0 is the default. In the</span><br><span style=\""
			+ "font-size:0.9em\">           case this map is empty or null, the "
			+ "method defaults to the body attribute</span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\"> resultDocsIDAttName:"
			+ "</span> <span style=\"font-size:0.9em\"> the method will only return "
			+ "documents with entries for this ID attribute. Set it to docIdAttName "
			+ "to recieve documents from the same</span><br><span style=\"font-size:"
			+ "0.9em\">           'type' as the query document. With this parameter, "
			+ "you can specify the type of documents you want to receive.</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to identify"
			+ " the index set</span><br><span style=\"font-size:0.9em\"></span><br>"
			+ "<span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">return </span> <span style=\"font-size:0.9em"
			+ "\">the IDs of the documents considered as similar, with their scores. These "
			+ "are the IDs out or the attribute specified inside resultDocsIDAttName</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">throws </span> <span style=\"font-size:0.9em"
			+ "\">Exception</span>")
	List<ScoredDocument> getSimilarDocs(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("simAtts2Boost") Map<String, Float> simAtts2Boost,
			@Named("resultDocsIDAttName") String resultDocsIDAttName,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Exposes the queue that append2Document fills for absent documents, keyed by DocID. As a map
	 * it holds one MetadataQueueEntry per key, under DocID's own equality. The LinkedHashMap type
	 * keeps the order in which entries were put into it, which a HashMap would not.
	 * addWaitingDocumentData is the call that tries to apply these entries. Comparing this map
	 * before and after that call shows which entries were applied.
	 */
	@Documentation("<br>"
			+ "Gets all waiting append2document entries."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to identify "
			+ "the index set</span><br><span style=\"font-size:0.9em\"></span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\">return "
			+ "</span> <span style=\"font-size:0.9em\">all waiting append2document entries</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	LinkedHashMap<DocID, MetadataQueueEntry> getWaitingDocumentAppends(
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Indexes one file passed as a stream. Per its documentation the bytes first go to a temporary
	 * file on the server. fileName matters mainly for its extension, which can steer the MIME type
	 * guess, so "report.pdf" serves better than "report". attNames2Values are added to the new
	 * entry. When they name no unique ID, one is generated under leechId. The method is void and
	 * does not hand back that generated ID, so callers who must find the document later should
	 * supply their own ID attribute here.
	 */
	@Documentation("<br>"
			+ "Creates a new document entry by indexing a file. A document is specified as "
			+ "byte array. This will be performed by creating a temporary file on the server. "
			+ "Notice<br>that the method generates a globally unique id under the attribute \"leechId\", "
			+ "in the case there is no one specified. With this Id the document can be referenced "
			+ "by<br>some service methods."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> fileAsStream:"
			+ "</span> <span style=\"font-size:0.9em\"> the file as InputStream</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> fileName:</span> <span "
			+ "style=\"font-size:0.9em\"> the file name - relevant is the correct file type extension "
			+ "(e.g. '.pdf'). this might be relevant for guessing the mimetype in some "
			+ "circuumstances</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\"> attNames2Values:</span> <span style=\"font-size:0.9em\"> attribute names together "
			+ "with their values that should appear additionally inside the index document entry</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	void index(@Named("fileAsStream") InputStream fileAsStream,
			@Named("fileName") String fileName,
			@Named("attNames2Values") Map<String, Collection<String>> attNames2Values,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Crawls from url, following links up to crawlingDepth hops, and indexes what it reaches. Per
	 * its documentation, when indexing fails the attribute value pairs are still inserted. A
	 * failed crawl can therefore leave an entry that holds only caller-supplied attributes, and
	 * re-running the call after such a failure can add another one. It has the same parameter
	 * count as the stream overload; the leading String and int select this one. The leechId rule
	 * of the stream overload applies here too.
	 */
	@Documentation("<br>"
			+ "Creates a new document entry by crawling and indexing a website "
			+ "or file/directory. This will be processed by leech & garvivik. In "
			+ "the case indexing gives an<br>exception, the attribute value "
			+ "pairs will be inserted without the leech/garvivik information. "
			+ "Notice that the method generates a globally unique id under the"
			+ "<br>attribute \"leechId\", in the case there is no one specified. "
			+ "With this Id the document can be referenced by some service methods."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> url:"
			+ "</span> <span style=\"font-size:0.9em\"> the URL that specifies the website or "
			+ "file/directory that should be indexed</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> crawlingDepth:</span> <span style=\"font-size:"
			+ "0.9em\"> the recursion hops for following the links dglobally unique IDg the "
			+ "crawling process</span><br><span style=\"font-size:0.9em;font-weight:bold;color"
			+ ":#444444\"> attNames2Values:</span> <span style=\"font-size:0.9em\"> additional "
			+ "attribute value pairs that should be added to the generated document entry</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em"
			+ ";font-weight:bold;color:#444444\">throws </span> <span style=\"font-size:0.9em"
			+ "\">Exception</span>")
	void index(@Named("url") String url,
			@Named("crawlingDepth") int crawlingDepth,
			@Named("attNames2Values") Map<String, Collection<String>> attNames2Values,
			@Named("indexSetId") String indexSetId) throws Exception;
	
	/**
	 * Non-blocking form of index(InputStream, ...): it returns before indexing ends, so an
	 * immediate getDocument or search may not see the new entry. append2Document calls made in
	 * between return false and are queued, then applied once the entry exists. Polling
	 * getIndexingQueueSize until it reaches zero shows when the work is done. Only failures raised
	 * before the method returns can reach the caller through its throws clause.
	 */
	@Documentation("<br>"
			+ "Creates a new document entry inside the index by indexing a "
			+ "file. The file will be processed by leech & garvivik. The method "
			+ "will not block until indexing is"
			+ "<br>finished. Calls of append2Document will be cached until the"
			+ " lucene document entry is available. A document is specified as "
			+ "byte array. This will be performed by<br>creating a temporarly"
			+ " file on the server. Notice that the method generates a globally"
			+ " unique id under the attribute \"leechId\", in the case there is"
			+ " no one<br>specified. With this Id the document can be referenced"
			+ " by some service methods."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " fileAsStream:</span> <span style=\"font-size:0.9em\"> the file as"
			+ " stream</span><br><span style=\"font-size:0.9em;font-weight:bold;color"
			+ ":#444444\"> fileName:</span> <span style=\"font-size:0.9em\"> the file"
			+ " name - relevant is the correct file type extension (e.g. '.pdf'). "
			+ "this might be relevant for guessing the mimetype in some "
			+ "circuumstances</span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\"> attNames2Values:</span> <span style=\"font-size"
			+ ":0.9em\"> attribute names together with their values that should appear "
			+ "additionally inside the index document entry</span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span"
			+ " style=\"font-size:0.9em\"> an ID to identify the index set</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	void indexDontBlock(@Named("fileAsStream") InputStream fileAsStream, @Named("fileName") String fileName, @Named("attNames2Values") Map<String, Collection<String>> attNames2Values, @Named("indexSetId") String indexSetId) throws Exception;
	
	/**
	 * Non-blocking form of index(String, int, ...): the crawl continues after the call returns.
	 * Any crawl failure that occurs afterwards can no longer surface through this call's throws
	 * clause. Appends to the documents it will create are queued until they exist, as with the
	 * stream variant. getIndexingQueueSize is the way to tell when the queued crawl work has
	 * drained.
	 */
	@Documentation("<br>"
			+ "Creates a new document entry by crawling and indexing a website "
			+ "or file/directory . This will be processed by leech & garvivik."
			+ " The method will not block until<br>indexing is finished. Calls "
			+ "of append2Document will be cached until the lucene document "
			+ "entry is available. Notice that the method generates a globally "
			+ "unique id<br>under the attribute \"leechId\", in the case there "
			+ "is no one specified. With this Id the document can be referenced "
			+ "by some service methods."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "url:</span> <span style=\"font-size:0.9em\"> the URL that specifies the "
			+ "website or file/directory that should be indexed.</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> crawlingDepth:"
			+ "</span> <span style=\"font-size:0.9em\"> the recursion hops for following "
			+ "the links dglobally unique IDg the crawling process</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> attNames2Values:"
			+ "</span> <span style=\"font-size:0.9em\"> additional attribute value pairs "
			+ "that should be added to the generated document entry</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span"
			+ " style=\"font-size:0.9em\"> an ID to identify the index set</span><br><span "
			+ "style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	void indexDontBlock(@Named("url") String url, @Named("crawlingDepth") int crawlingDepth, @Named("attNames2Values") Map<String, Collection<String>> attNames2Values, @Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Adds a document built directly from attribute names and values, with no file to parse and no
	 * crawl. Per its documentation the values are analysed by the analyzers configured on the
	 * server for each attribute. When the map names no unique ID, one is generated under leechId.
	 * The method returns nothing, so callers who need the document later should include their own
	 * ID attribute and use the docIdAttName overloads to address it.
	 */
	@Documentation("<br>"
			+ "Creates a new document entry inside the index. The values will be "
			+ "indexed according to the analyzers specified in the garvivik configuration. "
			+ "Notice that the method<br>generates a globally unique id under the "
			+ "attribute \"leechId\", in the case there is no one specified. With "
			+ "this Id the document can be referenced by some service<br>methods."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " attNames2Values:</span> <span style=\"font-size:0.9em\"> the attribtue"
			+ " names with the according value (String) entries</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span>"
			+ " <span style=\"font-size:0.9em\"> an ID to identify the index set</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:"
			+ "0.9em;font-weight:bold;color:#444444\">throws </span> <span style=\"font-size"
			+ ":0.9em\">Exception</span>")
	void insertDocument(@Named("attNames2Values") Map<String, Collection<String>> attNames2Values, @Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Drops the registration of indexSetId. Per its documentation the underlying indices stay on
	 * disk; only the configuration entry goes. resetDefaultIndex also takes the set ID, so
	 * emptying the writable index must happen before removal, while the ID still resolves. No
	 * checked exception is declared, so an implementation cannot throw a checked one from it.
	 */
	@Documentation("<br>"
			+ "Removes an index set/group from the servicehandler. The underlying "
			+ "indices won't be removed, only the index set configuration entry. "
			+ "Use<br>#resetDefaultIndex(String) in the case you want to strip an index."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "indexSetId:</span> <span style=\"font-size:0.9em\"> the ID of the set "
			+ "to remove</span>")
	void removeIndexSet(@Named("indexSetId") String indexSetId);

	/**
	 * Overwrites attributes of an existing document instead of adding to them as append2Document
	 * does. Attributes named in not2replaceAtts keep their current values. For example, a document
	 * {title:[a], tag:[x]} given attNames2Values {title:[b]} and not2replaceAtts {tag} ends with
	 * title [b] and tag [x]. False means the document was absent and the replacement was queued.
	 * It may then run later on another thread, so a read right after false shows the old state.
	 */
	@Documentation("<br>"
			+ "Replaces attribute value pairs of an existing document. In the case "
			+ "the document does not exist, the method caches and returns false. "
			+ "In the case it is cached, it<br>will be replaced in the case the "
			+ "document will exist at the end of a call of some of the indexing methods. "
			+ "The triggering can be performed before or after<br>performing the "
			+ "replacement- it's in a separate thread."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "docUId:</span> <span style=\"font-size:0.9em\"> the documents globally unique"
			+ " ID</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " attNames2Values:</span> <span style=\"font-size:0.9em\"> the attribtue value"
			+ " pairs that should replace the existing attributes of the document</span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> not2replaceAtts:"
			+ "</span> <span style=\"font-size:0.9em\"> the attributes of the documents that "
			+ "should NOT be replaced</span><br><span style=\"font-size:0.9em;font-weight:bold"
			+ ";color:#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to "
			+ "identify the index set</span><br><span style=\"font-size:0.9em\"></span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\">return </span>"
			+ " <span style=\"font-size:0.9em\">true: the data was replaced successfully, false"
			+ " in the case the document did not exist yet</span><br><span style=\"font-size:0"
			+ ".9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	boolean replaceDocumentAttributes(@Named("docUId") String docUId, @Named("attNames2Values") Map<String, Collection<String>> attNames2Values, @Named("not2replaceAtts") Set<String> not2replaceAtts, @Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Finds the document through an attribute name and value pair instead of the unique ID, then
	 * follows the four-argument overload. Java tells the two overloads apart only by argument
	 * count. not2replaceAtts is a Set, so naming an attribute twice changes nothing. The
	 * false-means-queued rule holds here too, keyed by the pair rather than a unique ID.
	 */
	@Documentation("<br>"
			+ "Replaces attribute value pairs of an existing document. In the "
			+ "case the document does not exist, the method caches and returns "
			+ "false. In the case it is cached, it<br>will be replaced in the "
			+ "case the document will exist at the end of a call of some of "
			+ "the indexing methods. The triggering can be performed before of "
			+ "after<br>performing the replacement- it's in a separate thread. "
			+ "Use this method in the case you don't use the default globally "
			+ "unique ID attribute."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "docIdAttName:</span> <span style=\"font-size:0.9em\"> the atribute name "
			+ "for the document ID</span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\"> docId:</span> <span style=\"font-size:0.9em\"> the "
			+ "document ID</span><br><span style=\"font-size:0.9em;font-weight:bold;color"
			+ ":#444444\"> attNames2Values:</span> <span style=\"font-size:0.9em\"> the "
			+ "attribtue value pairs that should replace the existing attributes of the "
			+ "document</span><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> not2replaceAtts:</span> <span style=\"font-size:0.9em\"> the "
			+ "attributes of the documents that should NOT be replaced</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</"
			+ "span> <span style=\"font-size:0.9em\"> an ID to identify the index set"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span style"
			+ "=\"font-size:0.9em\">true: the data was replaced successfully, false in "
			+ "the case the document did not exist</span><br><span style=\"font-size:0.9em"
			+ "\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	boolean replaceDocumentAttributes(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("attNames2Values") Map<String, Collection<String>> attNames2Values,
			@Named("not2replaceAtts") Set<String> not2replaceAtts,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Full search. queryString terms without an explicit field are searched in atts4Search.
	 * terms2Boost reweights the terms it names, while others keep 1.0. contextDocUIds with
	 * contextDocsWeight bring the listed documents into the ranking. resultsStartIndex and
	 * resultsEndIndex pick a window of the results, and attName4Sort switches from score order to
	 * that attribute's values. The boxed Integer and Boolean types admit null, which reverse uses
	 * for a score-ranked list. contextDocsWeight is a primitive float and cannot be null.
	 */
	@Documentation("<br>"
			+ "Performs a garvivik search and returns a set of result documents "
			+ "with according scores."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "queryString:</span> <span style=\"font-size:0.9em\"> the user query as String"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " terms2Boost:</span> <span style=\"font-size:0.9em\"> changes the weightings "
			+ "of specific terms of the user query. This method will not change the boosts "
			+ "of terms that are not refered inside the</span><br><span style=\"font-size:"
			+ "0.9em\">           parameters map. The default boost is 1.0f. The mapping is "
			+ "term => new boost/weight.</span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\"> contextDocUIds:</span> <span style=\"font-size:0.9em\""
			+ "> the 'relevant documents' that should be used for contextualization. The method"
			+ " wants the documents globally unique ID of each document</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> contextDocsWeight:</span>"
			+ " <span style=\"font-size:0.9em\"> the weight of the context documents</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> atts4Search:"
			+ "</span> <span style=\"font-size:0.9em\"> the attributes that should be searched"
			+ " if no attribute was specified to a search term explicitly</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> resultsStartIndex:</span> "
			+ "<span style=\"font-size:0.9em\"> the start index inside the result list for the "
			+ "window you want to recieve</span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\"> resultsEndIndex:</span> <span style=\"font-size:0.9em\"> "
			+ "the end index inside the result list for the window you want to recieve</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> attName4Sort:"
			+ "</span> <span style=\"font-size:0.9em\"> you can sort the results according to "
			+ "a given attribute instead of ranking them by score. This is the name of this "
			+ "attribute. Leave it empty or</span><br><span style=\"font-size:0.9em\">          "
			+ " null in the case you want to get a score sorted list</span><br><span style=\""
			+ "font-size:0.9em;font-weight:bold;color:#444444\"> reverse:</span> <span style="
			+ "\"font-size:0.9em\"> specifies whether the sorting should be reverse or not. "
			+ "True: descending, the opposite natural ordering of the values. False: ascending,"
			+ " the natural ordering of the values. Has only an effect when you sort by attribute "
			+ "name, not when you rank the results by</span><br><span style=\"font-size:0.9em\">         "
			+ "  score. Leave it null in the case you want to recieve a scored list</span><br><span "
			+ "style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set</span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\">return </span> <span style=\"font-size:0.9em\">the search result with the "
			+ "total number of hits and a list of result documents with their according score</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:"
			+ "bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	SearchResult search(@Named("queryString") String queryString,
			@Named("terms2Boost") HashMap<String, Float> terms2Boost,
			@Named("contextDocUIds") List<String> contextDocUIds,
			@Named("contextDocsWeight") float contextDocsWeight,
			@Named("atts4Search") List<String> atts4Search,
			@Named("resultsStartIndex") Integer resultsStartIndex,
			@Named("resultsEndIndex") Integer resultsEndIndex,
			@Named("attName4Sort") String attName4Sort,
			@Named("reverse") Boolean reverse,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Short form without the window and sort parameters. Its six parameters equal the first five
	 * and the last of the ten-parameter overload, so results come ranked by score. atts4Search
	 * here holds the initially selected attributes to search. Paging or attribute sorting needs
	 * the longer overload. Both return SearchResult, which carries the total hit count alongside
	 * the scored documents.
	 */
	@Documentation("<br>"
			+ "Performs a garvivik search and returns a set of result documents "
			+ "with according scores."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> "
			+ "queryString:</span> <span style=\"font-size:0.9em\"> the user query as String"
			+ "</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " terms2Boost:</span> <span style=\"font-size:0.9em\"> changes the weightings of"
			+ " specific terms of the user query. This method will not change the boosts of"
			+ " terms that are not refered inside the</span><br><span style=\"font-size:0.9em\">"
			+ "           parameters map. The default boost is 1.0f. The mapping is ter => new"
			+ " boost/weight.</span><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> contextDocUIds:</span> <span style=\"font-size:0.9em\"> the 'relevant "
			+ "documents' that should be used for contextualization. The method wants the documents"
			+ " globally unique ID of each document</span><br><span style=\"font-size:0.9em;font-"
			+ "weight:bold;color:#444444\"> contextDocsWeight:</span> <span style=\"font-size:0.9em"
			+ "\"> the weight of the context documents</span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\"> atts4Search:</span> <span style=\"font-size:0.9em\">"
			+ " the initial selected attributes that should be searched</span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span "
			+ "style=\"font-size:0.9em\"> an ID to identify the index set</span><br><span style="
			+ "\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\">return </span> <span style=\"font-size:0.9em\">the search result with the "
			+ "total number of hits and a list of result documents with their according score</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	SearchResult search(@Named("queryString") String queryString,
			@Named("terms2Boost") HashMap<String, Float> terms2Boost,
			@Named("contextDocUIds") List<String> contextDocUIds,
			@Named("contextDocsWeight") float contextDocsWeight,
			@Named("atts4Search") List<String> atts4Search,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Echo call for liveness checks: the result equals number2Bounce. A caller that sends a fresh
	 * value each time and compares it with the reply can tell a real answer from a stale one. For
	 * example, sending 4711 must bring back 4711. It takes no index set and declares no checked
	 * exception, so it works even before any addIndexSet call.
	 */
	@Documentation("<br>"
			+ "A simple function you can use to check if the service is there."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:"
			+ "#444444\"> number2Bounce:</span> <span style=\"font-size:0.9em"
			+ "\"> a random number</span><br>"
			+ "<span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "return </span> <span style=\"font-size:0.9em\">the given number"
			+ " (echo)</span>")
	int simpleAliveTest(@Named("number2Bounce") int number2Bounce);

	/**
	 * Weighted counterpart of getBuzzwords4IndexCorpus(text, max, skip, id): the keys are
	 * buzzwords and the Float values their TF/IDF weights, computed over 'body'. The signature its
	 * documentation points to, (String, String, int, boolean, String), is the next declaration.
	 * LinkedHashMap keeps the order in which terms were put in, which a plain HashMap would lose.
	 * Code that only needs the words can read the keySet.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The text"
			+ " will be given as string calculation will be on the corpus specified "
			+ "with indexSetId. The<br>buzzword calculation defaults to the 'body' "
			+ "attributes of the documents inside the index. In the case you want to "
			+ "calculate with a different attribute use the<br>method #getBuzzwordsWithTfIdf4IndexCorpus(String, "
			+ "String, int, boolean, String) instead. The method will return the "
			+ "buzzwords with according TF/IDF values."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> text:</span> <span style=\"font-size:0.9em\"> the text you want to "
			+ "have relevant terms for</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> maxNumberOfBuzzwords:</span> <span"
			+ " style=\"font-size:0.9em\"> the maximum number of buzzwords that should "
			+ "be calculated</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> skipSimilarTerms:</span> <span style=\"font-size:0.9em\">"
			+ " true: similar terms (according to a Levenshtein distance) will be skipped"
			+ " for better readability</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> indexSetId:</span> <span style=\"font-size:0.9em\"> "
			+ "the corpus that should be used for calculation, referenced by an indexID"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span style="
			+ "\"font-size:0.9em\">a list of max maxNumberOfBuzzwords relevant terms"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span style="
			+ "\"font-size:0.9em\">Exception</span>")
	LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus(
			String text,
			int maxNumberOfBuzzwords,
			boolean skipSimilarTerms,
			String indexSetId) throws Exception;

	/**
	 * Same as the four-argument weighted form, but the weights come from
	 * attName4BuzzwordCalculation instead of 'body'. text and attName4BuzzwordCalculation are
	 * adjacent Strings, so swapping them compiles. The call then ranks the attribute name as if it
	 * were the text. The map holds at most maxNumberOfBuzzwords keys, and skipSimilarTerms may
	 * leave fewer.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The text"
			+ " will be given as string, calculation will be on the corpus specified "
			+ "with indexSetId. The method will return the buzzwords with according "
			+ "TF/IDF values."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> text:</span> <span style=\"font-size:0.9em\"> the text you want to "
			+ "have relevant terms for</span><br><span style=\"font-size:0.9em;font"
			+ "-weight:bold;color:#444444\"> attName4BuzzwordCalculation:</span> <span"
			+ " style=\"font-size:0.9em\"> the attribute inside the index the buzzword"
			+ " calculation will be performed against</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> maxNumberOfBuzzwords:</span> <span "
			+ "style=\"font-size:0.9em\"> the maximum number of buzzwords that should be "
			+ "calculated</span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\"> skipSimilarTerms:</span> <span style=\"font-size:0.9em\"> true: similar terms"
			+ " (according to a Levenshtein distance) will be skipped for better readability</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:"
			+ "</span> <span style=\"font-size:0.9em\"> the corpus that should be used for "
			+ "calculation, referenced by an indexID</span><br><span style=\"font-size:0.9em\""
			+ "></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ "return </span> <span style=\"font-size:0.9em\">a list of max maxNumberOfBuzzwords"
			+ " relevant terms</span><br><span style=\"font-size:0.9em\"></span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span "
			+ "style=\"font-size:0.9em\">Exception</span>")
	LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpus(
			String text,
			String attName4BuzzwordCalculation,
			int maxNumberOfBuzzwords,
			boolean skipSimilarTerms,
			String indexSetId) throws Exception;

	/**
	 * Weighted variant of getBuzzwords4IndexCorpusDoc: the source is the document with docUId,
	 * read through the attributes in attNames4BuzzwordCalculation. Each kept term maps to its
	 * TF/IDF value. Because the return type is a map keyed by term, a term appears at most once in
	 * the result. The Set parameter means attribute names also count only once.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The text"
			+ " will be given as string, calculation will be on the corpus specified"
			+ " with indexSetId."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> docUId:</span> <span style=\"font-size:0.9em\"> the globally unique"
			+ " ID of the document</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> attNames4BuzzwordCalculation:</span> <span style="
			+ "\"font-size:0.9em\"> the attribute inside the index the buzzword calculation"
			+ " will be performed against</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> maxNumberOfBuzzwords:</span> <span style=\"font-size:0.9em\">"
			+ " the maximum number of buzzwords that should be calculated</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> skipSimilarTerms:</span> "
			+ "<span style=\"font-size:0.9em\"> true: similar terms (according to a Levenshtein"
			+ " distance) will be skipped for better readability</span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span style="
			+ "\"font-size:0.9em\"> the corpus that should be used for calculation, referenced by"
			+ " an indexID</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font"
			+ "-size:0.9em;font-weight:bold;color:#444444\">return </span> <span style=\"font-size"
			+ ":0.9em\">a list of max maxNumberOfBuzzwords relevant terms</span><br><span style"
			+ "=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold"
			+ ";color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception</span>")
	LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpusDoc(
			@Named("docUId") String docUId,
			@Named("attNames4BuzzwordCalculation") Set<String> attNames4BuzzwordCalculation,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Same as the unique-ID weighted variant, but the source document is found by an attribute
	 * name and value pair. When several documents share the pair, this signature does not settle
	 * which one is read. The first three parameters play different roles: lookup field, lookup
	 * value and the attributes to read. The overloads differ in count, six parameters here against
	 * five.
	 */
	@Documentation("<br>"
			+ "Gives relevant terms (buzzwords) according to a given text. The text"
			+ " will be given as string, calculation will be on the corpus specified"
			+ " with indexSetId."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444"
			+ "\"> docIdAttName:</span> <span style=\"font-size:0.9em\"> the name of "
			+ "the field</span><br><span style=\"font-size:0.9em;font-weight:bold;"
			+ "color:#444444\"> docId:</span> <span style=\"font-size:0.9em\"> the "
			+ "value that must match</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> attNames4BuzzwordCalculation:</span> <span style="
			+ "\"font-size:0.9em\"> the attribute inside the index the buzzword calculation"
			+ " will be performed against</span><br><span style=\"font-size:0.9em;font-weight"
			+ ":bold;color:#444444\"> maxNumberOfBuzzwords:</span> <span style=\"font-size:0.9em"
			+ "\"> the maximum number of buzzwords that should be calculated</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> skipSimilarTerms:</span>"
			+ " <span style=\"font-size:0.9em\"> true: similar terms (according to a Levenshtein "
			+ "distance) will be skipped for better readability</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> <span style=\"font-size"
			+ ":0.9em\"> the corpus that should be used for calculation, referenced by an indexID"
			+ "</span><br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em"
			+ ";font-weight:bold;color:#444444\">return </span> <span style=\"font-size:0.9em\">a "
			+ "list of max maxNumberOfBuzzwords relevant terms</span><br><span style=\"font-size:0"
			+ ".9em\"></span><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws "
			+ "</span> <span style=\"font-size:0.9em\">Exception</span>")
	LinkedHashMap<String, Float> getBuzzwordsWithTfIdf4IndexCorpusDoc(@Named("docIdAttName") String docIdAttName,
			@Named("docId") String docId,
			@Named("attNames4BuzzwordCalculation") Set<String> attNames4BuzzwordCalculation,
			@Named("maxNumberOfBuzzwords") int maxNumberOfBuzzwords,
			@Named("skipSimilarTerms") boolean skipSimilarTerms,
			@Named("indexSetId") String indexSetId) throws Exception;

	/**
	 * Extends the two-set text similarity with attName4SearchAndBuzzwordCalculation. That
	 * attribute replaces 'body' both as the fallback when simAtts2Boost is empty or null and as
	 * the attribute the buzzword calculation runs against. For example, with an empty map and
	 * attribute "abstract", the text is weighted by statistics of "abstract" in the TF/IDF set and
	 * matched against "abstract" in the search set. The three trailing Strings can be misordered
	 * without a compiler error.
	 */
	@Documentation("<br>"
			+ "Gives documents similar to a given text string. This string will "
			+ "be scored against one or more attributes of the documents, the "
			+ "scores will be summed up, the"
			+ "<br>result is a set of sorted documents. With this method you can "
			+ "distinguish between the index set that is used for TF/IDF calculations "
			+ "necessary for the similarity"
			+ "<br>search, that itself is performed in another index. (e.g. if you "
			+ "has a big index which gives you nice IDF values,"
			+ " but you want to search inside another, small"
			+ "<br>index). This method relies on a specified index documents attribute."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\""
			+ "> text:</span> <span style=\"font-size:0.9em\"> the text you want to "
			+ "have similar documents for</span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\"> simAtts2Boost:</span> <span style="
			+ "\"font-size:0.9em\"> the set of attributes this text will be scored "
			+ "against (for each document). You can also boost some attributes, default"
			+ " is 1.0. In the case</span><br><span style=\"font-size:0.9em\">           t"
			+ "his map is empty or null, the method defaults to the attribute specified"
			+ " in attName4SearchAndBuzzwordCalculation</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> attName4SearchAndBuzzwordCalculation:"
			+ "</span> <span style=\"font-size:0.9em\"> the attribute inside the index the "
			+ "buzzword calculation will be performed against</span><br><span style=\"font-size"
			+ ":0.9em;font-weight:bold;color:#444444\"> indexSetId4Search:</span> <span style=\"font"
			+ "-size:0.9em\"> an ID to identify the index set that is used for searching</span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId4TfIdfCalculation:"
			+ "</span> <span style=\"font-size:0.9em\"> an ID to identify the index set that is used for "
			+ "TF/IDF calculation</span><br><span style=\"font-size:0.9em\"></span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\">return </span> <span style=\"font-size"
			+ ":0.9em\">a set of sorted documents</span><br><span style=\"font-size:0.9em\"></span>"
			+ "<br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">throws </span> <span"
			+ " style=\"font-size:0.9em\">Exception</span>")
	SearchResult getSimilarDocs(String text, 
			Map<String, Float> simAtts2Boost,
			String attName4SearchAndBuzzwordCalculation,
			String indexSetId4Search, String indexSetId4TfIdfCalculation) throws Exception;

	/**
	 * Runs post-processing over the set: buzzword extraction, filling in missing page counts, and
	 * thumbnail generation when createThumbNails is true and, per its documentation, configured.
	 * With iterativeMode true, documents already marked as post-processed are ignored, so a
	 * repeated run only deals with the rest. The call is void and reports no progress, so a caller
	 * learns only completion or failure.
	 */
	@Documentation("<br>"
			+ "Performs the GarviVik postprocessing on the index. This comprises "
			+ "the buzzword extraction, calculating missing page counts, "
			+ "and ThumbNail generation if configured."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " createThumbNails:</span> <span style=\"font-size:0.9em\"> true: "
			+ "thumbNails will be generated, false otherwise</span><br><span style="
			+ "\"font-size:0.9em;font-weight:bold;color:#444444\"> iterativeMode:</span> "
			+ "<span style=\"font-size:0.9em\"> true: All documents of the index that "
			+ "are marked as still postprocessed will be ignored.</span><br><span style"
			+ "=\"font-size:0.9em;font-weight:bold;color:#444444\"> indexSetId:</span> "
			+ "<span style=\"font-size:0.9em\"> an ID to identify the index set</span><br>"
			+ "<span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em;"
			+ "font-weight:bold;color:#444444\">throws </span> <span style=\"font-size:0.9em"
			+ "\">Exception</span>")
	void performPostprocessing(boolean createThumbNails, boolean iterativeMode, String indexSetId) throws Exception;

	/**
	 * Empties the default index of the set, the writable member chosen by addIndexSet, so all its
	 * documents are gone. The boolean reports whether the deletion succeeded. removeIndexSet is
	 * the opposite case: it drops the registration and keeps the data. When both are wanted, this
	 * call goes first, because it needs the set ID to still be registered.
	 */
	@Documentation("<br>Resets the default index from the given index set. All documents will be gone - handle with care."
			+ "<br><br><span style=\"font-size:0.9em;font-weight:bold;color:#444444\">"
			+ " indexSetId:</span> <span style=\"font-size:0.9em\"> an ID to identify"
			+ " the index set</span><br><span style=\"font-size:0.9em\"></span><br><span"
			+ " style=\"font-size:0.9em;font-weight:bold;color:#444444\">return </span> <span"
			+ " style=\"font-size:0.9em\">true in the case deletion was sucessfull</span>"
			+ "<br><span style=\"font-size:0.9em\"></span><br><span style=\"font-size:0.9em"
			+ ";font-weight:bold;color:#444444\">throws </span> <span style=\"font-size:0.9em\">Exception"
			+ "</span>")
	boolean resetDefaultIndex(String indexSetId) throws Exception;
}
