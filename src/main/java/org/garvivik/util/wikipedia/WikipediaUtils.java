package org.garvivik.util.wikipedia;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.Bits;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.IndexAccessor;

public class WikipediaUtils {

  
  public static void main(String [] strArgs) throws Exception {
    
    File fWikipediaDump = new File(strArgs.length > 0 ? strArgs[0] : "/home/jdoe/projectz/leech/resource/testData_wikipedia/de_wikidump_mit_header_short_test4allocation.xml");
    wikipediaRedirects2TitleTags(fWikipediaDump);
    
  }
  
  
  /**
   * Collects the text of all consecutive character events that follow, because a parser may split
   * one text node into several events. Each consumed event is appended to llXmlEvents so the
   * caller can write it back. Returns "" if the next event is not character data.
   */
  static String readNextCharEventsText(XMLEventReader xmlEventReader, LinkedList<XMLEvent> llXmlEvents) throws XMLStreamException {

    StringBuilder strbText = new StringBuilder("");

    while (xmlEventReader.hasNext()) {
      // Peek first, so that the first non-character event stays in the reader for the caller.
      XMLEvent nextEvent = xmlEventReader.peek();

      if (nextEvent.isCharacters()) {
        strbText.append(nextEvent.asCharacters().getData());
        // the current event gets only read if it also contains chars
        llXmlEvents.add(xmlEventReader.nextEvent());
      } else {
        break;
      }
    }

    return strbText.toString();
  }
  
  /**
   * Replaces the "garvivikCategory" field of every live document with strNewCategoryDocEntry, so each
   * document ends up with exactly one such value.
   */
  public static void setCategoryDocEntries(String strIndexPathOrURL, String strNewCategoryDocEntry)
          throws ConfigurationException, Exception {
    
    IndexReader indexReader = null;
    IndexWriter indexWriter = null;
    
    indexReader = IndexAccessor.getLuceneIndexReader(strIndexPathOrURL, false);
    indexWriter = IndexAccessor.getIndexWriter(strIndexPathOrURL, LuceneIndexSet.getGarviVikAnalyzer());

    // null if the index has no deleted documents
    Bits liveDocs = MultiFields.getLiveDocs(indexReader);
    
    try {
      Document doc;
      int iMaxDoc = indexReader.maxDoc();
      for (int i = 0; i < iMaxDoc; i++) {
        // A document id whose liveDocs bit is unset is deleted and is skipped.
        if (liveDocs != null && !liveDocs.get(i)) {
          continue;
        }

        doc = indexReader.document(i);
        doc.removeFields("garvivikCategory");
        
        Field newField = FieldFactory.createField("garvivikCategory", strNewCategoryDocEntry);
        doc.add(newField);
        
        // Replaces all documents with the same "leechId" by this copy. The reader keeps its own
        // view, so the loop never meets the rewritten documents again.
        indexWriter.updateDocument(new Term("leechId", doc.get("leechId")), doc);
        
        // status out
        if (i % 10000 == 0)
          Logger.getLogger(WikipediaUtils.class.getName()).info(i + " documents updated");
      }
    } finally {
      Logger.getLogger(WikipediaUtils.class.getName()).info("will commit");
      // Runs in finally, so after an exception the updates made so far are still committed.
      indexWriter.commit();
      IndexAccessor.releaseIndexWriter(indexWriter);
      IndexAccessor.releaseLuceneIndexReader(indexReader);
      Logger.getLogger(WikipediaUtils.class.getName()).info("finished");
    }
  }
  
  /**
   * Gathers all redirects of a wikipedia dump and writes a new dump file, named
   * "redirectTitles_<originname>", next to the original one.
   * 
   * Redirect pages in the wiki dump are marked with "#REDIRECT [[ ... ]]" or "#WEITERLEITUNG [[ ... ]]".
   * For each of these pages, the page title and the title in the brackets are gathered.
   * In the new file, the page with the bracket title gets an additional title tag
   * for each page redirecting to it.
   * 
   * Redirect pages themselves, as well as structural pages, e.g. "Help:", "Category:" etc,
   * are removed from the new file.
   * 
   * Procedure:
   *  1. read whole xml input file, remember titles of redirect sites 
   *  2. save the xml input file again, and inject the redirect titles into the target pages
   * 
   * @param fWikipediaDump the wikipedia dump, as xml file
   * @throws FileNotFoundException
   * @throws XMLStreamException 
   */
  public static void wikipediaRedirects2TitleTags(File fWikipediaDump)
      throws FileNotFoundException, XMLStreamException {    
    
    MultiValueHashMap<String, String> hsPageTitle2Redirects = new MultiValueHashMap<String, String>();
    HashSet<String> hsRedirectPageTitles = new HashSet<String>();
    XMLEventWriter xmlEventWriter;
    XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
    String strCurrentTitle = "";

    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new FileInputStream(fWikipediaDump), "Utf-8");
    // a buffer for all events, in order to write them back to disk
    LinkedList<XMLEvent> llXmlEvents = new LinkedList<XMLEvent>();
    
    
    int iTitlesRead = 0; 
    
    while (xmlEventReader.hasNext()) {
      
      XMLEvent xmlEvent = xmlEventReader.nextEvent();
      
      // /mediawiki/page/title
      
      if (!xmlEvent.isStartElement())
        continue;

      if (xmlEvent.asStartElement().getName().getLocalPart().equals("title")) {
        
        // Titles are only remembered in this pass, so their events go to a throwaway list.
        strCurrentTitle = readNextCharEventsText(xmlEventReader, new LinkedList<XMLEvent>());
        
        iTitlesRead++;
        if (iTitlesRead % 10000 == 0)
          System.out.println("read doc #" + iTitlesRead);
        
      } else if (xmlEvent.asStartElement().getName().getLocalPart().equals("text")) {
        
        // A text element without character data is an empty page body and cannot be a redirect.
        XMLEvent nextEvent = xmlEventReader.peek();
        if (!nextEvent.isCharacters())
          // empty text
          continue;
        
        String strCharEventData = readNextCharEventsText(xmlEventReader, new LinkedList<XMLEvent>());
        
        // "#redirect" has 9 characters and "#weiterleitung" has 14, and the match ignores case.
        // The length checks also require at least one more character, so a trimmed text of exactly
        // "#REDIRECT" is not a redirect.
        if (strCharEventData != null &&
              ((strCharEventData.trim().length() >= 10 &&
                 strCharEventData.trim().substring(0, 9).toLowerCase().startsWith("#redirect")) ||
               (strCharEventData.trim().length() >= 15 &&
                 strCharEventData.trim().substring(0, 14).toLowerCase().startsWith("#weiterleitung")))) {
          
          // a redirect is found
          
          int iStart = strCharEventData.indexOf("[[");
          // Only the first "[[" and the first "]]" count. For "#REDIRECT [[Berlin]]", iStart is
          // 10, iEnd is 18 and the target is "Berlin".
          int iEnd = strCharEventData.indexOf("]]");
          // now we have the index of the substring inside the brackets
          if (iStart >= 0 && iEnd >= 0 && iEnd > iStart &&
                  iStart + 2 <= strCharEventData.length() &&
                  iEnd <= strCharEventData.length()) {
            String strRedirectTarget = strCharEventData.substring(iStart + 2, iEnd).trim();
            // The target is trimmed but the redirect title is not. Later lookups use exact string
            // equality.
            hsPageTitle2Redirects.add(strRedirectTarget, strCurrentTitle);
            hsRedirectPageTitles.add(strCurrentTitle);
            System.out.println("redirect found: (" + hsRedirectPageTitles.size() + ") " + strCurrentTitle + " => '" + strRedirectTarget + "'");
          }
        }
      }
    }
    
    
    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    System.out.println("Redirects found: " + hsPageTitle2Redirects.valueSize());
    
    System.out.println("will now inject corresponding title tags");

    XMLOutputFactory output = XMLOutputFactory.newInstance();
    xmlEventWriter = output.createXMLEventWriter(new FileOutputStream(new File(fWikipediaDump.getParentFile().getAbsolutePath() + "/redirectTitles_" + fWikipediaDump.getName())), "Utf-8");
    
    // Second pass over the same file. Every event goes through llXmlEvents, so dropped pages can
    // be taken back out before they are written.
    xmlEventReader = xmlInputFactory.createXMLEventReader(new FileInputStream(fWikipediaDump), "Utf-8");

    iTitlesRead = 0;
    while (xmlEventReader.hasNext()) {
      XMLEvent xmlEvent = xmlEventReader.nextEvent();
      llXmlEvents.add(xmlEvent);

      // just read until the start or end of element. At all other output events, we just write, not go through this if
      if (!xmlEvent.isStartElement() &&
          !xmlEvent.isEndElement())
        continue;
      
      if (xmlEvent.isStartElement() &&
          xmlEvent.asStartElement().getName().getLocalPart().equals("title")) {
        
        // Here the title events are appended to the buffer, because they have to be written out
        // again.
        strCurrentTitle = readNextCharEventsText(xmlEventReader, llXmlEvents);
        
        // remove redirect pages and pages that are not really articles
        String strSmallTitle = strCurrentTitle.trim().toLowerCase();
        // Only the redirect set uses the untrimmed title. The namespace prefixes are matched on
        // the trimmed lower-case form.
        if (hsRedirectPageTitles.contains(strCurrentTitle) ||
            strSmallTitle.startsWith("category:") ||
            strSmallTitle.startsWith("kategorie:") ||
            strSmallTitle.startsWith("vorlage:") ||
            strSmallTitle.startsWith("template:") ||
            strSmallTitle.startsWith("hilfe:") ||
            strSmallTitle.startsWith("help:") ||
            strSmallTitle.startsWith("wikipedia:") ||
            strSmallTitle.startsWith("portal:") ||
            strSmallTitle.startsWith("mediawiki:")) {
          
          // drop the buffered events of this page back to its start tag,
          // then skip the reader forward past the end tag of the page
          XMLEvent lastXmlEvent;
          // The page start tag is always still buffered, because the buffer is written only at a
          // page end tag. This loop therefore stops at this page's start tag.
          do {
            lastXmlEvent = llXmlEvents.pollLast();
          } while (!lastXmlEvent.isStartElement() ||
              !lastXmlEvent.asStartElement().getName().getLocalPart().equals("page"));
          XMLEvent nextXmlEvent;
          // The skipped events, up to and including the page end tag, are never buffered, so the
          // page is missing from the output.
          do {
            nextXmlEvent = xmlEventReader.nextEvent();
          } while (!nextXmlEvent.isEndElement() ||
              !nextXmlEvent.asEndElement().getName().getLocalPart().equals("page"));
        }
        
        
        iTitlesRead++;
        if (iTitlesRead % 10000 == 0)
          System.out.println("read doc #" + iTitlesRead);
        
      } else if (xmlEvent.isEndElement() &&
          xmlEvent.asEndElement().getName().getLocalPart().equals("title")) {
        
        // At this point the end tag of the title is already buffered. Injected titles therefore
        // follow it as extra sibling title elements.
        if (!hsPageTitle2Redirects.containsKey(strCurrentTitle))
          // ok, no redirect
          continue;
        
        // we come at this position if there is a title that will get
        // further title parts located in its scope
        for (String strRedirect : hsPageTitle2Redirects.get(strCurrentTitle)) {
          
          llXmlEvents.add(xmlEventFactory.createStartElement("", "", "title"));
          llXmlEvents.add(xmlEventFactory.createCharacters(strRedirect));
          llXmlEvents.add(xmlEventFactory.createEndElement("", "", "title"));
          
          // status out
          System.out.println("inject redirect title " + strRedirect + " at page " + strCurrentTitle);
        }
        
      }
      
      // Writing happens only at a page end tag, so a page that is dropped later can still be
      // removed from the buffer. Once more than 1000 events are buffered, several pages are
      // written at once.
      if (xmlEvent.isEndElement() &&
          xmlEvent.asEndElement().getName().getLocalPart().equals("page") &&
          llXmlEvents.size() > 1000) {
        
        // we are finished with this particular wikipage. Now, we can
        // write all collected events and empty the buffer
        for (XMLEvent xmlEventBuffered : llXmlEvents)
          xmlEventWriter.add(xmlEventBuffered);
        llXmlEvents.clear();
        
        xmlEventWriter.flush();
      }
    }
    
    // write the remaining events    
    for (XMLEvent xmlEventBuffered : llXmlEvents)
      xmlEventWriter.add(xmlEventBuffered);
    
    xmlEventWriter.flush();
    System.out.println("...finished. Inserted " + hsPageTitle2Redirects.valueSize() + " redirect titles");
    
  }
}
