package org.garvivik.index;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.text.StringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.LockObtainFailedException;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.DynaQURINotFoundException;
import org.garvivik.index.thumbnails.ThumbNailer;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * The PostProcessingRunnable creates thumbnails in a background thread for all
 * documents of the default index that don't have one yet. It waits for a
 * notification that indexing has finished before each run.
 */
public class PostProcessingRunnable implements Runnable, RCPGlobalMessageListener
{
	private static final Logger log = Logger.getLogger(PostProcessingRunnable.class.getPackage().getName());
	
	private static final int m_progressLogStepSize = 5; // report progress every 5% 
	
	private Object syncObject = new Object();
	
	public PostProcessingRunnable()
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run() {
				log.info("Shutting down the ThumbNailer service and the index writer.");
				try {ThumbNailer.shutDownOOfficeService();} catch (Exception e) {log.warning("Couldn't shut down ThumbNailer service. Reason: " + ExceptionUtils.createStackTraceString(e));}
				log.info("...finished");
			}
		});
	}
	
	public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) 
 	{
 		if (strMessageID.equals("GarviVik indexing finished")|| strMessageID.equals("default index reseting finished"))
 		{
 			synchronized (syncObject) 
 			{
 				// notify() only wakes run() if it is currently waiting on syncObject. A
 				// notification sent while a pass is in progress is lost, because run() holds the
 				// monitor and is not waiting.
 				syncObject.notify();
 			}
 		}
 	}
	
	// Returns a list with the ids of all indexed documents that have no thumbnail yet.
	public LinkedList<String> getIndexUris4NonThumbnailDocs(LuceneIndexSet luceneIndexSet) throws IOException, URISyntaxException
	{
		LinkedList <String> llUris = new LinkedList<String>(); 
		
		RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(luceneIndexSet.getDefaultIndexPath());
		BooleanQuery boolQuery = new BooleanQuery();
		
		ArrayList<String> allFieldTerms = luceneIndexSet.getAllFieldTerms("garvivikCategory");
		
		for (String fieldTerm : allFieldTerms) {
			boolQuery.add(new BooleanClause(
					new TermQuery(new Term("garvivikCategory", fieldTerm)), BooleanClause.Occur.SHOULD));
		}
		
		// Only documents in a known garvivikCategory and not marked hasThumbnail=true are returned.
		boolQuery.add(new TermQuery(new Term("hasThumbnail", "true")), BooleanClause.Occur.MUST_NOT);
		
		TopDocs topDocs = searcher.search(boolQuery, Integer.MAX_VALUE);
		
		for (ScoreDoc scoreDoc : topDocs.scoreDocs)
		{
			try 
			{
				HashSet<String> sFields = CollectionUtilz.createHashSet(new String[] {"leechId"});
				Map<String, Collection<String>> docProcessed = searcher.doc(scoreDoc.doc, sFields);
				// Takes only the first leechId value. Documents without one fail here and are
				// skipped after being logged.
				llUris.add(docProcessed.get("leechId").iterator().next());
			} 
			catch (Exception e) 
			{
				java.util.logging.Logger.getLogger(getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
			}
		}
		
		return llUris; 
	}
	
	private void showProgress(int current, int max, long minTime, long maxTime, long sumTime)
	{
	    // show "n/a" while the times still have their initial values
	    String minTimeDisplay = minTime == Long.MAX_VALUE? "n/a": String.valueOf(minTime) + " ms";
	    String maxTimeDisplay = maxTime == 0? "n/a": String.valueOf(maxTime) + " ms";
	    // The average divides by current + 1, which also counts documents skipped by the continue
	    // above. It is therefore only approximate when documents could not be loaded.
	    String avgTimeDisplay = minTime == Long.MAX_VALUE || maxTime == 0? "n/a": String.valueOf(sumTime / (current + 1)) + " ms";
	    
		// For example, current = 49 and max = 200 gives 50*100/200 = 25%.
		log.info("... " + ((current + 1) * 100 / max) + "% completed (min: " + minTimeDisplay + ", max: " + maxTimeDisplay + ", avg: " + avgTimeDisplay + ").");
	}
	
	
	boolean m_bStopPostprocessing			= false;
	boolean m_bPostProcessingInProgress 	= false;

	public void stop() {
		// A stop request is ignored while no pass is running, whereas stopNext() also cancels the
		// next pass.
		if (!isPostProcessingInProgress()) return;
		m_bStopPostprocessing = true;
		
	}
	public void stopNext() {
		m_bStopPostprocessing = true;
		
	}
	
	public boolean isPostProcessingInProgress() {
		return m_bPostProcessingInProgress;
	}
	/**
	 * Waits for notifications and then creates thumbnails for all documents
	 * of the default index that don't have one yet.
	 */
	public void run()
	{	
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // run with lowest priority
		LuceneIndexSet luceneIndexSet = null;
		// Wait for the index set of the service
		while (luceneIndexSet == null) {
		// Retries once a minute until the service's default index set is available.
		try {luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();}
		    catch (Exception e) {try {log.info("No LuceneIndexSet found. Will try again in a minute."); Thread.sleep(60 * 1000);} catch (InterruptedException e1) {}}
		}
		
		synchronized (syncObject) 
		{

			 // The first pass waits for a notification even before any run, so nothing is
			 // processed at startup until an indexing-finished or index-reset message arrives.
			 try {syncObject.wait();} catch (InterruptedException e1) {}
			
			 while (true)
			 {
				IndexWriter writer = null;
				
				try
				{
				    // Check if the default index path has been defined
					if (luceneIndexSet.getDefaultIndexPath() == null || luceneIndexSet.getDefaultIndexPath().trim().length() == 0)
					{
						log.info("Thumbnail post processing delayed because the default index path is empty!");
					}
					// if currently indexing is in progress, wait for the next notification
					else if (Indexer.isIndexingInProgress(luceneIndexSet.getDefaultIndexPath()))
					{ 
						log.info("Thumbnail post processing delayed because indexing is currently in progress.");
					}
					else if(m_bStopPostprocessing)
					{
						log.info("Thumbnail post processing is stopped.");
						// a stop request suppresses exactly this pass
						m_bStopPostprocessing = false;
					}
					else
					{
						log.info("Creating thumbnails in the background.");
	
				        // Inform RCP clients
						KafkaRCP.fireGlobalPlatformMessage("Postprocessing runnable starting", new Hashtable<Object, Object>(0));
						m_bPostProcessingInProgress = true;
						// Refresh the index reader before retrieving docs from the index
						IndexAccessor.refreshIndexReader(luceneIndexSet.getDefaultIndexPath());
						
						// Retrieve all documents without a thumbnail image
						Set<String> hsUris4NonThumbnailDocs = new HashSet<String>(getIndexUris4NonThumbnailDocs(luceneIndexSet)); 
						
						if (hsUris4NonThumbnailDocs.size() > 0)
						{
							log.info("Generating " + StringUtils.beautifyNumber(hsUris4NonThumbnailDocs.size()) + " thumbnails...");
						
							// start the ThumbNailer service
							boolean bThumbNailerAvailable = Indexer.startThumbNailer(luceneIndexSet);
							
							if (bThumbNailerAvailable)
							{
								long minTime = Long.MAX_VALUE; 
								long maxTime = 0; 
								long sumTime = 0;

								int period = 1; // report progress every "period * m_progressLogStepSize" percents to the log. Every value of period is used once.
								
								// With a zero timeout, a write lock held by the indexer makes
								// getIndexWriter throw LockObtainFailedException. That exception
								// ends the pass through the catch below.
								IndexWriterConfig.setDefaultWriteLockTimeout(0); // fail immediately if the write lock is held
								writer = IndexAccessor.getIndexWriter(luceneIndexSet.getDefaultIndexPath(), LuceneIndexSet.getGarviVikAnalyzer());
								
								// index of the current uri, used for progress reporting
								int i = -1;
								
								for (String uri : hsUris4NonThumbnailDocs)
								{
									i++;
									
									// Checked before every document, so a new indexing run or a
									// stop request ends the pass after the current document.
									if (Indexer.isIndexingInProgress(luceneIndexSet.getDefaultIndexPath()) || m_bStopPostprocessing)
									{
										log.warning("Thumbnail post processing was interrupted");
										break;
									}
									
									long time = System.currentTimeMillis();
									GarviVikDocument garviVikDoc = null;
									
									try {garviVikDoc = new GarviVikDocument(uri, luceneIndexSet);}
									catch (DynaQURINotFoundException e)
									{
										log.warning(e.getMessage());
										continue; // skip documents that can't be loaded
									}

									log.fine("Create thumbnail for " + garviVikDoc.getAttributeValue("source"));
									Indexer.generateThumbNail(garviVikDoc.asLuceneDoc(), luceneIndexSet);
									
									// mark the document as processed, whether or not a thumbnail was created
									if(garviVikDoc.getAttributeValue("hasThumbnail") == null)
										garviVikDoc.setAttributeValue("hasThumbnail", "true");
	
									time = System.currentTimeMillis() - time;							
									sumTime +=time;
									minTime = Math.min(time, minTime);
									maxTime = Math.max(time, maxTime);
	
									  // Progress is logged each time i passes another 5% step of
									  // the total, and always for the last element. For example,
									  // with 200 uris and period 1, the threshold is 200*1*5/100 =
									  // 10, so the first log is at i = 11. Because period grows by
									  // one per log, each threshold is used at most once.
									  if(i > hsUris4NonThumbnailDocs.size() * period * m_progressLogStepSize / 100 || i == hsUris4NonThumbnailDocs.size() - 1) {
										showProgress(i, hsUris4NonThumbnailDocs.size(), minTime, maxTime, sumTime);
										period++;
									}
									// Update the document in the index
	
									Term idTerm = new Term("leechId", garviVikDoc.getAttributeValue("leechId")); 
									writer.updateDocument(idTerm, garviVikDoc.asLuceneDoc());
									// Committing per document keeps finished thumbnails in the
									// index when the pass is interrupted, at the cost of one
									// commit per document.
									writer.commit();
									
								} // duty of the finally block
							}
							else log.warning("Couldn't start ThumbNailer service - won't generate thumbnails."); // duty of the finally block
						} // duty of the finally block
					} // duty of the finally block
				}
				catch (LockObtainFailedException e) 
				{
					log.warning("Thumbnail post processing was interrupted!");
				}
				catch (Throwable e)
				{
					log.severe(ExceptionUtils.createStackTraceString(e));
				}
				finally
				{
					try 
					{
						System.gc(); // release all references to the indexreader
						System.gc();
						if (writer != null) IndexAccessor.releaseIndexWriter(writer);
						// The reader is refreshed after the writer is released so later searches
						// see the committed updates.
						IndexAccessor.refreshIndexReader(luceneIndexSet.getDefaultIndexPath());
						ThumbNailer.shutDownOOfficeService();
						// The flags are reset even after an error, so a failed pass does not leave
						// the runnable marked as busy or stopped.
						m_bPostProcessingInProgress = false;
						m_bStopPostprocessing = false;
						
						log.info("...finished.");
						
				        // Inform RCP clients
						KafkaRCP.fireGlobalPlatformMessage("Postprocessing runnable finished", new Hashtable<Object, Object>(0));

						// wait for the next notification
						syncObject.wait();
					} catch (Throwable e1) {log.severe(ExceptionUtils.createStackTraceString(e1));}
				}
			} // while(true)
		} // synchronized
	} // run()

} // class PostProcessingRunnable
