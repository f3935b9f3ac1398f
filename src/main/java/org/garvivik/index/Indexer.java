package org.garvivik.index;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.PagedText;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.Link;
import org.apache.tika.sax.LinkContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.garvivik.config.AttributeConfig.IndexAttributes;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.thumbnails.ThumbNailer;
import org.garvivik.util.DateUtils;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.jasypt.util.text.BasicTextEncryptor;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * Indexes files, folders, web pages and IMAP mails into the default index of a LuceneIndexSet: the text and metadata
 * are extracted with Tika and stored under GarviVik's attribute names (see {@link IndexAttributes}); each document's ID
 * (leechId) is its source URI, so indexing a source again replaces its document. Fires the global platform message
 * "GarviVik indexing finished" after each indexing run.
 */
public class Indexer
{
	/** The sources of {@link #createIndex(LuceneIndexSet, boolean, boolean)}. */
	public static final String INDEXER_SOURCES_PATH = "config/indexerSources.conf";

	/** the key with which the IMAP configuration encrypts the passwords */
	protected static final String IMAP_PASSWORD_KEY = "geheim";

	/** the characters of a document's text that are indexed at most */
	protected static final int MAX_TEXT_LENGTH = 10 * 1024 * 1024;

	/** the web pages that one indexing run indexes at most */
	protected static final int MAX_WEB_PAGES = 1000;

	/**
	 * The thumbnail size passed to the ThumbNailer.
	 */
	protected static final int THUMBNAIL_SIZE = 256;

	protected static final Logger log = Logger.getLogger(Indexer.class.getName());

	/** index path -> number of indexing runs on it */
	protected static final HashMap<String, Integer> m_hsIndexPath2RunningJobs = new HashMap<String, Integer>();

	/** the index paths on which createIndex runs */
	protected static final Set<String> m_hsIndexPaths4CreateIndex = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Null until the first extract call creates it.
	 */
	protected static AutoDetectParser m_parser;

	/**
	 * Null until startThumbNailer succeeds.
	 */
	protected static ThumbNailer m_thumbNailer;

	/**
	 * One indexing run into one index: the writer and what was indexed.
	 */
	protected static class IndexingRun
	{
		LuceneIndexSet m_luceneIndexSet;

		IndexWriter m_writer;

		RemoteIndexSearcher m_searcher;

		MultiValueHashMap<String, String> m_hsStaticAttValues;

		FileFilter m_fileFilter;

		boolean m_bCheck4Modifications;

		/**
		 * Cleared by any failing file, mail, folder or page. The run goes on, and this becomes
		 * index()'s result.
		 */
		boolean m_bCompleteWithoutExceptions = true;

		int m_iDocsIndexed = 0;

		/**
		 * IDs written or found unchanged in this run. removeDeletedFiles never removes an ID in
		 * this set.
		 */
		HashSet<String> m_hsVisitedIds = new HashSet<String>();

		/**
		 * Bounds the crawl. Each URL is fetched at most once per run, and at most MAX_WEB_PAGES
		 * are tried, failed ones included.
		 */
		HashSet<String> m_hsVisitedUrls = new HashSet<String>();



		IndexingRun(LuceneIndexSet luceneIndexSet, IndexWriter writer, MultiValueHashMap<String, String> hsStaticAttValues, FileFilter fileFilter,
				boolean bCheck4Modifications)
		{
			m_luceneIndexSet = luceneIndexSet;
			m_writer = writer;
			m_hsStaticAttValues = hsStaticAttValues;
			m_fileFilter = fileFilter;
			m_bCheck4Modifications = bCheck4Modifications;
			m_searcher = IndexAccessor.getIndexSearcher(luceneIndexSet.getDefaultIndexPath());
		}



		/**
		 * Adds or replaces the document with the extracted attributes, plus the static ones (those of the caller replace
		 * extracted ones of the same name).
		 */
		void addDocument(LinkedHashMap<String, List<String>> hsAttName2Values) throws IOException
		{
			// Configured pairs are applied first and the caller's pairs second, so the caller's
			// values replace any value of the same name, configured ones included.
			MultiValueConfiguration indexerConfig = LuceneIndexSet.m_indexerConfig;
			MultiValueConfiguration configuredStaticPairs = indexerConfig == null ? null : indexerConfig.getFirstAsConfiguration("staticAttributeValuePairs");
			if (configuredStaticPairs != null)
				for (Map.Entry<String, ConfigurationValue> attName2Value : configuredStaticPairs.entryList())
				{
					// a configured category replaces the extracted one, other pairs are added
					if (attName2Value.getKey().equals(IndexAttributes.GARVIVIK_CATEGORY)) hsAttName2Values.remove(IndexAttributes.GARVIVIK_CATEGORY);
					add(hsAttName2Values, attName2Value.getKey(), attName2Value.getValue().getAsString());
				}
			if (m_hsStaticAttValues != null)
			{
				// Example: a caller passing category "x" removes both the extracted "files" and
				// any configured category, leaving only "x".
				for (String strAttName : m_hsStaticAttValues.keySet())
					hsAttName2Values.remove(strAttName);
				for (Map.Entry<String, String> attName2Value : m_hsStaticAttValues.entryList())
					add(hsAttName2Values, attName2Value.getKey(), attName2Value.getValue());
			}

			Document document = new Document();
			for (Map.Entry<String, List<String>> attName2Values : hsAttName2Values.entrySet())
				for (String strValue : attName2Values.getValue())
				{
					org.apache.lucene.document.Field field = FieldFactory.createField(attName2Values.getKey(), strValue);
					if (field != null) document.add(field);
				}
			List<String> lDocIds = hsAttName2Values.get(IndexAttributes.ID);
			// Only the first ID value is used. Every source in this class sets ID through
			// setAttributes, and a random ID would make each indexing add a new document instead
			// of replacing one.
			String strDocId = lDocIds == null ? UUID.randomUUID().toString() : lDocIds.get(0);
			if (lDocIds == null) document.add(FieldFactory.createField(IndexAttributes.ID, strDocId));
			// updateDocument deletes every document with this ID and then adds the new one, so
			// indexing a source again replaces its document.
			m_writer.updateDocument(new Term(IndexAttributes.ID, strDocId), document);
			m_hsVisitedIds.add(strDocId);
			m_iDocsIndexed++;
			if (m_iDocsIndexed % 100 == 0) log.info(m_iDocsIndexed + " documents indexed into '" + m_luceneIndexSet.getDefaultIndexPath() + "'");
		}



		/**
		 * Indexes the file, or the files in the folder and, up to iDepth folder levels below (all if negative), in its
		 * sub folders. Hidden files and folders and linked folders are left out.
		 */
		void indexFile(File file, int iDepth)
		{
			if (!file.isDirectory())
			{
				indexSingleFile(file);
				return;
			}
			// listFiles returns null for an unreadable folder, which is skipped without marking
			// the run incomplete.
			File[] children = file.listFiles(m_fileFilter);
			if (children == null) return;
			// Sorting keeps the order of indexing the same across runs.
			Arrays.sort(children);
			for (File child : children)
			{
				// The platform's hidden flag and a leading dot both exclude an entry. The folder
				// passed in is not itself checked.
				if (child.isHidden() || child.getName().startsWith(".")) continue;
				if (!child.isDirectory())
					indexSingleFile(child);
				else if (iDepth != 0 && !Files.isSymbolicLink(child.toPath())) indexFile(child, iDepth - 1);
			}
		}



		void indexSingleFile(File file)
		{
			String strDocId = file.toURI().toString();
			try
			{
				// The stored value is compared as a string, so both sides must come from
				// DateUtils.date2Number.
				String strModified = String.valueOf(DateUtils.date2Number(new Date(file.lastModified())));
				if (m_bCheck4Modifications && strModified.equals(getStoredValue(strDocId, IndexAttributes.MODIFIED)))
				{
					// Unchanged files still count as visited, so removeDeletedFiles keeps them.
					m_hsVisitedIds.add(strDocId);
					return;
				}
				Metadata metadata = new Metadata();
				metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());
				LinkedHashMap<String, List<String>> hsAttName2Values;
				// The stream is closed even when extraction fails.
				try (InputStream inputStream = TikaInputStream.get(file.toPath()))
				{
					hsAttName2Values = extract(inputStream, metadata, null);
				}
				add(hsAttName2Values, IndexAttributes.MODIFIED, strModified);
				setAttributes(hsAttName2Values, metadata, strDocId, file.getName(), "files");
				addDocument(hsAttName2Values);
			}
			catch (Exception | LinkageError e)
			{
				m_bCompleteWithoutExceptions = false;
				log.log(Level.WARNING, "Could not index '" + file + "'", e);
			}
		}



		/**
		 * Indexes the mails of an IMAP folder, given as an "imap_directory" source: server, username, password (encrypted
		 * as the IMAP configuration stores it), directory (the folder) and SSL.
		 */
		void indexImapFolder(MultiValueConfiguration imapConfig)
		{
			String strServer = imapConfig.getFirstAsString("server");
			String strUser = imapConfig.getFirstAsString("username");
			// A missing SSL entry means plain IMAP.
			boolean bSSL = Boolean.TRUE.equals(imapConfig.getFirstAsBoolean("SSL"));
			Store store = null;
			try
			{
				BasicTextEncryptor encryptor = new BasicTextEncryptor();
				encryptor.setPassword(IMAP_PASSWORD_KEY);
				// Session settings come from the system properties.
				store = Session.getInstance(System.getProperties()).getStore(bSSL ? "imaps" : "imap"); // e.g. -Dmail.imap.port
				// The configured password is stored encrypted and is decrypted with
				// IMAP_PASSWORD_KEY.
				store.connect(strServer, strUser, encryptor.decrypt(imapConfig.getFirstAsString("password")));
				Folder folder = store.getFolder(imapConfig.getFirstAsString("directory"));
				// The folder is opened only for reading.
				folder.open(Folder.READ_ONLY);
				String strFolderUri = (bSSL ? "imaps://" : "imap://") + strUser + "@" + strServer + "/" + folder.getFullName() + "/";
				for (Message message : folder.getMessages())
				{
					// With UIDFolder the ID uses the IMAP UID. Otherwise it uses the message
					// number, which can shift when mails are deleted.
					String strDocId = strFolderUri + (folder instanceof UIDFolder ? ((UIDFolder) folder).getUID(message) : message.getMessageNumber());
					try
					{
						// mails do not change, so a mail in the index is not indexed again
						if (m_bCheck4Modifications && getStoredValue(strDocId, IndexAttributes.ID) != null) continue;
						// The whole raw mail is held in memory and handed to Tika as
						// message/rfc822.
						ByteArrayOutputStream mailBytes = new ByteArrayOutputStream();
						message.writeTo(mailBytes);
						Metadata metadata = new Metadata();
						metadata.set(Metadata.CONTENT_TYPE, "message/rfc822");
						LinkedHashMap<String, List<String>> hsAttName2Values = extract(new ByteArrayInputStream(mailBytes.toByteArray()), metadata, null);
						// A mail without a subject gets no default title, because add skips null
						// values.
						setAttributes(hsAttName2Values, metadata, strDocId, message.getSubject(), "mails");
						addDocument(hsAttName2Values);
					}
					catch (Exception e)
					{
						m_bCompleteWithoutExceptions = false;
						log.log(Level.WARNING, "Could not index the mail '" + strDocId + "'", e);
					}
				}
				// Not reached when listing or opening fails. The store is still closed in finally.
				folder.close(false);
			}
			catch (Exception e)
			{
				m_bCompleteWithoutExceptions = false;
				log.log(Level.WARNING, "Could not index the IMAP folder '" + imapConfig.getFirstAsString("directory") + "' of " + strUser + "@" + strServer, e);
			}
			finally
			{
				try
				{
					if (store != null) store.close();
				}
				catch (MessagingException e)
				{
					log.fine("closing the IMAP store: " + e);
				}
			}
		}



		/**
		 * Indexes the web page and, up to iDepth link levels away, the pages it links to.
		 */
		void indexUrl(String strUrl, int iDepth)
		{
			// The cap is checked before the add, so a URL seen before returns without a second
			// fetch.
			if (m_hsVisitedUrls.size() >= MAX_WEB_PAGES || !m_hsVisitedUrls.add(strUrl)) return;
			LinkContentHandler linkHandler = new LinkContentHandler();
			try
			{
				URLConnection connection = new URL(strUrl).openConnection();
				// The connection may take 15 seconds to open, and each read may wait 60 seconds.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				connection.setRequestProperty("User-Agent", "GarviVik indexer");
				Metadata metadata = new Metadata();
				metadata.set(Metadata.RESOURCE_NAME_KEY, strUrl);
				if (connection.getContentType() != null) metadata.set(Metadata.CONTENT_TYPE, connection.getContentType());
				LinkedHashMap<String, List<String>> hsAttName2Values;
				try (InputStream inputStream = TikaInputStream.get(connection.getInputStream()))
				{
					hsAttName2Values = extract(inputStream, metadata, linkHandler);
				}
				// 0 means the server sent no date, and then no MODIFIED value is added.
				if (connection.getLastModified() > 0)
					add(hsAttName2Values, IndexAttributes.MODIFIED, String.valueOf(DateUtils.date2Number(new Date(connection.getLastModified()))));
				setAttributes(hsAttName2Values, metadata, strUrl, strUrl, "web");
				addDocument(hsAttName2Values);
			}
			catch (Exception | LinkageError e)
			{
				m_bCompleteWithoutExceptions = false;
				log.log(Level.WARNING, "Could not index '" + strUrl + "'", e);
				return;
			}
			// Links are followed only from pages indexed without error. Depth 1, as used for
			// feeds, indexes the feed and the pages it links to.
			if (iDepth <= 0) return;
			for (Link link : linkHandler.getLinks())
				try
				{
					URI linkUri = new URI(strUrl).resolve(link.getUri().trim());
					// The URI is rebuilt without its fragment, so page.html#a and page.html#b
					// count as one URL.
					String strLink = new URI(linkUri.getScheme(), linkUri.getSchemeSpecificPart(), null).toString();
					// Only http and https links are followed, so mailto:, ftp: and similar links
					// are dropped.
					if (strLink.startsWith("http://") || strLink.startsWith("https://")) indexUrl(strLink, iDepth - 1);
				}
				catch (Exception e)
				{
					log.fine("Ignore link '" + link.getUri() + "': " + e);
				}
		}



		/**
		 * @return the first stored value of the attribute of the document in the index, null if there is none
		 */
		String getStoredValue(String strDocId, String strAttName) throws IOException
		{
			TopDocs topDocs = m_searcher.search(new TermQuery(new Term(IndexAttributes.ID, strDocId)), 1);
			// Only the first hit is read, since addDocument keeps one document per ID.
			if (topDocs.totalHits == 0) return null;
			Collection<String> values = m_searcher.doc(topDocs.scoreDocs[0].doc, Collections.singleton(strAttName)).get(strAttName);
			// Returns null both for a missing attribute and for one with no values.
			return values == null || values.isEmpty() ? null : values.iterator().next();
		}
	}



	protected static void add(Map<String, List<String>> hsAttName2Values, String strAttName, String strValue)
	{
		// Null and blank values are never added. The values of one attribute keep their order.
		if (strValue != null && strValue.trim().length() > 0) hsAttName2Values.computeIfAbsent(strAttName, strKey -> new LinkedList<String>()).add(strValue);
	}



	/**
	 * Marks the start of an indexing run on the index.
	 */
	protected static void begin(String strIndexPath)
	{
		synchronized (m_hsIndexPath2RunningJobs)
		{
			// The absolute path is the key, so relative and absolute spellings of one index count
			// as the same index.
			m_hsIndexPath2RunningJobs.merge(new File(strIndexPath).getAbsolutePath(), 1, Integer::sum);
		}
	}



	/**
	 * Indexes the sources of {@link #INDEXER_SOURCES_PATH} into the default index of the set: each folder of a
	 * "directory" entry with all its sub folders, each web feed of an "rss_feed" entry with the pages it links to and the
	 * mails of each IMAP folder of an "imap_directory" entry.
	 * 
	 * @param bResetIndex true: the default index is emptied first
	 * @param bCheck4Modifications true: files whose modification date did not change since they were indexed are left
	 *            as they are, and the documents of files that were deleted from the folders are removed
	 * @return true if all sources were indexed without errors; false if some failed or createIndex already runs on the
	 *         index
	 */
	public static boolean createIndex(LuceneIndexSet luceneIndexSet, boolean bResetIndex, boolean bCheck4Modifications) throws Exception
	{
		String strIndexPath = luceneIndexSet.getDefaultIndexPath();
		// This guards only against createIndex running twice on the same path. Other index() calls
		// can still run alongside, and their count is kept separately by begin and end.
		if (!m_hsIndexPaths4CreateIndex.add(strIndexPath))
		{
			log.warning("Indexing of '" + strIndexPath + "' is already running");
			return false;
		}
		try
		{
			MultiValueConfiguration sourceConfig = new MultiValueConfiguration();
			File fSourceConfig = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(INDEXER_SOURCES_PATH));
			// A missing sources file leaves the configuration empty. The run still takes place,
			// indexes nothing and fires its message.
			if (fSourceConfig.exists()) sourceConfig.loadFromFile(fSourceConfig);
			// The reset happens after the guard is taken, so no other createIndex can write into
			// the index meanwhile.
			if (bResetIndex) luceneIndexSet.resetDefaultIndex();

			log.info("Indexing the sources of '" + fSourceConfig + "' into '" + strIndexPath + "'");
			return index(luceneIndexSet, null, null, bCheck4Modifications, run -> {
				ArrayList<File> alDirs = new ArrayList<File>();
				for (String strDir : sourceConfig.getAllAsString("directory"))
				{
					File fDir = new File(strDir).getAbsoluteFile();
					if (!fDir.exists())
					{
						log.warning("Indexer source '" + strDir + "' does not exist");
						continue;
					}
					alDirs.add(fDir);
					run.indexFile(fDir, -1);
				}
				for (String strFeed : sourceConfig.getAllAsString("rss_feed"))
					run.indexUrl(strFeed, 1);
				for (MultiValueConfiguration imapConfig : sourceConfig.getAllAsConfiguration("imap_directory"))
					run.indexImapFolder(imapConfig);
				// Only existing folders are in alDirs, so documents below a missing source folder
				// are kept.
				if (bCheck4Modifications) removeDeletedFiles(run, alDirs);
			});
		}
		finally
		{
			// The guard is released in finally, so a failed run does not block the next one.
			m_hsIndexPaths4CreateIndex.remove(strIndexPath);
		}
	}



	protected static void end(String strIndexPath, int iDocsIndexed)
	{
		synchronized (m_hsIndexPath2RunningJobs)
		{
			// This is the counterpart of begin: 2 becomes 1, and 1 removes the key, so containsKey
			// reports no run once the last one ends.
			m_hsIndexPath2RunningJobs.computeIfPresent(new File(strIndexPath).getAbsolutePath(), (strPath, iJobs) -> iJobs > 1 ? iJobs - 1 : null);
		}
		Hashtable<Object, Object> hsMetadata = new Hashtable<Object, Object>();
		hsMetadata.put("indexPath", strIndexPath);
		hsMetadata.put("documentCount", iDocsIndexed);
		// in an own thread, as listeners may wait for their current work before they take it
		new Thread(() -> KafkaRCP.fireGlobalPlatformMessage("GarviVik indexing finished", hsMetadata), "GarviVik indexing finished").start();
	}



	/**
	 * Extracts text and metadata of the stream with Tika; the links found are given to the link handler, if any.
	 * 
	 * @return the text as body, the metadata under their Tika names (but for Tika's own, the access permissions and
	 *         Tika's date under "modified", which GarviVik sets itself as a number)
	 */
	protected static LinkedHashMap<String, List<String>> extract(InputStream inputStream, Metadata metadata, LinkContentHandler linkHandler)
			throws Exception
	{
		synchronized (Indexer.class)
		{
			// The parser is created once under the class lock and then shared by all runs.
			if (m_parser == null) m_parser = new AutoDetectParser();
		}
		// The limit is in characters, 10 × 1024 × 1024 = 10,485,760.
		WriteOutContentHandler textWriter = new WriteOutContentHandler(MAX_TEXT_LENGTH);
		BodyContentHandler textHandler = new BodyContentHandler(textWriter);
		try
		{
			m_parser.parse(inputStream, linkHandler == null ? textHandler : new TeeContentHandler(textHandler, linkHandler), metadata,
					new ParseContext());
		}
		catch (Exception e)
		{
			// an overlong text is indexed up to the limit
			if (!textWriter.isWriteLimitReached(e)) throw e;
		}

		LinkedHashMap<String, List<String>> hsAttName2Values = new LinkedHashMap<String, List<String>>();
		add(hsAttName2Values, IndexAttributes.BODY, textWriter.toString().trim());
		// Tika's own X- names, access permissions, the resource name and "modified" are left out.
		// GarviVik sets MODIFIED itself as a number.
		for (String strName : metadata.names())
			if (!strName.startsWith("X-") && !strName.startsWith("access_permission:") && !strName.equals(Metadata.RESOURCE_NAME_KEY)
					&& !strName.equals(IndexAttributes.MODIFIED))
				for (String strValue : metadata.getValues(strName))
					add(hsAttName2Values, strName, strValue);
		return hsAttName2Values;
	}



	/**
	 * Creates the thumbnail of the document's source file (for documents of local files) in the default index of the
	 * set, see {@link GarviVikDocument#getThumbNailFile(String, String)}.
	 */
	public static void generateThumbNail(Document luceneDocument, LuceneIndexSet luceneIndexSet) throws Exception
	{
		String strSource = luceneDocument.get(IndexAttributes.SOURCE);
		String strDocId = luceneDocument.get(IndexAttributes.ID);
		// Only documents of local files get thumbnails.
		if (strSource == null || strDocId == null || !strSource.startsWith("file:")) return;
		File fSource = new File(new URI(strSource));
		// The thumbnailer is started on first need. If it cannot start, no thumbnail is made.
		if (!fSource.isFile() || (m_thumbNailer == null && !startThumbNailer(luceneIndexSet))) return;

		Image thumbNail = m_thumbNailer.generateThumbNail(fSource, THUMBNAIL_SIZE);
		if (thumbNail == null) return;
		RenderedImage image;
		if (thumbNail instanceof RenderedImage)
			image = (RenderedImage) thumbNail;
		else
		{
			// getWidth(null) and getHeight(null) return -1 while the size is unknown, but
			// BufferedImage needs sizes of at least 1.
			BufferedImage bufferedImage = new BufferedImage(Math.max(1, thumbNail.getWidth(null)), Math.max(1, thumbNail.getHeight(null)),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = bufferedImage.createGraphics();
			graphics.drawImage(thumbNail, 0, 0, null);
			graphics.dispose();
			image = bufferedImage;
		}
		File fThumbNail = GarviVikDocument.getThumbNailFile(strDocId, luceneIndexSet.getDefaultIndexPath());
		// The thumbnail's folder is created if missing, because ImageIO.write does not create
		// folders.
		fThumbNail.getParentFile().mkdirs();
		ImageIO.write(image, ThumbNailer.IMAGE_TYPE, fThumbNail);
	}



	/**
	 * Indexes a file, the files of a folder, or a web page with the pages it links to, into the default index of the
	 * set.
	 * 
	 * @param strURLOrPath a file or folder path, a file: URI or a http(s) URL
	 * @param hsStaticAttValues attributes that every document gets, in place of the extracted ones of the same name; may
	 *            be null
	 * @param iCrawlingDepth for a folder: how many sub folder levels are indexed, all if negative; for a web page: how
	 *            many link levels away pages are indexed, none if negative
	 * @param fileFilter the files and folders of a folder that are indexed; null: all
	 * @param bCheck4Modifications true: files whose modification date did not change since they were indexed are left
	 *            as they are
	 * @return true if everything was indexed without errors
	 */
	public static boolean index(String strURLOrPath, MultiValueHashMap<String, String> hsStaticAttValues, int iCrawlingDepth, FileFilter fileFilter,
			boolean bCheck4Modifications, LuceneIndexSet luceneIndexSet) throws Exception
	{
		return index(luceneIndexSet, hsStaticAttValues, fileFilter, bCheck4Modifications, run -> {
			// A remote path is crawled as a URL. Anything else, including a file: URI, is treated
			// as a file or folder.
			if (IndexAccessor.isRemote(strURLOrPath))
				run.indexUrl(strURLOrPath.trim(), iCrawlingDepth);
			else
				run.indexFile(strURLOrPath.startsWith("file:") ? new File(new URI(strURLOrPath)) : new File(strURLOrPath), iCrawlingDepth);
		});
	}



	protected interface IndexingWork
	{
		void run(IndexingRun run) throws Exception;
	}



	/**
	 * Does the work as one indexing run on the default index of the set: marks the index as being indexed, commits at
	 * the end, refreshes the index reader and fires "GarviVik indexing finished".
	 */
	protected static boolean index(LuceneIndexSet luceneIndexSet, MultiValueHashMap<String, String> hsStaticAttValues, FileFilter fileFilter,
			boolean bCheck4Modifications, IndexingWork work) throws Exception
	{
		String strIndexPath = luceneIndexSet.getDefaultIndexPath();
		// Checked before begin, so a bad path never leaves a running-job count behind.
		if (strIndexPath == null || strIndexPath.trim().length() == 0) throw new IllegalStateException("The index set has no default index");
		// begin is called before the try and end in its finally, so every begin is matched by
		// exactly one end.
		begin(strIndexPath);
		IndexingRun run = null;
		try
		{
			IndexWriter writer = IndexAccessor.getIndexWriter(strIndexPath, LuceneIndexSet.getGarviVikAnalyzer());
			try
			{
				run = new IndexingRun(luceneIndexSet, writer, hsStaticAttValues, fileFilter, bCheck4Modifications);
				work.run(run);
				// The commit is reached only if the work completes without throwing.
				writer.commit();
			}
			finally
			{
				IndexAccessor.releaseIndexWriter(writer);
				// The writer is released and the reader refreshed even when the work fails.
				IndexAccessor.refreshIndexReader(strIndexPath, true);
			}
			log.info(run.m_iDocsIndexed + " documents indexed into '" + strIndexPath + "'");
			// Failures of single files, mails or pages do not stop the run or the commit. They
			// only make this false.
			return run.m_bCompleteWithoutExceptions;
		}
		finally
		{
			// run is still null when no writer could be obtained, and then 0 documents are
			// reported.
			end(strIndexPath, run == null ? 0 : run.m_iDocsIndexed);
		}
	}



	/**
	 * Indexes a file, or the files of a folder with all its sub folders.
	 */
	public static boolean indexDocument(File file, MultiValueHashMap<String, String> hsStaticAttValues, LuceneIndexSet luceneIndexSet) throws Exception
	{
		// -1 indexes the whole folder tree, and no modification check is made, so every file is
		// read again.
		return index(file.getPath(), hsStaticAttValues, -1, null, false, luceneIndexSet);
	}



	/**
	 * @return true while an indexing run writes into the index
	 */
	public static boolean isIndexingInProgress(String strIndexPath)
	{
		if (strIndexPath == null) return false;
		synchronized (m_hsIndexPath2RunningJobs)
		{
			// The path is made absolute in the same way as in begin and end, so the keys match.
			return m_hsIndexPath2RunningJobs.containsKey(new File(strIndexPath).getAbsolutePath());
		}
	}



	/**
	 * Same as {@link #isIndexingInProgress(String)}.
	 */
	public static boolean isLeechIndexingInProgress(String strIndexPath)
	{
		return isIndexingInProgress(strIndexPath);
	}



	/**
	 * Post-processes the documents of the default index: adds their buzzwords (of the attributes of
	 * "buzzwordSourceAttribute" in config/indexer.conf, "buzzwordCount" many) and, if bCreateThumbNails, their
	 * thumbnails, and marks them as post-processed.
	 * 
	 * @param bIterativeMode true: only the documents not yet post-processed, each committed at once, so searches see the
	 *            progress; false: every document again, the ones already post-processed too
	 */
	public static void performPostProcessing(LuceneIndexSet luceneIndexSet, boolean bCreateThumbNails, boolean bIterativeMode) throws Exception
	{
		String strIndexPath = luceneIndexSet.getDefaultIndexPath();
		IndexAccessor.refreshIndexReader(strIndexPath, true);
		// Documents not yet post-processed come first. In non-iterative mode the already
		// post-processed ones follow.
		LinkedList<String> llDocIds = luceneIndexSet.getIndexUris4NonPostProcessedDocs();
		if (!bIterativeMode) llDocIds.addAll(luceneIndexSet.getIndexUris4PostProcessedDocs());
		// Without an indexer configuration the defaults apply: body as source and 13 buzzwords.
		MultiValueConfiguration indexerConfig = LuceneIndexSet.m_indexerConfig == null ? new MultiValueConfiguration() : LuceneIndexSet.m_indexerConfig;
		Set<String> hsBuzzwordSourceAtts = new LinkedHashSet<String>(indexerConfig.getAllAsString("buzzwordSourceAttribute"));
		if (hsBuzzwordSourceAtts.isEmpty()) hsBuzzwordSourceAtts.add(IndexAttributes.BODY);
		Integer iBuzzwordCount = indexerConfig.getFirstAsInteger("buzzwordCount");
		// The thumbnailer is started once for the whole pass. If it fails, no thumbnails are made.
		boolean bThumbNailerAvailable = bCreateThumbNails && startThumbNailer(luceneIndexSet);
		log.info("Post-processing " + llDocIds.size() + " documents of '" + strIndexPath + "'");

		RemoteIndexSearcher searcher = IndexAccessor.getIndexSearcher(strIndexPath);
		IndexWriter writer = IndexAccessor.getIndexWriter(strIndexPath, LuceneIndexSet.getGarviVikAnalyzer());
		try
		{
			for (String strDocId : llDocIds)
			{
				TopDocs topDocs = searcher.search(new TermQuery(new Term(IndexAttributes.ID, strDocId)), 1);
				// IDs whose document is gone by now are skipped.
				if (topDocs.totalHits == 0) continue;
				Map<String, Collection<String>> hsDoc = searcher.doc(topDocs.scoreDocs[0].doc);
				List<String> lBuzzwords = Buzzwords.getBuzzwords(strDocId, hsBuzzwordSourceAtts, iBuzzwordCount == null ? 13 : iBuzzwordCount, true,
						luceneIndexSet.getIndexPaths());
				// The buzzwords are joined with spaces into a single value.
				hsDoc.put(IndexAttributes.BUZZWORDS, new ArrayList<String>(Collections.singletonList(String.join(" ", lBuzzwords))));
				hsDoc.put(IndexAttributes.POSTPROCESSED, new ArrayList<String>(Collections.singletonList("true")));
				Document luceneDocument = new GarviVikDocument(hsDoc).asLuceneDoc();
				if (bThumbNailerAvailable)
				{
					try
					{
						generateThumbNail(luceneDocument, luceneIndexSet);
					}
					catch (Exception e)
					{
						log.log(Level.FINE, "No thumbnail for '" + strDocId + "'", e);
					}
					// The file is checked even when generation failed, so a thumbnail from an
					// earlier run still counts.
					if (GarviVikDocument.getThumbNailFile(strDocId, luceneIndexSet.getDefaultIndexPath()).isFile())
					{
						hsDoc.put(IndexAttributes.HAS_THUMBNAIL, new ArrayList<String>(Collections.singletonList("true")));
						// The Lucene document is rebuilt so that it carries HAS_THUMBNAIL.
						luceneDocument = new GarviVikDocument(hsDoc).asLuceneDoc();
					}
				}
				writer.updateDocument(new Term(IndexAttributes.ID, strDocId), luceneDocument);
				if (bIterativeMode)
				{
					// Each document is committed and the reader refreshed, so searches see the
					// progress document by document.
					writer.commit();
					IndexAccessor.refreshIndexReader(strIndexPath);
				}
			}
			writer.commit();
		}
		finally
		{
			IndexAccessor.releaseIndexWriter(writer);
			IndexAccessor.refreshIndexReader(strIndexPath, true);
		}
	}



	/**
	 * Removes the documents of files below the folders that were not indexed in this run and do not exist anymore.
	 */
	protected static void removeDeletedFiles(IndexingRun run, List<File> lDirs) throws Exception
	{
		for (String strDocId : run.m_luceneIndexSet.getIndexUris4DefaultIndex())
		{
			// Only file IDs not written or confirmed in this run are candidates, and only those
			// whose file is gone.
			if (!strDocId.startsWith("file:") || run.m_hsVisitedIds.contains(strDocId)) continue;
			File file = new File(new URI(strDocId));
			if (file.exists()) continue;
			// The separator is appended so that folder /data/a does not match a file below
			// /data/ab. Files outside the configured folders are never removed here.
			for (File fDir : lDirs)
				if (file.getAbsolutePath().startsWith(fDir.getPath() + File.separator))
				{
					log.info("Remove the document of the deleted file '" + file + "'");
					run.m_writer.deleteDocuments(new Term(IndexAttributes.ID, strDocId));
					break;
				}
		}
	}



	/**
	 * Sets the attributes that GarviVik derives from the extracted ones: ID, source, category, title, creator, page count,
	 * content type and the significant date.
	 */
	protected static void setAttributes(LinkedHashMap<String, List<String>> hsAttName2Values, Metadata metadata, String strSourceUri,
			String strDefaultTitle, String strCategory)
	{
		// ID and source are the same URI. This is what makes indexing a source again replace its
		// document.
		hsAttName2Values.put(IndexAttributes.ID, new LinkedList<String>(Collections.singletonList(strSourceUri)));
		hsAttName2Values.put(IndexAttributes.SOURCE, new LinkedList<String>(Collections.singletonList(strSourceUri)));
		hsAttName2Values.put(IndexAttributes.GARVIVIK_CATEGORY, new LinkedList<String>(Collections.singletonList(strCategory)));

		// Tika may give title and creator under GarviVik's names already, then they are taken once
		if (!hsAttName2Values.containsKey(IndexAttributes.TITLE))
		{
			String strTitle = metadata.get(TikaCoreProperties.TITLE);
			add(hsAttName2Values, IndexAttributes.TITLE, strTitle == null || strTitle.trim().isEmpty() ? strDefaultTitle : strTitle);
		}
		// Creators from GarviVik's name, Tika's name and the author keys are merged without
		// duplicates, in first-seen order.
		LinkedHashSet<String> hsCreators = new LinkedHashSet<String>(hsAttName2Values.getOrDefault(IndexAttributes.CREATOR, new LinkedList<String>()));
		hsCreators.addAll(Arrays.asList(metadata.getValues(TikaCoreProperties.CREATOR)));
		for (String strAuthorKey : new String[] { "meta:author", "Author", "author" })
			hsCreators.addAll(Arrays.asList(metadata.getValues(strAuthorKey)));
		hsAttName2Values.remove(IndexAttributes.CREATOR);
		for (String strCreator : hsCreators)
			add(hsAttName2Values, IndexAttributes.CREATOR, strCreator);

		Integer iPageCount = metadata.getInt(PagedText.N_PAGES);
		// The Office page count is used when Tika gives no N_PAGES value.
		if (iPageCount == null) iPageCount = metadata.getInt(Office.PAGE_COUNT);
		if (iPageCount != null && !hsAttName2Values.containsKey(IndexAttributes.PAGE_COUNT))
			add(hsAttName2Values, IndexAttributes.PAGE_COUNT, iPageCount.toString());

		String strContentType = metadata.get(Metadata.CONTENT_TYPE);
		hsAttName2Values.remove(IndexAttributes.CONTENTTYPE);
		// Parameters are cut off, so "text/html; charset=UTF-8" becomes "text/html".
		if (strContentType != null) add(hsAttName2Values, IndexAttributes.CONTENTTYPE, strContentType.split(";")[0].trim());

		// the sending date of mails, else the modification date, else the creation date
		Date significantDate = null;
		// Mails use their sending date. Everything else uses MODIFIED first, then Tika's modified
		// date, then its created date.
		if (strContentType != null && strContentType.startsWith("message/")) significantDate = metadata.getDate(TikaCoreProperties.CREATED);
		if (significantDate == null && hsAttName2Values.containsKey(IndexAttributes.MODIFIED))
			significantDate = DateUtils.number2Date(Long.parseLong(hsAttName2Values.get(IndexAttributes.MODIFIED).get(0)));
		if (significantDate == null) significantDate = metadata.getDate(TikaCoreProperties.MODIFIED);
		if (significantDate == null) significantDate = metadata.getDate(TikaCoreProperties.CREATED);
		if (significantDate != null) add(hsAttName2Values, IndexAttributes.SIGNIFICANT_DATE, String.valueOf(DateUtils.date2Number(significantDate)));
	}



	/**
	 * Prepares the thumbnail generation for the default index of the set (starting the office service, if there is one).
	 * 
	 * @return true if thumbnails can be generated
	 */
	public static synchronized boolean startThumbNailer(LuceneIndexSet luceneIndexSet)
	{
		try
		{
			// The first call creates the ThumbNailer. Later calls only start the office service
			// again.
			if (m_thumbNailer == null)
				m_thumbNailer = new ThumbNailer();
			else
				ThumbNailer.startOOfficeService();
			// The docThumbnails folder is created below the default index.
			new File(luceneIndexSet.getDefaultIndexPath(), "docThumbnails").mkdirs();
			return true;
		}
		catch (Exception | LinkageError e)
		{
			log.log(Level.WARNING, "Could not start the ThumbNailer", e);
			return false;
		}
	}
}
