package org.garvivik.config;

import de.dfki.inquisitor.collections.ConfigurationException;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueLinkedHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.DateParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.apache.tika.metadata.Metadata;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.DateUtils;
import org.garvivik.util.lucene.basic.Buzzwords;
import org.garvivik.util.lucene.basic.GarviVikDefaultFieldConfig;
import org.garvivik.util.lucene.basic.DynamicFieldType;
import org.garvivik.util.lucene.basic.FieldConfig;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Attribute configuration which arranges all the user settings maintained in
 * the configuration files.
 */
public class AttributeConfig {
	
	/**
	 * Defines the Java data type for specific gui attributes as String
	 */
	public static interface AttributeTypes {
		
		/**
		 * These are the tag values returned by getAttributeType and compared in the query and
		 * value conversion methods.
		 */
		static final String String = "STRING";
		static final String Date = "DATE";
		static final String Time = "TIME";
		
		static final String Integer = "INTEGER";
		static final String Long = "LONG";
		static final String Float = "FLOAT";
		static final String Double = "DOUBLE";
		
	}
	
	public static interface ConfigAttributes {
		
		public static interface DYNAQSERVICE {
			public static final String SERVICE_PORT = "port";
			public static final String SERVICE_RDBMS_PATH = "serviceRDBMSPath";
			public static final String SERVICE_ODBMS_PATH = "serviceODBMSPath";
			public static final String SERVICE_ONLY_LOCALHOST_VISIBLE = "onlyLocalhostVisible";
			public static final String INDEXSET = "indexSet";
			public static final String ENABLE_REMOTE_ACCESS = "enableRemoteAccess";
			public static final String DEFAULT_INDEX_URIORPATH = "defaultIndexUriOrPath";
			public static final String EXTERNAL_INDEX_URIORPATH = "externalIndexUriOrPath";
		}
		
		static final String DIRECTORY = "directory";
		static final String THESAURUS_DIRECTORY = "thesaurusDirectory";
		static final String THESAURUS_GENERIC_TERM_IDENTIFIER = "genericTermIdentifier";
		static final String WEB_ADDRESS = "web_address";
		static final String IMAP_DIRECTORY = "imap_directory";
		static final String RSS_FEED = "rss_feed";
		static final String SHOW_QUERYEXPANSIONSECTION = "showQueryExpansionSection";
		static final String STATIC_ATTRIBUTE_VALUE_PAIRS = "staticAttributeValuePairs";
		static final String BUZZWORD_COUNT = "buzzwordCount";
		static final String BUZZWORD_SOURCE_ATTRIBUTE = "buzzwordSourceAttribute";
		public static interface IMAP_DIRECTORY_ATTS {
			static final String DIRECTORY = "directory";
			static final String SSL = "SSL";
			static final String SERVER = "server";
			static final String USERNAME = "username";
			static final String PASSWORD = "password";
		}

	}
	
	/**
	 * Defines the attribute description tags within the gui attributes
	 * configuration. Within {@link IndexAttributes}, the attributes from the
	 * operational gui area of the garvivik system are listed which can be
	 * maintained by the user.
	 */
	public static interface DescAttributes {
		
		static final String type = "type";
		static final String indexAttName = "indexAttName";
		static final String label = "label";
		static final String guiRepresentation = "guiRepresentation";
		
		static final String attributeDescription = "attributeDescription";

		static final String documentViewRepresentationSection = "documentViewRepresentationSection";

		// definition of user-activated attribute exploration for searchView
		static final String searchRepresentationSection = "searchRepresentationSection";

		static final String modifiable = "modifiable";

		// definition of user-activated attribute exploration for comparisonView
		static final String resultDocVisualization = "resultDocVisualization";
		
		// define the color to visualize the attribute
		static final String associateWithColor = "associateWithColor";
		
		static final String associateWithSlider = "associateWithSlider";
		
		static final String isInitialChecked = "isInitialChecked";
		
		static final String attValue2QueryMode = "attValue2QueryMode";
		
		static final String maxNumberLength = "maxNumberLength";
		
		static final String maxRange = "maxRange";

		static final String threshold = "threshold";
				
		

	}

	/**
	 * Defines attributes representing the operational gui area of the garvivik
	 * system. For further description of the attributes confer
	 * {@link DescAttributes}.
	 */
	public static interface IndexAttributes {

		/**
		 * Taken from Tika's metadata key, so it follows Tika's naming for the page count.
		 */
		static final String PAGE_COUNT = Metadata.PAGE_COUNT.getName();
		
		static final String TITLE = "title";

		static final String CREATOR = "creator";

		static final String BODY = "body";

		static final String CONTENTTYPE = "Content-Type";

		static final String MAIL_FROM = "Message-From";
		static final String MODIFIED = "modified";
		static final String SOURCE = "source";
		/**
		 * Both constants name the same index field.
		 */
		static final String SOURCE_URI = "source";

		public static final String SIGNIFICANT_DATE = "garvivikSignificantDate";
		public static final String SIGNIFICANT_TIME = "garvivikSignificantTime";
		
		public static final String ID = "leechId";

		public static final String HAS_THUMBNAIL = "hasThumbnail";

		public static final String POSTPROCESSED = "isPostProcessed";

		public static final String IS_HEURISTIC_PAGE_COUNT = "isHeuristicPageCount";

		public static final String BUZZWORDS = "buzzwords";

		public static final String USER_ANNOTATION = "userannotation";

		public static final String GARVIVIK_CATEGORY = "garvivikCategory";

		public static final String DOCUMENT_FREQUENCY_CLASS = "documentFrequencyClass";

	}

	/**
	 * Defines the common gui representation types of garvivik. For further
	 * description of the attributes listed confer {@link DescAttributes}.
	 */
	public static interface GuiRepresentations {
		static final String IOS = "IOS";
		static final String AttSelection4UserQuery = "AttSelection4UserQuery";
		static final String RangeSliderFilter = "RangeSliderFilter";
		static final String TextFieldFilter = "TextFieldFilter";
		static final String AttContentSelection_SubSetMappings = "AttContentSelection_SubSetMappings";
		static final String AttContentSelection_ContentAsIs = "AttContentSelection_ContentAsIs";
		// for searchRepresentation SectionMultiWordQuery
		static final String SubQueryTextField = "SubQueryTextField";
		
	}
	/**
	 * Defines attribute-to-query representation modes
	 */
	public static enum  Attribute2QueryMode{
		/**
		 * Brings up a keyword query for all values of the desired attribute
		 */
		GetAllAsKeyword,
		
		/**
		 * Brings up a tokenized query for all values of the desired attribute
		 */
		GetAllTokenized,
		
		/**
		 * Collects the buzzwords according to the specified attribute values of the desired
		 * document and brings up a tokenized search query for that document.
		 */
		GetExtractedBuzzwords,
		
		/**
		 * Builds a histogram vector of frequency values.
		 * Does currently not work and must be implemented.
		 */
		HistogramVector
	}
	
	/**
	 * Defines query parameters.
	 */
	public static enum AttributeQueryParameter {
		
		/**
		 * Defines the boost of the query
		 */
		BOOST("boost"),
		
		/**
		 * For query equality descent (more or less) of a specific range
		 */
		LOWER_RANGE("lowerRange"),
		
		/**
		 * For query equality ascent (more) of a specific range
		 */
		UPPER_RANGE("upperRange");
		
		private final String configurationKey;
		
		AttributeQueryParameter(String configurationKey) {
			this.configurationKey = configurationKey;
		}
		
		public String getConfigurationKey() {
			return this.configurationKey;
		}
		
	}
	
	public static class AttributeQueryParameters {
		
		protected HashMap<AttributeQueryParameter, Object> queryParameters;
		
		/**
		 * Creates the attribute query parameters with a boost
		 * value of 1 and an equality of zero.
		 */
		public AttributeQueryParameters() {
			// A boost of 1 with both ranges 0 makes the numeric query match the exact value only.
			this.init(1f, 0, 0);
		}
							
		/**
		 * Creates the attribute query parameters with the specified
		 * boost value and an equality range within a numerical data type.
		 * @param boost
		 * 			Is the boost value of the query.
		 * @param range
		 * 			Is the equality range of the specified numerical data type.
		 */
		public AttributeQueryParameters(float boost, long range) {
		
			// A symmetric range: a value of 100 with a range of 5 searches [95, 105], with the
			// lower end clamped at 0.
			this.init(boost, range, range);
		
		}
		
		/**
		 * Creates the attribute query parameters with the specified
		 * boost value and an equality range for a lower and upper value
		 * within a numerical data type.
		 * @param boost
		 * 			Is the boost value of the query.
		 * @param lowerRange
		 * 			Is the lower equality range of the specified numerical data type.
		 * @param upperRange
		 * 			Is the upper equality range of the specified numerical data type.
		 */
		public AttributeQueryParameters(float boost, long lowerRange , long upperRange) {
		
			this.init(boost, lowerRange, upperRange);
		
		}
		
		public float getBoost() {
			// The map holds the boost boxed as Float and the ranges boxed as Long. The casts rely
			// on init and the setters storing only those types.
			return (Float) this.queryParameters.get(AttributeQueryParameter.BOOST);
		}
		
		public long getLowerRange() {
			return (Long) this.queryParameters.get(AttributeQueryParameter.LOWER_RANGE);
		}
		
		public long getUpperRange() {
			return (Long) this.queryParameters.get(AttributeQueryParameter.UPPER_RANGE);
		}
		
		/**
		 * The single place the map is created, so every constructor sets all three keys and the
		 * getters never unbox null.
		 */
		private void init(float boost, long lowerRange , long upperRange) {
			this.queryParameters = new HashMap<AttributeConfig.AttributeQueryParameter, Object>();
			this.queryParameters.put(AttributeQueryParameter.BOOST, boost);
			this.queryParameters.put(AttributeQueryParameter.LOWER_RANGE, lowerRange);
			this.queryParameters.put(AttributeQueryParameter.UPPER_RANGE, upperRange);
		}
		
		public void setBoost(float boost) {
			this.queryParameters.put(AttributeQueryParameter.BOOST, boost);
		}
		
		public void setLowerRange(long lowerRange) {
			this.queryParameters.put(AttributeQueryParameter.LOWER_RANGE, lowerRange);
		}
		
		public void setUpperRange(long upperRange) {
			this.queryParameters.put(AttributeQueryParameter.UPPER_RANGE, upperRange);
		}
		
	}
	
	protected MultiValueConfiguration m_attributeConfig = new MultiValueConfiguration();
	protected MultiValueConfiguration m_indexerConfig = new MultiValueConfiguration();
	protected FieldConfig m_fieldConfig;
	/**
	 * Both paths are relative and are resolved against the base directory in init. The
	 * two-argument constructor replaces them before init runs.
	 */
	protected String m_strAttributeConfigPath = "config/guiAttributes.conf";
	protected String m_strIndexerConfigPath = "config/indexer.conf";

	public AttributeConfig() throws IOException,
			NoSuchMethodException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		init();
	}
	
	public AttributeConfig(String strAttributeConfigPath,
			String strIndexerConfigPath) throws IOException,
			NoSuchMethodException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		m_strAttributeConfigPath = strAttributeConfigPath;
		m_strIndexerConfigPath = strIndexerConfigPath;
		init();
	}

	/**
	 * Creates a query for a specific attribute whereas respective elements within
	 * the given Set of attribute names should be included through a boolean
	 * expansion for example: +attName:"..." or attName:"...". The Boolean Query
	 * is suitable for queries with e.g. complex filter queries for n
	 * facets/attributes whereas the requested elements within the facet should
	 * have a unifying identifier, for example a facet/attribute "title" within
	 * the respective identifiers "title_knowledge" and "title_program" can be
	 * queried within one query formula through the points of ascent above. This
	 * method currently generates string attribute queries for only a specific
	 * field from a list of fields through a MultiFieldQueryParser
	 * through which field and term the query must be generated.
	 * 
	 * @param document
	 *            the document whose attribute values are queried
	 * @param strAttName
	 *            name of the attribute
	 * @param hsFields
	 *            set of field names in which the attribute value should be
	 *            queried.
	 * @return a boolean query of all fields specified
	 */
	public BooleanQuery getAttributeQuery(GarviVikDocument document, String strAttName,
			Set<String> hsFields) {
		// The default parameters give boost 1 with no range, so numeric attributes are matched
		// exactly.
		return getAttributeQuery(document, strAttName, hsFields, new AttributeQueryParameters());
	}

	public BooleanQuery getAttributeQuery(GarviVikDocument document, String strAttName,
			Set<String> hsFields, AttributeQueryParameters parameters) {
		String type = getAttributeType(strAttName);
		// Every non-String type, including Date, goes to the numeric range query path.
		if(type.equals(AttributeTypes.String)) {
			return this.createStringAttributeQuery(document, strAttName, hsFields, parameters.getBoost());
		} else {
			return this.createNumberAttributeQuery(document, strAttName, hsFields, parameters);
		}
		
	}
	
	/**
	 * Returns a boolean query representing the navigated document and attribute
	 * with respect to specified numbers of equality.
	 * @param document
	 * 			Is the navigated document which is asked for query and loaded with
	 * 			attributes.
	 * @param strAttName
	 * 			Is the attribute which generates the query.
	 * @param hsFields
	 * 			Is the set of target fields.
	 * @param parameters
	 * 			Holds the boost of the query and the lower and upper offsets
	 * 			within which a number should be greater or smaller than the given one
	 * @return
	 * 			A boolean query containing a numeric range query for each value
	 * 			and target field
	 */
	private BooleanQuery createNumberAttributeQuery(GarviVikDocument document, String strAttName,
			Set<String> hsFields, AttributeQueryParameters parameters) {
		
		// The boost applies to the whole disjunction, not to each range clause.
		final BooleanQuery numberAttributeQuery = new BooleanQuery();
		numberAttributeQuery.setBoost(parameters.getBoost());
		
		final String strFieldType = this.getAttributeType(strAttName);
			
		Collection<String> hsAttValues = document.getAttributeValues(strAttName);
		for (String strAttValue : hsAttValues) {		
			Number numberValue;
			Number lowerBound;
			Number upperBound;
			try {
				// Search for a number that differs at most by the lower or upper range from the given value
				if (AttributeTypes.Integer.equals(strFieldType)) {
					numberValue = Integer.parseInt(strAttValue);
					// Math.max on the same primitive type keeps each bound boxed as the type cast
					// below, so Integer stays Integer and Float stays Float. The lower bound is
					// clamped at zero: a value of 5 with a lower range of 10 gives the inclusive
					// range [0, 15].
					lowerBound = Math.max((Integer) numberValue - (int) parameters.getLowerRange(), 0);
					upperBound = (Integer) numberValue + (int) parameters.getUpperRange();
				} else if (AttributeTypes.Long.equals(strFieldType)) {
					numberValue = Long.parseLong(strAttValue);
					lowerBound = Math.max((Long) numberValue - parameters.getLowerRange(), 0);
					upperBound = (Long) numberValue + parameters.getUpperRange();
				} else if (AttributeTypes.Float.equals(strFieldType)) {
					numberValue = Float.parseFloat(strAttValue);
					lowerBound = Math.max((Float) numberValue - parameters.getLowerRange(), 0);
					upperBound = (Float) numberValue + parameters.getUpperRange();
				} else if (AttributeTypes.Double.equals(strFieldType)) {
					numberValue = Double.parseDouble(strAttValue);
					lowerBound = Math.max((Double) numberValue - parameters.getLowerRange(), 0);
					upperBound = (Double) numberValue + parameters.getUpperRange();
				} else if (AttributeTypes.Date.equals(strFieldType)) {
					// A Date value is the long number produced by DateUtils.date2Number, so its
					// ranges are in that unit.
					numberValue = Long.parseLong(strAttValue);
					lowerBound = Math.max((Long) numberValue - parameters.getLowerRange(), 0);
					upperBound = (Long) numberValue + parameters.getUpperRange();
				} else if (AttributeTypes.Time.equals(strFieldType)) {
					numberValue = Integer.parseInt(strAttValue);
					lowerBound = Math.max((Integer) numberValue - (int) parameters.getLowerRange(), 0);
					upperBound = (Integer) numberValue + (int) parameters.getUpperRange();
				} else {
					// A value whose type has no numeric mapping is skipped, as is a value that
					// fails to parse, so a document with no usable values yields an empty query
					// that still carries the boost.
					continue;
				}
			} catch (NumberFormatException e) {
				continue;
			}
			
			// add the generated query part
			for(String targetAttributeName: hsFields) {
				if ("integer".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newIntRange(targetAttributeName, (Integer) lowerBound, (Integer) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
					
				} else if ("long".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newLongRange(targetAttributeName, (Long) lowerBound, (Long) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
				} else if ("float".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newFloatRange(targetAttributeName, (Float) lowerBound, (Float) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
				} else if ("double".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newDoubleRange(targetAttributeName, (Double) lowerBound, (Double) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
				} else if ("date".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newLongRange(targetAttributeName, (Long) lowerBound, (Long) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
				} else if ("time".equalsIgnoreCase(strFieldType)) {
					numberAttributeQuery.add(
							NumericRangeQuery.newIntRange(targetAttributeName, (Integer) lowerBound, (Integer) upperBound, true, true),
							BooleanClause.Occur.SHOULD);
				}
			}
		}
		
		// Logs the full generated query at INFO level on every call.
		Logger.getLogger(AttributeConfig.class.getName()).info(numberAttributeQuery.toString());
		
		return numberAttributeQuery;
		
	}

	private BooleanQuery createStringAttributeQuery(GarviVikDocument document, String strAttName,
					Set<String> hsFields, float boost) {
		// Tokenized values become one query per word, keyword values become one quoted phrase per
		// value, and buzzwords come from the index.
		Attribute2QueryMode queryMode = this.getValue2QueryMode(strAttName);
		BooleanQuery stringAttributeQuery = new BooleanQuery();
		
		String[] queries;
		if (queryMode == Attribute2QueryMode.GetAllTokenized) {
			queries = this.getQueries4Tokenized(document, strAttName);
		} else if (queryMode == Attribute2QueryMode.GetAllAsKeyword) {
			queries = this.getQueries4Keywords(document, strAttName);
		} else if (queryMode == Attribute2QueryMode.GetExtractedBuzzwords) {
			queries = this.getQueries4ExtractedBuzzwords(document, strAttName);
		} else {
			// Reached only when the configured mode is missing or unknown.
			Logger.getLogger(AttributeConfig.class.getPackage().getName())
					.warning("Invalid query mode: \"" + queryMode + "\". Won't create queries.");
			queries = new String[0];
		}
		
		for(String targetAttributeName: hsFields) {
			// The parser needs exactly one field per query string, so each query is paired with
			// the same target field and the parsed parts are combined as optional clauses.
			String[] fields = new String[queries.length];
			Arrays.fill(fields, targetAttributeName);
			
			Query targetAttributeQuery;
			try {
				document.getLuceneIndexSet();
				targetAttributeQuery = MultiFieldQueryParser.parse(Version.LUCENE_34, queries, fields,
						LuceneIndexSet.getGarviVikAnalyzer());
				targetAttributeQuery.setBoost(boost);
				stringAttributeQuery.add(
						targetAttributeQuery, BooleanClause.Occur.SHOULD);
			} catch (ParseException e) {
				Logger.getLogger(AttributeConfig.class.getPackage().getName()).warning(
						"Couldn't parse field \"" + targetAttributeName +
						"\" of document \"" +
						document.getAttributeValue(IndexAttributes.ID) + 
						"\". Confer the log file for details.");
				Logger.getLogger(AttributeConfig.class.getPackage().getName()).fine(e.getMessage());
			}
		}
		
		// A query with no terms, for example when there are no values or the analyzer drops every
		// token, is replaced by a fresh empty query. That result carries no boost and no clauses.
		Set<Term> hsTerms = new HashSet<Term>();
		stringAttributeQuery.extractTerms(hsTerms);
		if (hsTerms.size() == 0) {
			return new BooleanQuery();
		} else {
			return stringAttributeQuery;
		}
	}
	
	public Collection<MultiValueConfiguration> getAttDescriptionInstances()
			throws ConfigurationException {
		return m_attributeConfig
				.getAllAsConfiguration(DescAttributes.attributeDescription);
	}

	public MultiValueConfiguration getAttributeConfiguration() {
		return m_attributeConfig;
	}
	public MultiValueConfiguration getIndexerConfiguration() {
		return m_indexerConfig;
	}
	
	public FieldConfig getFieldConfig() {
		return m_fieldConfig;
	}
	
	/**
	 * Returns the data type of the given attribute
	 * 
	 * @param strAttName
	 *            is the name of the attribute to get the data type for
	 * @return the data type of the given attribute, STRING if it is neither a
	 *         date nor a known numeric type
	 * @throws ConfigurationException
	 */
	public String getAttributeType(String strAttName)
			throws ConfigurationException {
		DynamicFieldType fieldType = m_fieldConfig.getFieldType(strAttName);
		// Date parsing is checked before the numeric type, so a date field that also has a numeric
		// type is reported as Date.
		if (fieldType.getDateParsing()) {
			return AttributeTypes.Date;
		} else {
			if (fieldType.numericType() == null) {
				return AttributeTypes.String;
			} else {
				NumericType numericType = fieldType.numericType();
				if (numericType.equals(NumericType.INT)) {
					return AttributeTypes.Integer;
				} else if (numericType.equals(NumericType.LONG)) {
					return AttributeTypes.Long;
				} else if (numericType.equals(NumericType.FLOAT)) {
					return AttributeTypes.Float;
				} else if (numericType.equals(NumericType.DOUBLE)) {
					return AttributeTypes.Double;
				} else {
					// A numeric type other than the four listed falls back to String, which sends
					// the attribute down the string query path.
					return AttributeTypes.String;
				}
			}
		}
	}

	/**
	 * Returns the label of an index attribute name
	 * 
	 * @param strIndexAttributeName
	 *            is the name of the index attribute to get the label for
	 * @return the label of the respective index attribute name
	 */
	public String getIndexAttLabel(String strIndexAttributeName) {
		// Expects exactly one configuration block under the index attribute name, with a single
		// label inside it.
		return getAttributeConfiguration().getUniqueAsConfiguration(
				strIndexAttributeName).getUniqueAsString(DescAttributes.label);
	}

	/**
	 * Returns all index attribute names specified except the attributeDescriptions.
	 * 
	 * @return the index attribute names in configuration order
	 * @throws ConfigurationException
	 */
	public LinkedHashSet<String> getIndexAttNames() throws ConfigurationException {
		LinkedHashSet<String> hsAttNames = new LinkedHashSet<String>();
		Iterator<Map.Entry<String, ConfigurationValue>> entryIterator = m_attributeConfig
				.entryList().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<String, ConfigurationValue> configEntry = entryIterator
					.next();
			// Attribute description blocks are skipped. The set drops repeated keys and keeps the
			// order of first appearance.
			if (configEntry.getKey().equals(DescAttributes.attributeDescription)) {
				continue;
			} else {
				String strAttName = configEntry.getKey();
				hsAttNames.add(strAttName);
			}
		}
		return hsAttNames;
	}
	
	@SuppressWarnings("deprecation")
	private String[] getQueries4ExtractedBuzzwords(GarviVikDocument document,
			String strAttName) {
		try {
			// At most 13 buzzwords are requested from the document's own index paths. They are
			// escaped so that query syntax characters are matched literally.
			List<String> llBuzzwords = Buzzwords.getBuzzwords(document
					.getDocId(),
					Collections.singleton(strAttName), 13, false, document
							.getLuceneIndexSet().getIndexPaths());
			for (int i = 0; i < llBuzzwords.size(); i++) {
				llBuzzwords.set(i, QueryParser.escape(llBuzzwords.get(i)));
			}
			return llBuzzwords.toArray(new String[0]); 
		} catch (Exception e) {
			Logger.getLogger(AttributeConfig.class.getName()).log(Level.SEVERE, "Error", e);
			return new String[0];
		}
	}
	
	private String[] getQueries4Keywords(GarviVikDocument document, String attributeName) {
		String[] queries = document.getAttributeValues(attributeName).toArray(
				new String[0]);
		
		for(int i = 0; i < queries.length; i++) {
			// Escaping also covers embedded quote marks, so wrapping in quotes always forms a
			// single phrase per value.
			queries[i] = "\"" + QueryParser.escape(queries[i]) +
				"\"";
		}
		return queries;
	}
	
	private String[] getQueries4Tokenized(GarviVikDocument document, String attributeName) {
		List<String> queries = new ArrayList<String>();
		
		for(String value: document.getAttributeValues(attributeName)) {
			// Splitting is on single whitespace characters, so each word becomes its own query
			// string.
			for(String term: value.split("\\s")) {
				if (term.isEmpty()) {
					continue;
				}
				queries.add(QueryParser.escape(term));
			}
		}
		
		return queries.toArray(new String[0]);
	}
	
	@SuppressWarnings("unchecked")
	public MultiValueLinkedHashMap<String, String> getSectionAttributeNames()
			throws ConfigurationException {
		// Names are collected per section in a LinkedHashSet, so duplicates within a section are
		// dropped and their order is kept.
		MultiValueLinkedHashMap<String, String> hsSection2AttName = new MultiValueLinkedHashMap<String, String>(
				LinkedHashSet.class);
		for (MultiValueConfiguration attDesc : getAttDescriptionInstances()) {
			String strSection = attDesc.getFirstAsString(
					DescAttributes.searchRepresentationSection);
			// Description blocks without a search section are not part of any section.
			if (strSection == null) {
				continue;
			}
			for (String strAttName : attDesc.getAllAsString("indexAttName")) {
				hsSection2AttName.add(strSection, strAttName);
			}
		}
		return hsSection2AttName;
	}

	/**
	 * Returns all index attributes allowed by the user to change the values of.
	 * 
	 * @return the sorted names of the modifiable index attributes
	 */
	public SortedSet<String> getModifiableIndexAttNames() {
		// A sorted set, so names are returned alphabetically rather than in configuration order.
		SortedSet<String> sModifiableIndexAttNames = new TreeSet<String>();
		for (String strAttName : m_attributeConfig.keySet()) {
			if (strAttName.equals(DescAttributes.attributeDescription)) {
				continue;
			}
			Collection<Boolean> colModifable = m_attributeConfig
					.getUniqueAsConfiguration(strAttName).getAllAsBoolean(
							DescAttributes.modifiable);
			// An attribute without the flag counts as not modifiable. When the flag is given
			// several times, only the first value decides.
			if (colModifable == null || colModifable.size() == 0) {
				continue;
			}

			if (colModifable.iterator().next()) {
				sModifiableIndexAttNames.add(strAttName);
			}
		}
		return sModifiableIndexAttNames;
	}

	/**
	 * Returns all index attributes for which images should be displayed on top
	 * of the result document image.
	 * 
	 * @return the names of the result document image attributes
	 */
	public LinkedHashSet<String> getResultDocumentImageAttNames() {
		LinkedHashSet<String> sResultDocumentImageAttNames = new LinkedHashSet<String>();
		for (String strAttName : m_attributeConfig.keySet()) {
			if (strAttName.equals(DescAttributes.attributeDescription)) {
				continue;
			}
			Collection<Boolean> colResultDocImageAtt = m_attributeConfig
					.getUniqueAsConfiguration(strAttName).getAllAsBoolean(
							DescAttributes.resultDocVisualization);
			// An attribute without the flag is left out. Only the first value decides, and
			// configuration order is kept.
			if (colResultDocImageAtt == null
					|| colResultDocImageAtt.size() == 0) {
				continue;
			}

			if (colResultDocImageAtt.iterator().next()) {
				sResultDocumentImageAttNames.add(strAttName);
			}
		}
		return sResultDocumentImageAttNames;
	}

	public Attribute2QueryMode getValue2QueryMode(String strAttName)
			throws ConfigurationException {

		String strAtt2QueryMode = m_attributeConfig.getUniqueAsConfiguration(
				strAttName).getUniqueAsString(DescAttributes.attValue2QueryMode);
		// An unknown or missing mode returns null, and HistogramVector is never returned. The
		// string query path logs a warning for null and builds no queries.
		if ("GetAllAsKeyword".equals(strAtt2QueryMode)) {
			return Attribute2QueryMode.GetAllAsKeyword;
		}
		if ("GetAllTokenized".equals(strAtt2QueryMode)) {
			return Attribute2QueryMode.GetAllTokenized;
		}
		if ("GetExtractedBuzzwords".equals(strAtt2QueryMode)) {
			return Attribute2QueryMode.GetExtractedBuzzwords;
		}
		return null;

	}

	protected void init() throws NoSuchMethodException,
			IllegalAccessException, InstantiationException,
			InvocationTargetException, IOException {
		
		// Load failures are logged, not thrown. If either .conf file fails to load, the field
		// config is never built and stays null, and every type lookup then fails.
		try {
			m_attributeConfig.loadFromFile(KafkaRCPConstants
					.addKafkaBaseDir2RelativePath(m_strAttributeConfigPath));

			m_indexerConfig.loadFromFile(KafkaRCPConstants
					.addKafkaBaseDir2RelativePath(m_strIndexerConfigPath));

			m_fieldConfig = new GarviVikDefaultFieldConfig();
			FieldConfig fieldConfigFromJson = new FieldConfig();
			fieldConfigFromJson.fromJson(FileUtilz.file2String(KafkaRCPConstants
					.addKafkaBaseDir2RelativePath("config/fields.json")));
			
			// Order matters here. The built-in defaults come first, the JSON default type replaces
			// them only when it is present, and JSON field entries override defaults of the same
			// name.
			if (fieldConfigFromJson.defaultFieldType != null) {
				m_fieldConfig.defaultFieldType = fieldConfigFromJson.defaultFieldType;
			}

			m_fieldConfig.fieldName2FieldType.putAll(fieldConfigFromJson.fieldName2FieldType);
		} catch (Exception e) {
			Logger.getLogger(AttributeConfig.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}
	

	/**
	 * Transforms a value representated in the gui values for lucene values with
	 * respect to its data type.
	 * 
	 * @param strAttName
	 * @param strLabelValue
	 * @return the lucene value, an empty String for an invalid value or null for
	 *         an unfilled or malformed value
	 * @throws ConfigurationException
	 * @throws GarviVikException
	 */
	public String labelValue2LuceneValue(String strAttName,
			String strLabelValue) throws ConfigurationException, GarviVikException {
		String strType = getAttributeType(strAttName);
		String strAttValueModified = "";
		if (strType.equals(AttributeTypes.String)
				|| strType.equals(AttributeTypes.Double)
				|| strType.equals(AttributeTypes.Float)
				|| strType.equals(AttributeTypes.Long)
				|| strType.equals(AttributeTypes.Integer)) {
			strAttValueModified = strLabelValue;
		} else if (strType.equals(AttributeTypes.Date)) {
			// The input mask placeholder means the field was left unfilled, which returns null. A
			// date that fails to parse returns an empty string instead.
			if (strLabelValue.equals("dd.mm.yyyy")) {
				return null;
			}
			// Dates are parsed in GMT, so the stored number does not depend on the local zone.
			Date parsedDate = DateParser.parseDateString(strLabelValue,
					TimeZone.getTimeZone("GMT"));
			if(parsedDate == null) {
				return "";
			}
			strAttValueModified = String.valueOf(DateUtils
					.date2Number(parsedDate));
		} else if (strType.equals(AttributeTypes.Time)) {
			try {
				if (strLabelValue.equals("hh:mm")) {
					return null;
				}

				String[] straTime = strLabelValue.split(":");
				// Only a full "hh:mm:ss" value is accepted. Any other number of parts, or a
				// non-numeric part, returns null.
				if (straTime.length != 3) {
					return null;
				} else {
					int iHours = Integer.parseInt(straTime[0]);
					int iMinutes = Integer.parseInt(straTime[1]);
					int iSeconds = Integer.parseInt(straTime[2]);
					// Hours may be 24 inclusive. A value out of range returns an empty string, not
					// null.
					if (iHours < 0 || iHours > 24 || iMinutes < 0
							|| iMinutes > 59 || iSeconds < 0 || iSeconds > 59) {
						return "";
					}
					StringBuilder strbValue2Search4 = new StringBuilder();
					strbValue2Search4.append(String.format("%02d%02d%02d", iHours,
							iMinutes, iSeconds));
					strAttValueModified = strbValue2Search4.toString();
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// An empty string is returned for a type that matches none of the branches.
		return strAttValueModified;
	}

	/**
	 * Transforms a value represented in the lucene values to the label values
	 * with respect to its data type.
	 * 
	 * @param strAttName
	 * @param strIndexValue
	 * @return the label value
	 * @throws ConfigurationException
	 */
	public String luceneValue2LabelValue(String strAttName, String strIndexValue)
			throws ConfigurationException {
		String strType = getAttributeType(strAttName);
		String strIndexValue2Show = "";
		if (strType.equals(AttributeTypes.String)
				|| strType.equals(AttributeTypes.Double)
				|| strType.equals(AttributeTypes.Float)
				|| strType.equals(AttributeTypes.Long)
				|| strType.equals(AttributeTypes.Integer)) {
			strIndexValue2Show = strIndexValue;
		} else if (strType.equals(AttributeTypes.Date)) {
			// The index value must be a decimal long, or NumberFormatException is thrown.
			Date date = DateUtils.number2Date(Long.valueOf(strIndexValue));
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			strIndexValue2Show = dateFormat.format(date);
		} else if (strType.equals(AttributeTypes.Time)) {
			// The index value must hold at least six characters, HHMMSS. Anything shorter throws
			// StringIndexOutOfBoundsException.
			String strHour = strIndexValue.substring(0, 2);
			String strMinute = strIndexValue.substring(2, 4);
			String strSecond = strIndexValue.substring(4, 6);
			StringBuilder strb4Label = new StringBuilder();
			strb4Label.append(strHour).append(":").append(strMinute).append(":")
					.append(strSecond);
			strIndexValue2Show = strb4Label.toString();
		}
		// An empty string is returned for a type that matches none of the branches.
		return strIndexValue2Show;
	}
}
