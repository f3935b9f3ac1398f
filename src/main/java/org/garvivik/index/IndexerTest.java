/*
 * Holds hand-run JUnit 3 indexing experiments that read and write fixed absolute paths on a local
 * machine. The runner finds each public test* method, and main calls testIndexDocument directly.
 * The two crawl tests build the same Aperture file-system crawl and differ only in the handler.
 * One feeds a LuceneIndexSet through GarviVikCrawlerHandler, and the other uses Aperture's
 * SimpleCrawlerHandler with no index.
 */
package org.garvivik.index;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.garvivik.index.aperture.GarviVikCrawlerHandler;
import org.semanticdesktop.aperture.accessor.impl.DefaultDataAccessorRegistry;
import org.semanticdesktop.aperture.crawler.filesystem.FileSystemCrawler;
import org.semanticdesktop.aperture.datasource.filesystem.FileSystemDataSource;
import org.semanticdesktop.aperture.examples.ExampleFileCrawler;
import org.semanticdesktop.aperture.examples.handler.SimpleCrawlerHandler;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerFactoryImpl;

public class IndexerTest
		extends TestCase
{
	public static void main(String[] args)
			throws Throwable
	{
		// Runs outside a JUnit runner, and any Throwable propagates out of main with its stack
		// trace.
		new IndexerTest().testIndexDocument();
	}
	
	public void testIndexDocument()
			throws Throwable
	{
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet("bla", "/home/alice/muell/indexerTest_customer");
		// An empty map is passed, so no extra key/value pairs are supplied for the indexed
		// directory.
		Indexer.indexDocument(new File("/home/alice/work/customer_project/svn/trunk/scripts"),
				new MultiValueHashMap<String, String>(),luceneIndexSet);
	}

	/***
	 * pass path to existing lucene index (containing documents and having set indexfeature.properties file
	 */
	public void testIndexPostProcessing() throws Exception
	{
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet("bla", "/export/bob/test/garviVik/wikipedia/luceneIndex_garvivikStuff_09.10.06");
		Indexer.performPostProcessing(luceneIndexSet, false, false);
	}

	/***
	 * dumps some article content
	 * @throws Exception
	 */
	public void testApertureExampleFileCrawler() throws Exception
	{
		String[] args = {"-o", "bla", "-x",
				"/export/bob/downloads/dewiki_dump_07.2011/de_wikidump_mit_header_short.xml"};
		
		// The arguments go to the example crawler's command-line entry point exactly as a shell
		// would pass them.
		ExampleFileCrawler.main(args);
	}
	
	public void testDirectlyWithGarviVikCrawlerHandler() throws Exception
	{
		System.out.println("testDirectlyWithGarviVikCrawlerHandler");
		final FileSystemDataSource source = new FileSystemDataSource();
		// The data source gets a fresh RDF configuration container before its root folder is set
		// and before the crawler is wired to it.
		source.setConfiguration(new RDFContainerFactoryImpl().newInstance("source:filesystem"));
		source.setRootFolder("/export/bob/downloads/dewiki_dump_07.2011/dewiki-latest-pages-articles.xml");
		FileSystemCrawler crawler = new FileSystemCrawler();
		crawler.setDataSource(source);
		// The default accessor registry lets the crawler open the file-system entries it finds.
		crawler.setDataAccessorRegistry(new DefaultDataAccessorRegistry());
		
		// Crawled content goes into this index set through GarviVikCrawlerHandler.
		// testApertureSimpleCrawlerHandler crawls the same root with Aperture's own handler and no
		// index.
		LuceneIndexSet luceneIndexSet = new LuceneIndexSet("bla", "/home/bob/muell/indexerTest");
		GarviVikCrawlerHandler crawlerHandler = new GarviVikCrawlerHandler(luceneIndexSet);
		crawler.setCrawlerHandler(crawlerHandler);
		// crawl() returns when the crawl ends, and the handler receives the crawled objects along
		// the way.
		crawler.crawl();
		// dispose() runs only after crawl() returns normally; an exception from the crawl skips
		// it.
		source.dispose();		
	}
	public void testApertureSimpleCrawlerHandler() throws IOException
	{
		final FileSystemDataSource source = new FileSystemDataSource();
		source.setConfiguration(new RDFContainerFactoryImpl().newInstance("source:filesystem"));
		source.setRootFolder("/export/bob/downloads/dewiki_dump_07.2011/dewiki-latest-pages-articles.xml");
		FileSystemCrawler crawler = new FileSystemCrawler();
		crawler.setDataSource(source);
		crawler.setDataAccessorRegistry(new DefaultDataAccessorRegistry());
		
		SimpleCrawlerHandler crawlerHandler = new SimpleCrawlerHandler(true, true, false, null, null);
		crawler.setCrawlerHandler(crawlerHandler);
		crawler.crawl();
		source.dispose();		
	}

}
