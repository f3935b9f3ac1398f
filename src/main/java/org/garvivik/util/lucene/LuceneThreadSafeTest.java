/*
 * Runs a Lucene file-system index under concurrent writers and readers to see whether they can
 * share it. testThreadSafety sets up a fresh index holding one reference document, then starts
 * five writer threads, five searcher threads and five reference-document threads on the same
 * Directory. Writers repeatedly replace their own document with a growing counter and commit.
 * Searchers reopen when the index has changed and look for counter values, and reference threads
 * read the reference document back. Reader errors end the JVM. The two fields here are read by
 * every inner runnable.
 */
package org.garvivik.util.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneThreadSafeTest
{
  /**
   * Pause in milliseconds after each loop step of every runnable; 0 means the threads only yield.
   */
  int m_iThreadSleepTime = 0;
  /**
   * Iteration count for every runnable loop; Integer.MAX_VALUE keeps the threads going until the
   * process ends.
   */
  int m_iLoops = Integer.MAX_VALUE;
  
  public static void main(String[] args)
      throws IOException
  {
    LuceneThreadSafeTest safeTest = new LuceneThreadSafeTest();
    safeTest.testThreadSafety();
  }
  
  public void testThreadSafety()
  throws IOException
  {
    File indexDir = new File("/home/testuser/muell/muell_garvivik/testLuceneIndex");
    // File.delete removes a directory only when it is empty, but the writer below is created with
    // create set to true, so the index starts empty either way.
    if(indexDir.exists())
    {
      indexDir.delete();
    }
    indexDir.mkdir();
    
    // wait long for the write lock
    IndexWriter.setDefaultWriteLockTimeout(1000000);
    
    final FSDirectory directory = FSDirectory.open(indexDir);
    // The writer is closed before any thread starts, so the write lock is free for the writer
    // threads.
    IndexWriter indexWriter = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_34), true, IndexWriter.MaxFieldLength.UNLIMITED);
    
    // create reference doc
    Document referenceDoc = new Document();
    referenceDoc.add(new Field("refenceDoc", "refvalue", Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.NO));
    indexWriter.addDocument(referenceDoc);
    
    indexWriter.close();

    // Readers open their IndexReader in their constructors, which run on this thread, so each one
    // sees the committed reference document.
    for(int i = 0; i < 5; i++)
    {
      // writer threads
      Thread thread = new Thread(new WriterRunnable(directory, i));
      thread.start();
    }
    
    for(int i = 0; i < 5; i++)
    {
      // reader threads
      Thread thread = new Thread(new SearcherRunnable(directory, i));
      thread.start();
      
      // reference doc thread
      thread = new Thread(new ReferenceDocRunnable(directory));
      thread.start();
    }
    
    
  }
  
  /**
   * Searches for a moving countOfWritings value that starts at 10 and rises by 500 after each hit:
   * once any writer's document holds 10 it looks for 510, then 1010.
   */
  class SearcherRunnable implements Runnable
  {
    Directory m_indexDir;
    int m_iReaderThreadIndex;
    int m_iCountOfWritings = 0;
    int m_iLastFound = 10;
    
    IndexReader m_indexReader;
    IndexSearcher m_indexSearcher;
    
    public SearcherRunnable(Directory indexDir,
                            int iReaderThreadIndex)
    {
      try
      {
        m_indexDir = indexDir;
        m_iReaderThreadIndex = iReaderThreadIndex;

        
        m_indexReader = IndexReader.open(m_indexDir);
        m_indexSearcher = new IndexSearcher(m_indexReader);
      }
      catch (CorruptIndexException e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    
    @Override
    public void run()
    {
      for(int i = 0; i < m_iLoops; i++)
      {
        try
        {
          int iCount2Read = m_iLastFound;
          // Updated Reader erzeugen
          if(m_indexSearcher.getIndexReader().isCurrent()== false)
          {          
            // A reader that is no longer current misses later commits, so the old reader and
            // searcher are closed and both are rebuilt on the directory.
            m_indexReader.close();
            m_indexReader = IndexReader.open(m_indexDir);
            
            m_indexSearcher.close();
            m_indexSearcher = new IndexSearcher(m_indexReader);
          }
          
          // At most 100 hits are collected, but totalHits still counts every match.
          TopDocs hits = m_indexSearcher.search(new TermQuery(new Term("countOfWritings", String.valueOf(iCount2Read))), 100);
          
          if(hits.totalHits > 0)
          {
            System.err.println(">>>>finished searching for '" + iCount2Read + "' with readerThread " + m_iReaderThreadIndex + ">>>>hitCount: " + hits.totalHits);
            m_iLastFound += 500;
          }
          Thread.sleep(m_iThreadSleepTime);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          System.exit(-1);
        }
      }
      try
      {
        m_indexSearcher.close();
        m_indexReader.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
    }
  }
  
  /**
   * Walks every document indexed with refenceDoc=refvalue and exits the JVM if its stored value
   * reads back differently, so a corrupted read of an untouched document stops the run.
   */
  class ReferenceDocRunnable implements Runnable
  {
    Directory m_indexDir;
    IndexReader m_indexReader;

    public ReferenceDocRunnable(Directory indexDir)
    {
      m_indexDir = indexDir;
      try
      {
        m_indexReader = IndexReader.open(m_indexDir);
      }
      catch (CorruptIndexException e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
    }

    @Override
    public void run()
    {
      for(int i = 0; i < m_iLoops; i++)
      {
        try
        {
          // Reopening only when commits have happened avoids opening a new reader on every pass.
          if(m_indexReader.isCurrent()== false)
          {
            m_indexReader.close();
            m_indexReader  = IndexReader.open(m_indexDir);
          }
          
          TermDocs termDocs = m_indexReader.termDocs(new Term("refenceDoc", "refvalue"));
          while(termDocs.next())
          {
            Document doc = m_indexReader.document(termDocs.doc());
            if(doc.get("refenceDoc").equals("refvalue") == false)
            {
              System.err.println("REFERENCE DOC ENTRY WRONG !!!!!!!");
              System.exit(-1);
            }
          }
          
          Thread.sleep(m_iThreadSleepTime);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          System.exit(-1);
        }
      }
      
      try
      {
        System.err.println("closing reader of Reference Doc Thread");
        m_indexReader.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
    }
  }
  
  /**
   * Each outer pass opens its own writer with create set to false, makes 10 updates, closes the
   * writer and sleeps a second. The write lock is held for the whole pass, so the five writers
   * take turns and wait under the long lock timeout set in testThreadSafety.
   */
  class WriterRunnable implements Runnable
  {
    Directory m_indexDir;
    int m_iWriterThreadIndex;
    int m_iCountOfWritings = 0;
    
    IndexWriter m_indexWriter;
    
    public WriterRunnable(Directory indexDir,
                          int iWriterThreadIndex)
    {
      m_indexDir = indexDir;
      m_iWriterThreadIndex = iWriterThreadIndex;
    }
    
    @Override
    public void run()
    {
      for(int z = 0; z < m_iLoops; z++)
      {
        try
        {
          m_indexWriter = new IndexWriter(m_indexDir, new StandardAnalyzer(Version.LUCENE_34), false, IndexWriter.MaxFieldLength.UNLIMITED);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();

          // give up if the writer could not be opened
          return;
        }

        for(int i = 0; i < 10; i++)
        {
          try
          {
            // updateDocument deletes every document with this thread's writerThreadIndex and adds
            // the new one, so each writer keeps a single document whose counter grows; after the
            // third update it holds countOfWritings 3.
            Term idTerm = new Term("writerThreadIndex", String.valueOf(m_iWriterThreadIndex));
            // The message before the update adds 1 because the counter is incremented only when
            // the field is built below; both messages fire on every 1000th update.
            if ((m_iCountOfWritings + 1) % 1000 == 0)
            {
              System.err.println("will update doc with " + (m_iCountOfWritings + 1) + " from writerThread " + m_iWriterThreadIndex);
            }
            Document doc2Add = new Document();
            doc2Add.add(new Field("countOfWritings",
                String.valueOf(++m_iCountOfWritings),
                Field.Store.YES,
                Field.Index.NOT_ANALYZED,
                Field.TermVector.NO));
            doc2Add.add(new Field(idTerm.field(), 
                idTerm.text(),
                Field.Store.YES,
                Field.Index.NOT_ANALYZED,
                Field.TermVector.NO));
            
            m_indexWriter.updateDocument(idTerm, doc2Add);
            // Committing after each update makes it visible to readers once they reopen.
            m_indexWriter.commit();
            if(m_iCountOfWritings % 1000 == 0)
              System.err.println("finished update doc with " + (m_iCountOfWritings) + " from writerThread " + m_iWriterThreadIndex);

            Thread.sleep(m_iThreadSleepTime);
          }
          catch (Exception e)
          {
            // A failed update is only printed, and the loop goes on with the next one.
            e.printStackTrace();
          }
        }

        try
        {
          // Closing releases the write lock that the next writer thread is waiting for.
          m_indexWriter.close();

          // sleep a bit to give a chance 
          // to other threads to get Lock for file write.lock
          Thread.sleep(1000);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
