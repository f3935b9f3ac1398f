package org.garvivik.index;

import de.dfki.catwiesel.index.IndexSynchronizationException;
import de.dfki.catwiesel.index.lucene.LuceneAnalyzerFactory;
import de.dfki.catwiesel.index.lucene.LuceneIndexManager;
import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.file.FileUtilz;
import org.garvivik.util.lucene.basic.IndexAccessor;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.apache.lucene.store.FSDirectory;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.SecondaryAttributeGroups;
import org.garvivik.db.GarviVikDatabasePlugin;
import org.garvivik.util.lucene.GarviVikKeywordAnalyzer;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * LuceneService plugin base class.
 *
 */
public
class LuceneServicePlugin
implements Runnable, Serializable, RCPGlobalMessageListener
{
    final static public String CATWIESEL_CONFIGURATION_PATH = "garvivik/catwiesel.conf";

    final static public String CONFIG_PATH = "garvivik/pluginStates/luceneServicePlugin/luceneServicePlugin.conf";

    /** maps an attribute name to its maximum number length */
    static protected transient HashMap<String, Integer> m_hsIndexAttName2NumberLength;

    /**
     * Must stay fixed so that previously serialized instances still deserialize through
     * readResolve.
     */
    private static final long serialVersionUID = 3410441727674690700L;

    final static public String STOPWORD_LIST_PATH = "garvivik/german_english_stopwords.txt";

    /**
     * maps the index attribute name to the analyzer applied to the attribute.
     * see {@link #m_garviVikDefaultAnalyzer}
     */
    static protected transient PerFieldAnalyzerWrapper m_garviVikAnalyzer;

    /**
     * use m_garviVikAnalyzer
     * Analyzer construction uses stop word file. use this path to access this file:
     * {@link KafkaRCPConstants#addKafkaBaseDir2RelativePath(String)} with {@link #STOPWORD_LIST_PATH}
     */
    static protected transient Analyzer m_garviVikDefaultAnalyzer;

    /**
     * holds Analyzers used for Attributes
     */
    static protected transient HashMap<String, Analyzer> m_hsAttName2Analyzer;

    /**
     * see "garvivik/indexer.conf"
     */
    MultiValueConfiguration m_indexerConfig = new MultiValueConfiguration();

    /** see {@link #CONFIG_PATH} */
    MultiValueConfiguration m_pluginConfig = new MultiValueConfiguration();

    /** used to find similar documents to the posted document */
    protected transient MoreLikeThis m_moreLikeThis;

    /** encapsulates all the secondary attribute stuff */
    protected transient SecondaryAttributeGroups m_secondaryAttributeGroups;

    /**
     * Runs once when the class loads, before any instance exists. createAnalyzer must come first,
     * because it is what assigns m_garviVikAnalyzer before that is handed to IndexAccessor as the
     * default analyzer.
     */
    static
    {
        try
        {
            createAnalyzer();
            IndexAccessor.setDefaultAnalyzer(m_garviVikAnalyzer);

            AttributeConfig attConfig = new AttributeConfig();
            m_hsIndexAttName2NumberLength = attConfig.getNumberAttributeLengths();
        }
        catch(Exception ex)
        {
            // Any configuration or file error here aborts class initialization, so the class
            // becomes unusable in this JVM instead of running with null analyzers.
            throw new RuntimeException(ex);
        }
    }
    public LuceneServicePlugin()
    throws IOException, IndexSynchronizationException, GarviVikException, ConfigurationException
    {
        try
        {
            // Passing null keeps the default index path from the configuration file. Every failure
            // surfaces as GarviVikException.
            init(null);
        }
        catch(Exception e)
        {
            throw new GarviVikException(e);
        }
    }

    public LuceneServicePlugin(String strLuceneIndexPath)
    throws Exception
    {
        // The given path replaces the configured default index path for this instance only.
        init(strLuceneIndexPath);
    }

    public static
    String addLeadingZeros2NumberString(String strAttName, String strNumber)
    throws GarviVikException
    {
        // Unboxing throws NullPointerException if strAttName has no configured number length.
        int iMaxNumberLength = m_hsIndexAttName2NumberLength.get(strAttName);

        // check number length
        if(strNumber.length() > iMaxNumberLength)
            throw new GarviVikException("Specified number '"+ strNumber + "' exceeds configured index number length");

        // Pads to the configured width so the lexicographic order of index terms matches numeric
        // order. With a width of 5, "42" becomes "00042" and sorts before "00100". A number of
        // exactly the width is returned unchanged.
        StringBuilder strbNumberStringWithZeros = new StringBuilder();

        for(int z = 0; z < iMaxNumberLength - strNumber.length(); z++)
        {
            strbNumberStringWithZeros.append("0");
        }

        strbNumberStringWithZeros.append(strNumber);

        return strbNumberStringWithZeros.toString();
    }

    /**
     *
     * @param strPath
     * @param bStoreInFile
     * @throws Exception
     */
    public
    void addExternalIndexPath(String strPath, boolean bStoreInFile)
    throws Exception
    {

        Logger.getLogger(getClass().getName()).info("will create an external index reader to '"+ strPath +"'");
        // A reader for the new path is opened before the path is recorded in the configuration.
        IndexAccessor.refreshIndexReader(strPath);

        // Adds one more value under "externalIndexPath". Earlier external paths stay configured.
        m_pluginConfig.add("externalIndexPath", strPath);

        if(bStoreInFile)
            m_pluginConfig.storeInFile(
                    KafkaRCPConstants.addKafkaBaseDir2RelativePath(
                            KafkaRCPConstants.addKafkaBaseDir2RelativePath(CONFIG_PATH)));

        KafkaRCP.fireGlobalPlatformMessage("GarviVik: external index changed", null);

    }

    /**
     * builds the default analyzer and the per-attribute analyzers from the catwiesel configuration
     * @throws IOException 
     * @throws ConfigurationException 
     */
    protected static 
    void createAnalyzer()
    throws IOException, ConfigurationException
    {
        // catwiesel subsystem is configured here
        MultiValueConfiguration catwieselConfig = new MultiValueConfiguration();

        catwieselConfig.loadFromFile(
                KafkaRCPConstants.addKafkaBaseDir2RelativePath(CATWIESEL_CONFIGURATION_PATH));

        MultiValueConfiguration luceneIndexManagerConfig = 
                catwieselConfig.getFirstAsConfiguration(
                        LuceneIndexManager.class.getName());

        String defaultAnalyzerName =
            luceneIndexManagerConfig.getUniqueAsString("default_analyzer");

        LuceneAnalyzerFactory analyzerFactory = new LuceneAnalyzerFactory();

        // Built once per class load. The wrapper delegates to it for every field without its own
        // analyzer.
        m_garviVikDefaultAnalyzer =
            analyzerFactory.createAnalyzer(
                    defaultAnalyzerName,
                    KafkaRCPConstants.addKafkaBaseDir2RelativePath(STOPWORD_LIST_PATH));

        // create instance once; the PerFieldAnalyzerWrapper will delegate to garviVikDefaultAnalyzer
        m_garviVikAnalyzer = new PerFieldAnalyzerWrapper(m_garviVikDefaultAnalyzer);

        // create instance once
        m_hsAttName2Analyzer = new HashMap<String, Analyzer>();

        // build up GarviVik Lucene analyzer.
        // Start all introduced keyword attributes as keywords via GarviVikKeywordAnalyzer
        GarviVikKeywordAnalyzer keywordAnalyzer = new GarviVikKeywordAnalyzer();

        List<Map.Entry<String, ConfigurationValue>> entryList = luceneIndexManagerConfig.entryList();
        for (Iterator<Map.Entry<String, ConfigurationValue>> iterator =
                entryList.iterator();
        iterator.hasNext();)
        {
            Map.Entry<String, ConfigurationValue> entry = iterator.next();

            // Only entries whose string value is exactly "keyword" mark keyword attributes. All of
            // them share the single GarviVikKeywordAnalyzer instance.
            if(!entry.getValue().isStringValue())
                continue;

            if(!entry.getValue().getValueAsString().equals("keyword"))
                continue;

            String strAttributeName = entry.getKey();

            m_garviVikAnalyzer.addAnalyzer(strAttributeName, keywordAnalyzer);
            m_hsAttName2Analyzer.put(strAttributeName, keywordAnalyzer);
        }

        // per-attribute analyzers with their stopword files
        Set<String> attNames = luceneIndexManagerConfig.keySet();
        // Runs after the keyword loop, so an "<name>:analyzer" entry replaces a keyword analyzer
        // registered for the same attribute in both the wrapper and the map.
        for (
                @SuppressWarnings("rawtypes") Iterator iterator = 
                attNames.iterator();
                iterator.hasNext();
        )
        {
            String strAttName = (String) iterator.next();

            if(strAttName.endsWith(":analyzer"))
            {
                String analyzerClassName = luceneIndexManagerConfig.getFirstAsString(strAttName);

                // Takes the attribute name before the suffix, so "title:analyzer" yields "title",
                // whose stop word file is read from "title:stopwords".
                String strAttributeName = strAttName.substring(0, strAttName.lastIndexOf(":analyzer"));
                String strStopWordFileName = 
                    luceneIndexManagerConfig.getFirstAsString(strAttributeName + ":stopwords");

                Analyzer analyzer = analyzerFactory.createAnalyzer(analyzerClassName, strStopWordFileName);
                m_garviVikAnalyzer.addAnalyzer(strAttributeName, analyzer);  
                m_hsAttName2Analyzer.put(strAttributeName, analyzer);  
            }
        }
    }

    /**
     * constructs the IDs of external indices
     * @param strIPOfIndexServer e.g. 127.0.0.1
     * @param iPort e.g. 12041
     * @param strIndexName e.g. test
     * @return ID e.g. 127.0.0.1:12041/test
     */
    protected
    String createExternalIndexID(String strIPOfIndexServer,
            int iPort,
            String strIndexName)
    {
        return strIPOfIndexServer + ':' + iPort +'/' + strIndexName;
    }

    /**
     *
     * @param reader
     * @return
     * @throws IOException
     */
    public
    MoreLikeThis createMoreLikeThis(IndexReader reader)
    throws IOException
    {
        // Replaces any earlier instance kept in m_moreLikeThis.
        m_moreLikeThis = new MoreLikeThis(reader);
        m_moreLikeThis.setAnalyzer(m_garviVikAnalyzer);
        m_moreLikeThis.setBoost(true);

        // Similarity works only on the fields listed as buzzwordSourceAttribute in the indexer
        // configuration. With none listed, the array is empty.
        String[] straFieldNames = m_indexerConfig.getAllAsString("buzzwordSourceAttribute").toArray(new String[0]);

        m_moreLikeThis.setFieldNames(straFieldNames);
        // Query terms need at least one occurrence in the source text, at least 4 characters and
        // presence in at least 2 documents. At most 25 of them enter the query.
        m_moreLikeThis.setMinTermFreq(1);
        m_moreLikeThis.setMaxQueryTerms(25);
        m_moreLikeThis.setMinWordLen(4);
        m_moreLikeThis.setMinDocFreq(2);

        return m_moreLikeThis;
    }

    /**
     * get sorted list of all terms of a field found in the index
     * @param strFieldName
     * @return terms in alphabetical order
     * @throws IOException
     */
    public
    ArrayList<String> getAllFieldTerms(String strFieldName)
    throws IOException
    {
        ArrayList<String> alFieldTerms = new ArrayList<String>();

        // The reader spans every path from getIndexPaths and must be released in the finally block
        // on every exit.
        IndexReader reader =
            IndexAccessor.getMultiIndexReader(getIndexPaths(), true); // protect returned IndexReader against changes that are done meanwhile

        // Pass a prefix term to the Enum (start with the "prefix" of this field, i.e. strFieldName)
        TermEnum termEnum = null;

        try
        {
            // The enum starts at the first term not less than (strFieldName, ""). That term may
            // already belong to a later field, hence the field check. Terms are sorted by field,
            // then text, so the loop stops at the first term of another field. A field with no
            // terms yields an empty list.
            termEnum = reader.terms(new Term(strFieldName, ""));

            // add the first found element if it is the right field
            if((termEnum.term() != null) && termEnum.term().field().equals(strFieldName))
            {
                alFieldTerms.add(termEnum.term().text());

                // add all elements that have the right field
                while(termEnum.next() && termEnum.term().field().equals(strFieldName))
                    alFieldTerms.add(termEnum.term().text());
            }

            alFieldTerms.trimToSize();
        }
        finally
        {
            if(termEnum != null)
                termEnum.close();

            IndexAccessor.releaseIndexReader(reader);
        }

        return alFieldTerms;
    }

    public
    LinkedHashSet<String> getIndexPaths()
    {
        // External paths come first, then the default one. If the default path is also listed as
        // external, the set keeps only its earlier, external position.
        LinkedHashSet<String> hsIndexPaths = new LinkedHashSet<String>();
        hsIndexPaths.addAll(getExternalIndexPaths());
        hsIndexPaths.add(getDefaultIndexPath());

        return hsIndexPaths;
    }

    /**
     * get all terms of a field found in the index starting with a certain prefix
     * @param strFieldName
     * @param strPrefix
     * @param iMaxTerms2Return
     * @return terms mapped to their document frequencies
     * @throws IOException 
     */
    public
    HashMap<String, Integer> getAllTermsWithPrefix(String strFieldName, String strPrefix, int iMaxTerms2Return)
    throws IOException
    {
        HashMap<String, Integer> hsFieldTerms = new HashMap<String, Integer>();

        IndexReader reader =
            IndexAccessor.getMultiIndexReader(getIndexPaths(), true); // protect returned IndexReader against changes that are done meanwhile

        // Pass a prefix term to the Enum (start with the "prefix" of this field, i.e. strFieldName)
        TermEnum termEnum = null;

        try
        {
            termEnum = reader.terms(new Term(strFieldName, strPrefix));

            // Stops at iMaxTerms2Return terms, at the first term lacking the prefix, or at the
            // enum's end. A limit of zero or less returns an empty map.
            for(int i = 0; i < iMaxTerms2Return && (termEnum.term() != null) ; i++)
            {
                String strFieldTerm = termEnum.term().text();

                if(!strFieldTerm.startsWith(strPrefix) || !termEnum.term().field().equals(strFieldName))
                    return hsFieldTerms;

                // The value is the document frequency reported by the enum for that term.
                hsFieldTerms.put(strFieldTerm, termEnum.docFreq());

                if(!termEnum.next())
                    break;
            }
        }
        finally
        {
            if(termEnum != null)
                termEnum.close();

            IndexAccessor.releaseIndexReader(reader);
        }
        return hsFieldTerms;
    }

    /**
     * returns the analyzer configured for the attribute, or the default analyzer if there is none
     * @param strAttName
     * @return
     */
    public
    Analyzer getAttributeAnalyzer(String strAttName)
    {
        // Falls back to the default analyzer for attributes with no keyword or per-attribute
        // analyzer.
        Analyzer analyzerOfAttribute = m_hsAttName2Analyzer.get(strAttName);
        if(analyzerOfAttribute != null)
            return analyzerOfAttribute;
        else
            return m_garviVikDefaultAnalyzer;
    }

    /**
     *
     * @return path of default index, where documents will be put in
     */
    public
    String getDefaultIndexPath()
    {
        String strIndexPath = m_pluginConfig.getFirstAsString("defaultIndexPath");
        // Null only when no default path is configured. loadConfig refuses that state during
        // initialization.
        if (strIndexPath == null) return null;
        return KafkaRCPConstants.addKafkaBaseDir2RelativePath(strIndexPath);
    }

    /**
     * @return the garvivik Lucene analyzer; may change over time
     */
    public
    PerFieldAnalyzerWrapper getGarviVikAnalyzer()
    {
        return m_garviVikAnalyzer;
    }

    /**
     * returns a list of index paths to external sources.
     * The format of the paths is the Lucene format, such as "/data/index1"
     * @return list of paths to index directories
     */
    public
    Collection<String> getExternalIndexPaths()
    {
        return m_pluginConfig.getAllAsString("externalIndexPath");
    }

    public
    Collection<RemoteIndexLocation> getExternalRemoteIndices()
    {
        LinkedList<RemoteIndexLocation> llremoteIndexLocations = new LinkedList<RemoteIndexLocation>();

        for(MultiValueConfiguration remoteConfig: m_pluginConfig.getAllAsConfiguration("externalRemoteIndex"))
        {
            String strIPOfIndexServer = remoteConfig.getUniqueAsString("ip");
            // Integer.decode also accepts "0x" hexadecimal and reads a leading "0" as octal. A
            // non-numeric value throws NumberFormatException.
            int iPort = Integer.decode(remoteConfig.getUniqueAsString("port"));
            String strIndexName = remoteConfig.getUniqueAsString("indexName");

            llremoteIndexLocations.add(new RemoteIndexLocation(strIPOfIndexServer, iPort, strIndexName));
        }

        return llremoteIndexLocations;
    }

    /**
     * Get min and max terms of this field from the index, i.e. the minimum and maximum alphabetical terms.
     * Useful to get an impression of the content of the index.
     * @param strFieldName
     * @throws IOException
     * @returns a {@link MinMaxString}
     */
    public
    MinMaxString getFieldMinMaxStringValues(String strFieldName)
    throws IOException
    {
        /**
         * Set when a secondary attribute was accessed.
         * In this case, several attributes have to be analyzed.
         */
        Set<String> hsFields2Explore;

        // A secondary attribute expands to several index fields, and the minimum and maximum are
        // taken across all of them.
        if(getSecondaryAttributeGroups().isSecondaryAttribute(strFieldName))
            hsFields2Explore = getSecondaryAttributeGroups().expandAttributeName(strFieldName);
        else
        {
            hsFields2Explore = new HashSet<String>();
            hsFields2Explore.add(strFieldName);
        }

        // "" serves as "not yet set", so a field without terms leaves both values as "".
        String strMin = "";
        String strMax = "";

        IndexReader reader = IndexAccessor.getMultiIndexReader(getIndexPaths(), true); // protect returned IndexReader against changes that are done meanwhile

        try
        {
            for(String strField2Explore: hsFields2Explore)
            {
                // Pass a prefix term to the Enum (start with the "prefix" of this field, i.e. strFieldName)
                TermEnum termEnum = null;

                try
                {
                    termEnum = reader.terms(new Term(strField2Explore, ""));

                    // take the first element if it is the right field
                    if((termEnum.term() != null) && termEnum.term().field().equals(strField2Explore))
                    {
                        // The first term of a field is its smallest, so only it is compared for
                        // the minimum.
                        if(strMin.compareTo(termEnum.term().text()) > 0 || strMin.equals(""))
                            strMin = termEnum.term().text();

                        if(strMax.compareTo(termEnum.term().text()) < 0 || strMax.equals(""))
                            strMax = termEnum.term().text();

                        // iterate over all elements that have the right field
                        while(termEnum.next() && termEnum.term().field().equals(strField2Explore))
                        {
                            if(strMax.compareTo(termEnum.term().text()) < 0 || strMax.equals(""))
                                strMax = termEnum.term().text();
                        }
                    }
                }
                finally
                {
                    if(termEnum != null)
                        termEnum.close();
                }
            }

            return new MinMaxString(strMin, strMax);
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }
    }

    /**
     * listens to
     * <dl>
     *  <dt>"GarviVik: refresh index readers"</dt>
     *  <dd>-> will cause all index readers to be refreshed</dd>
     * </dl>
     *  {@inheritDoc}
     */
    public
    void getGlobalPlatformMessage(String strMessageID, Hashtable<Object,Object> hsMessageMetadata)
    {
        // Only this message ID is handled. A refresh failure escapes unchecked as GarviVikException.
        if(strMessageID.equals("GarviVik: refresh index readers"))
        {
            try
            {
                refreshAllReaders();
            }
            catch(Exception e)
            {
                throw new GarviVikException(e);
            }
        }
    }

    public
    String getIndexPath4Document(GarviVikDocument document)
    throws IOException
    {
        // try default index

        IndexReader reader = IndexAccessor.getIndexReader(getDefaultIndexPath());

        try
        {
            // The document is matched by exact URI term. The default index is tried first, then
            // the external ones in configured order, and the first hit wins. Returns null if no
            // index holds the URI.
            TermDocs termDocs = reader.termDocs(new Term(AttributeConfig.IndexAttributes.URI, document.getAttributeValue(AttributeConfig.IndexAttributes.URI)));

            if (termDocs != null && termDocs.next())
                return getDefaultIndexPath();

            for (String strExternalIndexPath : getExternalIndexPaths())
            {
                // Each external reader is released in its own finally, including when its path is
                // returned.
                IndexReader externalReader = IndexAccessor.getIndexReader(strExternalIndexPath);

                try
                {
                    TermDocs termDocs4External = externalReader.termDocs(new Term(AttributeConfig.IndexAttributes.URI, document.getAttributeValue(AttributeConfig.IndexAttributes.URI)));

                    if (termDocs4External != null && termDocs4External.next())
                        return strExternalIndexPath; 
                }
                finally
                {
                    IndexAccessor.releaseIndexReader(externalReader);
                }
            }

            return null;
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }
    }

    public
    IndexReader getIndexReader4Document(GarviVikDocument document)
    throws IOException
    {
        // try default index

        IndexReader reader = IndexAccessor.getIndexReader(getDefaultIndexPath());

        try
        {
            // Same search order as getIndexPath4Document: default index first, then external
            // indices in configured order.
            TermDocs termDocs = reader.termDocs(new Term(AttributeConfig.IndexAttributes.URI, document.getAttributeValue(AttributeConfig.IndexAttributes.URI)));

            // the finally below releases this reader, so the caller gets (and releases) a reader of its own
            if (termDocs != null && termDocs.next())
                return IndexAccessor.getIndexReader(getDefaultIndexPath());
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }

        for (String strExternalIndexPath : getExternalIndexPaths())
        {
            reader = IndexAccessor.getIndexReader(strExternalIndexPath);

            try
            {
                TermDocs termDocs = reader.termDocs(new Term(AttributeConfig.IndexAttributes.URI, document.getAttributeValue(AttributeConfig.IndexAttributes.URI)));

                if (termDocs != null && termDocs.next())
                    return IndexAccessor.getIndexReader(strExternalIndexPath);
            }
            finally
            {
                IndexAccessor.releaseIndexReader(reader);
            }
        }

        return null;
    }

    /**
     * Method tries to get all document URIs in the index.
     * The field based sorting is important here.
     * @return reference containing all document URIs
     * @see IndexAttributes.URI 
     * @throws IOException
     */
    public
    ArrayList<String> getIndexUris()
    throws IOException
    {
        return getAllFieldTerms(AttributeConfig.IndexAttributes.URI);
    }

    public
    LinkedList<String> getIndexUris4DefaultIndex()
    throws IOException
    {
        LinkedList<String> llUris = new LinkedList<String>();

        IndexReader reader = IndexAccessor.getIndexReader(getDefaultIndexPath());
        try
        {
            // TODO why TermEnum ? why not TermDocs that iterates only over doc
            // with URI field ?
            TermEnum termEnum = reader.terms(new Term(AttributeConfig.IndexAttributes.URI, ""));

            // the enum is already positioned on the first term
            if(termEnum.term() != null && termEnum.term().field().equals(AttributeConfig.IndexAttributes.URI))
                llUris.add(termEnum.term().text());

            // Walks every remaining term and keeps only those of the URI field. Only the default
            // index is read, not the external ones.
            while(termEnum.next())
                if(termEnum.term().field().equals(AttributeConfig.IndexAttributes.URI))
                    llUris.add(termEnum.term().text());

            termEnum.close();
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }

        return llUris;
    }

    /**
     * find all documents that where not yet post processed (i.e. all documents
     * missing the field "urn:garvivik:isPostProcessed=true"
     * @return
     * @throws IOException 
     */
    public
    LinkedList<String> getIndexUris4NonPostProcessedDocs()
    throws IOException
    {
        final LinkedList<String> llUris = new LinkedList<String>();

        IndexReader reader = IndexAccessor.getIndexReader(getDefaultIndexPath());
        try
        {
            /** lucene searcher on the index reader */
            final IndexSearcher searcher = new IndexSearcher(reader);

            BooleanQuery boolQuery = new BooleanQuery();
            boolQuery.add(
                new BooleanClause(
                        new TermQuery(
                                new Term(
                                        AttributeConfig.IndexAttributes.CATWIESEL_ENTRY_TYPE, "document")),
                                        BooleanClause.Occur.MUST));
            // A query made only of MUST_NOT clauses matches nothing in Lucene, so this required
            // entry-type clause supplies the positive set that the post-processed documents are
            // then subtracted from.
            boolQuery.add(
                new BooleanClause(
                        new TermQuery(
                                new Term("urn:garvivik:isPostProcessed", "true")),
                                        BooleanClause.Occur.MUST_NOT));

            searcher.search(boolQuery, new HitCollector()
            {
                public void collect(int doc, float score)
                {
                    // A hit whose stored fields cannot be loaded is logged and skipped, so the
                    // returned list may be shorter than the hit count.
                    try
                    {
                        String[] alFields = {AttributeConfig.IndexAttributes.URI};

                        // The selector loads only the URI field instead of the whole stored
                        // document.
                        Document docProcessed = searcher.doc(doc, new MapFieldSelector(alFields));
                        llUris.add(docProcessed.get(AttributeConfig.IndexAttributes.URI));
                    }
                    catch (Exception e)
                    {
                        Logger.getLogger(LuceneServicePlugin.this.getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
                    }
                }
            });
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }

        return llUris;
    }

    /**
     * find all documents that where post processed
     * @return
     * @throws IOException 
     */
    public
    LinkedList<String> getIndexUris4PostProcessedDocs()
    throws IOException
    {
        final LinkedList<String> llUris = new LinkedList<String>();

        IndexReader reader = IndexAccessor.getIndexReader(getDefaultIndexPath());
        try
        {
            /** lucene searcher on the index reader */
            final IndexSearcher searcher = new IndexSearcher(reader);

            searcher.search(
                new TermQuery(
                    new Term("urn:garvivik:isPostProcessed", "true")),
                new HitCollector()
            {
                public void collect(int doc, float score)
                {
                    try
                    {
                        String[] alFields = {AttributeConfig.IndexAttributes.URI};

                        Document docProcessed = searcher.doc(doc, new MapFieldSelector(alFields));
                        llUris.add(docProcessed.get(AttributeConfig.IndexAttributes.URI));
                    }
                    catch (Exception e)
                    {
                        Logger.getLogger(LuceneServicePlugin.this.getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
                    }
                }
            });
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        } 

        return llUris;
    }

    public
    SecondaryAttributeGroups getSecondaryAttributeGroups()
    {
        return m_secondaryAttributeGroups;
    }

    protected
    void init(String strLuceneIndexPath)
    throws GarviVikException, IOException, IndexSynchronizationException, ConfigurationException, NotBoundException
    {
        // Must run first: every reader refreshed below takes its path from this configuration.
        loadConfig(strLuceneIndexPath);

        m_secondaryAttributeGroups = new SecondaryAttributeGroups();

        // allow boolean queries with an unlimited number of clauses
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);

        // create reader needed to perform actual querying
        refreshAllReaders();
    }

    /**
     * true if default index contains at least one document with the specified Term
     * @param docID
     * @return
     * @throws CorruptIndexException
     * @throws IOException
     */
    public
    boolean isDefaultIndexDocument(Term docID, boolean bRefreshReader)
    throws CorruptIndexException, IOException
    {
        IndexReader reader;
        // bRefreshReader selects a freshly opened reader over the cached one. Either way the
        // reader is released in finally.
        if(bRefreshReader)
            reader =
                IndexAccessor.getFreshIndexReader(getDefaultIndexPath()); // protect returned IndexReader against changes that are done meanwhile
        else
            reader =
                IndexAccessor.getIndexReader(getDefaultIndexPath()); // protect returned IndexReader against changes that are done meanwhile

        try
        {
            TermDocs idDocs = reader.termDocs(docID);

            if ( idDocs.next() )
            {
                idDocs.close();
                return true;
            }
            else
            {
                idDocs.close();
                return false;
            }
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }
    }

    public
    boolean isDocument(Term docID, boolean bRefreshReader)
    throws IOException, NotBoundException
    {
        // Refreshes every reader IndexAccessor holds before the lookup. The lookup then spans the
        // default and all external indices.
        if(bRefreshReader)
            IndexAccessor.refreshAllIndexReaders();

        IndexReader reader =
            IndexAccessor.getMultiIndexReader(getIndexPaths(), true); // protect returned IndexReader against changes that are done meanwhile
        try
        {
            TermDocs idDocs = reader.termDocs(docID);

            if ( idDocs.next() )
            {
                idDocs.close();
                return true;
            }
            else
            {
                idDocs.close();
                return false;
            }
        }
        finally
        {
            IndexAccessor.releaseIndexReader(reader);
        }
    }

    /**
     * see Indexer#isIndexingInProgress
     * @return
     * @throws IOException
     */
    public
    boolean isIndexingInProgress()
    throws IOException
    {
        return Indexer.isIndexingInProgress(getDefaultIndexPath());
    }

    protected
    void loadConfig(String strLuceneIndexPath)
    throws GarviVikException, IOException
    {
        m_pluginConfig.loadFromFile(
                KafkaRCPConstants.addKafkaBaseDir2RelativePath(CONFIG_PATH));

        if(strLuceneIndexPath != null)
        {
            // An explicit path replaces the configured one. Removing first leaves exactly one
            // value, and the file on disk is not changed.
            m_pluginConfig.remove("defaultIndexPath");
            m_pluginConfig.add("defaultIndexPath", strLuceneIndexPath);
        }

        // Construction fails here rather than later with a null default path.
        if(m_pluginConfig.get("defaultIndexPath").isEmpty())
        {
            throw new GarviVikException("Error: no default index path configured. Look inside '"+ KafkaRCPConstants.addKafkaBaseDir2RelativePath(CONFIG_PATH) + "'");
        }

        m_indexerConfig.loadFromFile(
                KafkaRCPConstants.addKafkaBaseDir2RelativePath("garvivik/indexer.conf"));
    }

    /**
     * tries to reload the plugin aka tries to open an IndexReader for the
     * default index
     * @return
     * @throws ObjectStreamException
     */
    Object readResolve()
    throws ObjectStreamException
    {
        try
        {
            // Deserialization hands back the running plugin registered under "<class name>.jar"
            // when its configuration is equal. This keeps one live instance, whose transient
            // readers and groups are already set up.
            LuceneServicePlugin servicePlugin_Global = (LuceneServicePlugin) KafkaRCP
            .getRunnablePlugins()
            .get(LuceneServicePlugin.class.getName() + ".jar");

            if(servicePlugin_Global != null && servicePlugin_Global.m_pluginConfig.equals(m_pluginConfig))
            {
                return servicePlugin_Global;
            }
            else
            {
                // Otherwise the transient state, such as m_secondaryAttributeGroups and the
                // readers, is rebuilt here. m_moreLikeThis stays null until createMoreLikeThis is
                // called.
                init(getDefaultIndexPath());
                return this;
            }
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** refreshes the index readers of the default index and of all external indices */
    void refreshAllReaders()
    throws CorruptIndexException, IOException, NotBoundException
    {
        // The default index is refreshed with the flag set to true, the external ones with the
        // one-argument form.
        IndexAccessor.refreshIndexReader(getDefaultIndexPath(), true);

        for (String strExternalIndexPath : getExternalIndexPaths())
            IndexAccessor.refreshIndexReader(strExternalIndexPath);
    }

    /**
     *
     * @param strPath
     * @param bStoreInFile
     * @throws Exception
     */
    public
    void removeExternalIndexPath(String strPath, boolean bStoreInFile)
    throws Exception
    {
        IndexAccessor.removeReaderFromCacheWhenPossible(strPath);

        // Removes only this value. Other external paths stay configured.
        m_pluginConfig.remove("externalIndexPath", strPath);

        if(bStoreInFile)
            m_pluginConfig.storeInFile(
                    KafkaRCPConstants.addKafkaBaseDir2RelativePath(
                            KafkaRCPConstants.addKafkaBaseDir2RelativePath(CONFIG_PATH)));

        KafkaRCP.fireGlobalPlatformMessage("GarviVik: external index changed", null);
    }

    /**
     * removes all content from the default index
     * @return true if the index has been deleted
     */
    public
    boolean resetDefaultIndex()
    throws Exception
    {
        Logger.getLogger(getClass().getName()).info("remove content of '"+
                getDefaultIndexPath() +"'");

        // Listeners are told before anything is touched, and again at the end, so they can drop
        // state tied to the old index.
        KafkaRCP.fireGlobalPlatformMessage("default index reseting starting ", new Hashtable<Object, Object>(0));

        // create a new writer instance that creates an empty index.
        // next, close the writer => no changes to index will be
        // possible after that.
        IndexWriter.setDefaultWriteLockTimeout(60000);

        // Passing true for create makes the writer start an empty index in the default directory.
        // It stays open while the side directories are emptied and is closed only afterwards.
        IndexWriter writer =
            new IndexWriter(
                    FSDirectory.getDirectory(getDefaultIndexPath()),
                    getGarviVikAnalyzer(),
                    true,
                    IndexWriter.MaxFieldLength.UNLIMITED);

        // The cached reader of the old content is dropped before the side directories are removed.
        IndexAccessor.removeReaderFromCacheWhenPossible(getDefaultIndexPath());

        // The directory is resolved against the Kafka base directory; the resolved path must point
        // to an existing directory.
        File indexDir = new File (KafkaRCPConstants.addKafkaBaseDir2RelativePath(getDefaultIndexPath()));
        boolean bIsDeleted = true;

        try
        {
        System.gc();

        ArrayList<String> alDirs2Delete = new ArrayList<String>();
        alDirs2Delete.add("docThumbnails");
        alDirs2Delete.add("hsqldb");
        alDirs2Delete.add("history");

        // empties all directories from the above list but nothing else
        for(File file2Delete: indexDir.listFiles())
        {
            // Only the docThumbnails, hsqldb and history subdirectories are emptied and recreated.
            // Every other file or directory in the index directory is left as is.
            if( file2Delete.isDirectory() && alDirs2Delete.contains(file2Delete.getName()) )
            {
                FileUtilz.deleteDirectory(file2Delete);
                file2Delete.mkdir();
            }
        }

        if(bIsDeleted)
            Logger.getLogger(getClass().getName()).info("...index removed");
        else
            Logger.getLogger(getClass().getName()).info("...error while removing index. Could not remove index file");

        Logger.getLogger(getClass().getName()).info("creating a new and empty index");

        }
        finally
        {
            // close index writer. Will cause new index to be written on HD.
            writer.close();
        }

        // (re)open the database and force-a-create-tables
        GarviVikDatabasePlugin databasePlugin = (GarviVikDatabasePlugin)KafkaRCP.getRunnablePlugins().get(GarviVikDatabasePlugin.class.getName()+".jar");

        if(databasePlugin == null)
            databasePlugin = new GarviVikDatabasePlugin(this, false);

        // The database is prepared with table creation forced. A new plugin is built only when
        // none is running.
        databasePlugin.prepareDataBase(true);

        // refresh the reader of the default index
        IndexAccessor.refreshIndexReader(getDefaultIndexPath(), true);

        KafkaRCP.fireGlobalPlatformMessage("default index reseting finished", new Hashtable<Object, Object>(0));

        return bIsDeleted;
    }

    @Override
    public
    void run()
    {
        try
        {
            Logger.getLogger(getClass().getName()).info("LuceneService plugin ready");
            Thread.sleep(0);
        }
        catch(InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static
    boolean isIntactLuceneIndexDirectory(String strIndexPath)
    throws CorruptIndexException, IOException
    {
        IndexReader indexReader = null;

        try
        {
            // An index that opens counts as intact. Any exception while opening, or an IOException
            // while closing, yields false.
            try
            {
                indexReader = IndexReader.open(strIndexPath);
            }
            catch(Exception e)
            {
                Logger.getLogger(LuceneServicePlugin.class.getName()).fine(ExceptionUtils.createStackTraceString(e));
                return false;
            }
        }
        finally
        {
            try
            {
                if(indexReader != null)
                    indexReader.close();
            }
            catch (IOException e)
            {
                Logger.getLogger(LuceneServicePlugin.class.getName()).fine(ExceptionUtils.createStackTraceString(e));
                return false;
            }
        }

        return true;
    }

    /**
     *
     * @param strLuceneIndexPath
     * @param bStoreInFile
     * @throws Exception
     */
    public
    void setDefaultIndexPath(String strLuceneIndexPath, boolean bStoreInFile)
    throws Exception
    {
        // The reader of the old default index is dropped from the cache before the configured path
        // changes.
        String strOldDefaultIndexPath = getDefaultIndexPath();
        IndexAccessor.removeReaderFromCacheWhenPossible(strOldDefaultIndexPath);

        m_pluginConfig.remove("defaultIndexPath");
        m_pluginConfig.add("defaultIndexPath", strLuceneIndexPath);

        if(bStoreInFile)
            m_pluginConfig.storeInFile(
                    KafkaRCPConstants.addKafkaBaseDir2RelativePath(
                            KafkaRCPConstants.addKafkaBaseDir2RelativePath(CONFIG_PATH)));

        // The new index is opened and cached before listeners hear of the change.
        IndexAccessor.refreshIndexReader(strLuceneIndexPath, true);

        KafkaRCP.fireGlobalPlatformMessage("GarviVik: default index changed", null);
    }

    /**
     * describes the minimum and maximum of a field in the index
     */
    public
    class MinMaxString
    {
        /**
         * minimum
         */
        public String minimum;

        /**
         * maximum
         */
        public String maximum;

        /**
         * Inner class: instances exist only through an enclosing plugin instance.
         */
        public MinMaxString(String minimum, String maximum)
        {
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }

    /** refreshes all index readers when run */
    class ReaderRefreshTimerTask
    extends TimerTask
    {

        @Override
        public
        void run()
        {
            try
            {
                // An exception escaping a TimerTask ends the Timer's thread, so no later scheduled
                // refresh runs after a failure.
                refreshAllReaders();
                Logger.getLogger(getClass().getName()).fine("index readers refreshed");
            }
            catch(Exception e)
            {
                throw new GarviVikException(e);
            }
        }
    }

    /**
     * describes the location of a remote index
     */
    public
    class RemoteIndexLocation
    {

        /**
         * IP address of index server, e.g. 127.0.0.1
         */
        public final String strIPOfIndexServer;
        /**
         * port the index server is listening on
         */
        public final int iPort;

        /**
         * name of remote index
         */
        public final String strIndexName;

        /**
         * Inner class: instances are created through an enclosing plugin instance, as in
         * getExternalRemoteIndices.
         */
        public
        RemoteIndexLocation(String strIPOfIndexServer, int iPort,
                String strIndexName)
        {
            this.strIPOfIndexServer = strIPOfIndexServer;
            this.iPort = iPort;
            this.strIndexName = strIndexName;
        }
    }

}
