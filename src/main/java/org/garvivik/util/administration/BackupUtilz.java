package org.garvivik.util.administration;

import de.dfki.inquisitor.file.FileUtilz;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;

/**
 * Copies chosen attributes of every document into a backup index and later writes them back,
 * matching documents by their "source" value.
 */
public class BackupUtilz
{

    public static void main(String[] args) throws Throwable
    {
        String strBackupIndexPath = args.length > 0 ? args[0] : "/home/someuser/backups/index_tag_backup";
        String strIndexPath2Recover = args.length > 1 ? args[1] : "/home/someuser/garvivik/resource/luceneIndex";
        // Restores into the main index and replaces every attribute that exists in both indexes.
        recoverBackup(strBackupIndexPath, strIndexPath2Recover, true);
    }
    
    
    /**
     * Kopiert (nur) die User Attribute aus einen Index heraus.
     * 
     * @param strIndexPath2Read
     * @param strIndexPath2Write4Backup
     * @throws URISyntaxException 
     * @throws IOException 
     * @throws CorruptIndexException 
     */
    public static void backupUserTags( String strIndexPath2Read, String strIndexPath2Write4Backup ) throws CorruptIndexException, IOException, URISyntaxException
    {        
        // The backup holds only these attributes plus "source".
        HashSet<String> hsAttNames = new HashSet<String>();

        // atts
        hsAttNames.add("urn:garvivik:vwfs:Organisationseinheit");
        hsAttNames.add("urn:garvivik:vwfs:Wissenslevel");
        hsAttNames.add("urn:garvivik:vwfs:Dokumentart");
        hsAttNames.add("urn:garvivik:vwfs:Prozess");
        hsAttNames.add("userannotation");

        backupAttributes(strIndexPath2Read, strIndexPath2Write4Backup, hsAttNames);
        
        
    }
    
    public static void backupAttributes( String strIndexPath2Read, String strIndexPath2Write4Backup, HashSet<String> hsAttNames ) throws CorruptIndexException, IOException, URISyntaxException
    {    	
    	System.out.println("backing up attributes " + hsAttNames);
    	
    	// The target is deleted first, so each backup replaces the previous one instead of adding
    	// to it.
    	FileUtilz.deleteDirectory(new File(strIndexPath2Write4Backup));
		IndexWriter indexWriter = null;
		RemoteIndexSearcher indexSearcher = null;
		
		try
		{
			// KeywordAnalyzer indexes each value as one single token.
			indexWriter = IndexAccessor.getIndexWriter(strIndexPath2Write4Backup, new KeywordAnalyzer());
			indexSearcher = IndexAccessor.getIndexSearcher(strIndexPath2Read);
		
			Set<String> fields2Load = new HashSet<String>();
			// "source" is always copied because recoverBackup needs it to find the matching
			// document in the main index.
			fields2Load.add("source");
			fields2Load.addAll(hsAttNames);
			
			for (int i = 0; i < indexSearcher.maxDoc(); i++) // "for all documents in index"
			{
				Map<String,Collection<String>> hsDoc = indexSearcher.doc(i, fields2Load);
				GarviVikDocument garviVikDoc = new GarviVikDocument(hsDoc);
				
				indexWriter.addDocument(garviVikDoc.asLuceneDoc());
			}
		}
		finally
		{
			IndexAccessor.releaseIndexWriter(indexWriter);
			System.out.println("finished");
		}
    }
    
    
    /**
     * Updatet den IndexPath2Write mit den Daten aus dem BackUp. Das bedeutet:
     * - man findet den aktuellen Index heraus, da dort die Attribute und Werte hochgespielt werden sollen
     * - den Index aus dem BackUp
     * 
     * - Anschließend wird ein Akt aus Dokument aus dem "aktuellen Index" erstellt:
     *  - Lade alle Daten aus dem aktuellen Index raus
     *  - entferne diese
     *  - setze Daten aus dem Backup rein
     *  
     * @param strIndexPath2ReadBackup
     * @param strIndexPath2Write
     * @throws Exception
     */
    public static void recoverBackup( String strIndexPath2ReadBackup, String strIndexPath2Write, boolean bOverWriteExistingAttributes ) throws Exception
    {
    	System.out.println("restore attributes from " + strIndexPath2ReadBackup);
    	IndexWriter indexWriter = null;
		RemoteIndexSearcher indexSearcher4backup = null;
		RemoteIndexSearcher indexSearcher4MainIndex = null;
		
		try
		{
			// The main index is written with the GarviVik analyzer, unlike the backup, which uses
			// KeywordAnalyzer.
			Analyzer analyzer = LuceneIndexSet.getGarviVikAnalyzer();
			indexWriter = IndexAccessor.getIndexWriter(strIndexPath2Write, analyzer);
			indexSearcher4backup = IndexAccessor.getIndexSearcher(strIndexPath2ReadBackup);
			indexSearcher4MainIndex = IndexAccessor.getIndexSearcher(strIndexPath2Write);
			
			for (int i = 0; i < indexSearcher4backup.maxDoc(); i++) // "for all documents in index"
			{	
				// das Document, was wiederhergestellt werden soll
				Map<String, Collection<String>> docFromBackup = indexSearcher4backup.doc(i);
				
				// source herausfinden(um dann das jeweilige Dokument aus dem Index zu laden)
				String strIdAtt = "source";
				// Every backup document must have a "source" value. Only its first value is used
				// as the key.
				Term idTerm = new Term(strIdAtt, docFromBackup.get(strIdAtt).iterator().next());
				// Only the top hit is fetched, but totalHits counts all matches, so duplicates can
				// be reported below while only the first one is read.
				TopDocs topDocs = indexSearcher4MainIndex.search(new TermQuery(idTerm), 1);
				if (topDocs.totalHits == 0)
				{
					System.err.println("no document found for " + idTerm);
				}
				else
				{
					if (topDocs.totalHits > 1)
					{
						System.err.println("more than one document found for " + idTerm);
					}
					
					// Document updaten
					Map<String, Collection<String>> docInMainIndex = indexSearcher4MainIndex.doc(topDocs.scoreDocs[0].doc);
					
					// Dokument aus Hauptindex updaten
					if (bOverWriteExistingAttributes)
					{
						for (String fieldName : docFromBackup.keySet())
						{
							docInMainIndex.remove(fieldName);
						}
					}
					
					// Each backup field replaces the whole value collection for that field. Fields
					// that are not in the backup keep their values from the main index.
					for (Map.Entry<String, Collection<String>> att2Values : docFromBackup.entrySet())
					{
						docInMainIndex.put(att2Values.getKey(), att2Values.getValue());
					}	
					
					// updateDocument deletes every document containing the source term and then
					// adds the merged one, so duplicates collapse into a single document.
					indexWriter.updateDocument(idTerm, new GarviVikDocument(docInMainIndex).asLuceneDoc());
				}
			}
		}
		finally
		{
			// Commit runs in finally, so documents already updated stay written even when the loop
			// fails partway.
			indexWriter.commit();
			IndexAccessor.releaseIndexWriter(indexWriter);
			System.out.println("finished");
		}
    }
}
