package org.garvivik.index;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.garvivik.core.GarviVikException;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * Re-indexes the default index set in the background every two hours. Does nothing if no index set
 * was found when this object was built.
 */
public class CyclicIndexerRunnable implements Runnable {

	LuceneIndexSet m_luceneIndexSet ;
	

	/****BEGIN: constructor**********************************************************************/
	public CyclicIndexerRunnable(){
		try {
			// get local GarviVik service
			this.m_luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet() ;
		} catch (Exception e) {
			// The field stays null here, so run() skips the whole indexing loop and returns at
			// once.
			Logger.getLogger(getClass().getName()).warning("No Lucene service plugin with configured index found. " +
							"Disable cyclic indexing.") ;
		}
	}
	public CyclicIndexerRunnable(LuceneIndexSet luceneIndexSet){
		this.m_luceneIndexSet = luceneIndexSet ;
	}
	/****END: constructor************************************************************************/
	
	
	/****BEGIN: starting thread to index Leech documents cyclically******************************/
	public void run() {
		try {
			// run thread with low priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// only if a local GarviVik service with a configured index is found -> start cyclic indexing
			if(m_luceneIndexSet != null){
				// wait before the first indexing after plugin start (config/indexer.conf: minutes2StartCyclicIndexing)
				Integer iMinutes2Start = LuceneIndexSet.m_indexerConfig == null ? null : LuceneIndexSet.m_indexerConfig.getFirstAsInteger("minutes2StartCyclicIndexing") ;
				if (iMinutes2Start == null) iMinutes2Start = 42 ;
				Logger.getLogger(getClass().getName()).info("Will start next cyclic indexing in " 
								+ iMinutes2Start + " minutes") ;
				// By default the first run waits 42 minutes: 60000 ms × 42 = 2,520,000 ms.
				Thread.sleep(60000*iMinutes2Start) ;
				
				while(true){
					// If indexing is already running on this path, this cycle is skipped rather
					// than started twice. The two-hour wait still follows.
					if(Indexer.isIndexingInProgress(m_luceneIndexSet.getDefaultIndexPath())) {
						Logger.getLogger(getClass().getName()).info("Indexing is currently in" +
								" progress. Will start next cyclic indexing in 2 hours") ;
					}
					else{
						// ... fire global message
						KafkaRCP.fireGlobalPlatformMessage("Cyclic indexing starting", new Hashtable<Object, Object>(0)) ;
						
						// ... start re-indexing
						Logger.getLogger(getClass().getName()).info("Will start cyclic indexing") ;
						Indexer.createIndex(m_luceneIndexSet, false, true) ;
						
						// ... fire global message
						KafkaRCP.fireGlobalPlatformMessage("Cyclic indexing finished", new Hashtable<Object, Object>(0)) ;
						
						// ... wait two hours until next indexing
						Logger.getLogger(getClass().getName()).info("Will start next cyclic indexing in 2 hours") ;
					}
					
					// wait 120 minutes until next cyclic indexing step
					Thread.sleep(120*60*1000) ;
				}
			}
		} catch (Exception e) {
			// Any failure ends the thread, including an interrupt during either sleep.
			throw new GarviVikException(e) ;
		}
	}
	
	/**END: starting thread to index Leech documents cyclically******************************/
}
