package org.garvivik.util.lucene;

import de.dfki.inquisitor.text.DateParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeQuery;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;
import org.garvivik.index.LuceneServicePlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * This query class allows to perform efficient time range searches in a lucene
 * index. This means that queries that look for documents whose time lies
 * within a specific time range (e.g starttime <= time <= endtime) can
 * efficiently be executed by the means of this query.<br/>
 * <br/>
 * The efficiency of this query is achieved by a denormalized time
 * representation that needs to be provided at document indexing time. In
 * detail this means that each time point is split into hour-of-day,
 * quarter-of-hour and minute-of-quarter.<br/>
 * <br/>
 * <b>NOTE:</b> Please make sure that documents have an indexed time field,
 * for example <code>published</code>, and additionally the fields
 * "<code>published_internal_hour</code>",
 * "<code>published_internal_quarter_of_hour</code>" and
 * "<code>published_internal_minute_of_quarter</code>" are present in the
 * index. These can be added with
 * {@link #prepare4FastTimeRangeSearch(Document, String)}.
 * <p/>
 * The whole time range is expressed as a disjunction of hour-of-day,
 * quarter-of-hour and minute-of-quarter terms.
 */
public class FastTimeRangeQuery extends RangeQuery {

	/**
	 * Generated serial version number.
	 */
	private static final long serialVersionUID = -5705832097382231055L;

	/**
	 * Specifies the default suffix of the hour-of-day attribute.
	 */
	final static String attHourSuffix = "_internal_hour";

	/**
	 * Specifies the default suffix of the minute-of-quarter attribute.
	 */
	final static String attMinuteOfQuarterSuffix = "_internal_minute_of_quarter";

	/**
	 * Specifies the default suffix of the quarter-of-hour attribute.
	 */
	final static String attQuarterOfHourSuffix = "_internal_quarter_of_hour";

	/**
	 * Stores the big compound query object.
	 */
	private BooleanQuery m_theBigQuery;

	/**
	 * Stores a handle to the lucene service plugin.
	 */
	LuceneServicePlugin m_luceneServicePlugin;

	/**
	 * Initializes the query with a given time range
	 * 
	 * @param lowerTimeTerm
	 *            the lower bound of the time attribute
	 * @param upperTimeTerm
	 *            the upper bound of the time attribute
	 * @param inclusive
	 *            specifies if the extremums should be inclusive or not
	 */
	public FastTimeRangeQuery(Term lowerTimeTerm, Term upperTimeTerm,
			boolean inclusive) {
		super(lowerTimeTerm, upperTimeTerm, inclusive);
		// The plugin is looked up before init() runs, because init() uses it to expand the
		// finished query.
		m_luceneServicePlugin = (LuceneServicePlugin) KafkaRCP.getRunnablePlugins()
		.get("org.garvivik.index.LuceneServicePlugin.jar");		
		// init() comes last: it needs the range terms from super and the plugin assigned above.
		init();
	}

	/**
	 * Initializes the query with a given time range
	 * 
	 * @param lowerTimeTerm
	 *            the lower bound of the time attribute
	 * @param upperTimeTerm
	 *            the upper bound of the time attribute
	 * @param inclusive
	 *            specifies if the extremums should be inclusive or not
	 * @param luceneServicePlugin
	 *            the plugin used to expand the query, may be null
	 */
	public FastTimeRangeQuery(Term lowerTimeTerm, Term upperTimeTerm,
			boolean inclusive, LuceneServicePlugin luceneServicePlugin) {
		super(lowerTimeTerm, upperTimeTerm, inclusive);
		m_luceneServicePlugin = luceneServicePlugin;
		init();
	}

	/**
	 * This is the default function that converts a date into its
	 * hour, quarter of hour and minute of quarter representation.
	 * 
	 * @param document
	 * @param strTimeFieldName
	 */
	public static void prepare4FastTimeRangeSearch(Document document, String strTimeFieldName) {

		// Get time as string representation out of the document
		String strOriginTime = document.get(strTimeFieldName);
		// A document without the time field is left unchanged and gets no helper fields.
		if( strOriginTime == null) {
			return;
		}
		
		// try to parse this into a date object
		Date originTime = DateParser.parseDateString(strOriginTime);
		// A time string that cannot be parsed also adds no helper fields, so that document never
		// matches a fast range query.
		if( originTime == null) {
			return;
		}
		// Indexing and init() both split the time in the default time zone, so the terms only line
		// up when both run in the same zone.
		Calendar calOriginDate = new GregorianCalendar();
		calOriginDate.setTime(originTime);
		
		// Extract time segments
		TimePieces datePieces = new TimePieces(calOriginDate);
		
		// Add hour-of-day	
		StringBuilder strbFieldName = new StringBuilder();
		strbFieldName.append(strTimeFieldName).append(FastTimeRangeQuery.attHourSuffix);		
		// UN_TOKENIZED keeps each value as one whole term, which the exact TermQuery clauses built
		// in init() need to match.
		document.add( new Field( strbFieldName.toString() ,
                				 datePieces.strHourAttValue,
                				 Field.Store.YES, 
                				 Field.Index.UN_TOKENIZED, 
                				 Field.TermVector.WITH_POSITIONS_OFFSETS));
    
		// Add quarter-of-hour
		strbFieldName = new StringBuilder();		
		strbFieldName.append(strTimeFieldName).append(FastTimeRangeQuery.attQuarterOfHourSuffix);		
		document.add(new Field(strbFieldName.toString(), 
							   datePieces.strQuarterOfHourAttValue, 
			                   Field.Store.YES, 
			                   Field.Index.UN_TOKENIZED, 
			                   Field.TermVector.WITH_POSITIONS_OFFSETS));
		
		// Add minute-of-quarter
		strbFieldName = new StringBuilder();
		strbFieldName.append(strTimeFieldName).append(FastTimeRangeQuery.attMinuteOfQuarterSuffix);		
		document.add(new Field( strbFieldName.toString() ,
				                datePieces.strMinuteOfQuarterAttValue, 
				                Field.Store.YES,
                                Field.Index.UN_TOKENIZED,
                                Field.TermVector.WITH_POSITIONS_OFFSETS));
	}
	
	public Query combine(Query queries[]) {
		return m_theBigQuery.combine(queries);
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows the range terms and inclusive flag checked by RangeQuery, not the
		// expanded clause list.
		if (!(o instanceof FastTimeRangeQuery)) {
			return false;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public void extractTerms(Set terms) {
		// Reports the hour, quarter and minute terms of the expansion, not the two range bounds.
		m_theBigQuery.extractTerms(terms);
	}

	@Override
	public float getBoost() {
		return m_theBigQuery.getBoost();
	}

	@Override
	public Similarity getSimilarity(Searcher searcher) {
		return m_theBigQuery.getSimilarity(searcher);
	}

	@Override
	public int hashCode() {
		return m_theBigQuery.hashCode();
	}

	/**
	 * Builds the disjunction greedily. At each step it uses the biggest block that starts at the
	 * current time and ends no later than the upper bound: a whole hour, then a quarter, then a
	 * single minute. For example, inclusive 09:58 to 11:20 gives minutes 09:58 and 09:59, hour 10,
	 * quarter 11:00, then minutes 11:15 to 11:20, which is 10 clauses.
	 */
	private void init() {

		String strField2Search = this.getField();

		// Create date range constraint
		Date lowerTime = DateParser.parseDateString(this.getLowerTerm().text());
		Date upperTime = DateParser.parseDateString(this.getUpperTerm().text());
		// A bound that cannot be parsed gives an empty query that matches no document
		if (lowerTime == null || upperTime == null) {
			m_theBigQuery = new BooleanQuery();
			return;
		}
		// Swap dates if necessary due to bad user input
		if (lowerTime.after(upperTime)) {
			Date tmpDate = lowerTime;
			lowerTime = upperTime;
			upperTime = tmpDate;
		}
		
		// Init calendar objects
		Calendar calLowerTime = new GregorianCalendar();
		calLowerTime.setTime(lowerTime);
		Calendar calUpperTime = new GregorianCalendar();
		calUpperTime.setTime(upperTime);

		// Create the big boolean query
		m_theBigQuery = new BooleanQuery();

		// consider inclusive constraint
		if (this.isInclusive()) {
			// The loop stops before the upper bound. Inclusive moves that bound one minute later
			// so its own minute gets a term. Exclusive starts one minute after the lower bound
			// instead. For example, 10:00 to 10:02 gives 10:00, 10:01 and 10:02 inclusive, and
			// only 10:01 exclusive.
			calUpperTime.add(Calendar.MINUTE, 1);
		} else {
			calLowerTime.add(Calendar.MINUTE, 1);
		}

		// Initialize current time with lower date
		Calendar calCurrentTime = calLowerTime;

		// As long as we are in an inner time window of this search we are in
		// the proposed time frame
      do {
        	// The body runs at least once, so the query always holds one clause, even when the
        	// exclusive shift moves the lower bound past the upper one.
        	TermQuery termQuery;
      
        	// If the current hour of day can be consumed and the interval does not end in between -> Hour-Of-Day
        	if( (calCurrentTime.get(Calendar.MINUTE) == 0)  ) {
        		
        		// Create a copy of the calendar object
        		Calendar calDate2Check = (Calendar)calCurrentTime.clone();
        		// Works on a clone so the current time only moves forward when the hour block is
        		// accepted.
        		calDate2Check.add(Calendar.HOUR, 1);
        		
        		// If the window still lies in the proposal window
        		if( !calUpperTime.before(calDate2Check) ) {
        			// Add hour-of-day attribute to search filter        		
		            String strField = strField2Search + FastTimeRangeQuery.attHourSuffix;
		            String strValue = (new TimePieces(calCurrentTime)).strHourAttValue; 
		            termQuery = new TermQuery(new Term(strField, strValue));
		            // Every block is an optional SHOULD clause, so a document matches if any block
		            // holds its time. The clause count grows with the length of the range and is
		            // capped by Lucene's BooleanQuery clause limit.
		            m_theBigQuery.add(termQuery, BooleanClause.Occur.SHOULD);       
		            
		            // Increment current time to the next hour  
		            calCurrentTime = calDate2Check;
		            
		            // further loop iterations
		            continue;
        		}
        	} 

        	// If the current quarter of hour can be consumed and the interval does not end in between -> Quarter-Of-Hour
        	if( (calCurrentTime.get(Calendar.MINUTE) % 15 == 0)  ) {
        		
        		// Create a copy of the calendar object
        		Calendar calDate2Check = (Calendar)calCurrentTime.clone();
        		// A quarter only fits when the current minute is 0, 15, 30 or 45 and the quarter
        		// ends no later than the upper bound.
        		calDate2Check.add(Calendar.MINUTE, 15);
        		
        		// If the window still lies in the proposal window
        		if( !calUpperTime.before(calDate2Check) ) {

        			// Add quarter-of-hour attribute to search filter        		
		            String strField = strField2Search + FastTimeRangeQuery.attQuarterOfHourSuffix;
		            String strValue = (new TimePieces(calCurrentTime)).strQuarterOfHourAttValue ; 
		            termQuery = new TermQuery(new Term(strField, strValue));
		            m_theBigQuery.add(termQuery, BooleanClause.Occur.SHOULD);       
		            
		            // Increment current time to the next quarter of hour  
		            calCurrentTime = calDate2Check;
		            
		            // further loop iterations
		            continue;
        		}
        	}
        	
        	// Add minute of quarter to search query
            String strField = strField2Search + FastTimeRangeQuery.attMinuteOfQuarterSuffix;
            String strValue = (new TimePieces(calCurrentTime)).strMinuteOfQuarterAttValue ; 
            termQuery = new TermQuery(new Term(strField, strValue));
            m_theBigQuery.add(termQuery, BooleanClause.Occur.SHOULD);       
            
            // Increment current time to the next minute  
            calCurrentTime.add(Calendar.MINUTE, 1);
      } while (calCurrentTime.before(calUpperTime));

		// If we have secondary Indices then we need to expand the query
		if( m_luceneServicePlugin != null) {
		// The cast requires expandQuery to return a BooleanQuery.
		m_theBigQuery = (BooleanQuery) m_luceneServicePlugin
				.getSecondaryAttributeGroups().expandQuery(m_theBigQuery);
		}
	}
	
	public Query rewrite(IndexReader reader) throws IOException {
		// Searching runs the rewritten term disjunction, not RangeQuery's own term enumeration.
		return m_theBigQuery.rewrite(reader);
	}

	@Override
	public void setBoost(float b) {
		m_theBigQuery.setBoost(b);
	}

	@Override
	public String toString() {
		return m_theBigQuery.toString();
	}

	public String toString(String field) {
		return m_theBigQuery.toString(field);
	}

	@Override
	public Weight weight(Searcher searcher) throws IOException {
		return m_theBigQuery.weight(searcher);
	}

	/**
	 * Helper class that represents a time point and holds all time properties of interest.
	 */
	static class TimePieces {
		
		/**
		 * Hour of the time of interest.
		 * <p>
		 * The range is 0-23 (24h notation).
		 */
		public int iHour;
		
		/**
		 * Minute of quarter of the time of interest.
		 * <p>
		 * The range is 0-14.
		 */
		public int iMinuteOfQuarter;
		
		/**
		 * Quarter of hour of the time of interest.
		 * <p>
		 * The range is 0-3.
		 */
		public int iQuarterOfHour;
				
		/**
		 * String representation of the hour-of-day.
		 */
		public String strHourAttValue;				

		/**
		 * String representation of the quarter-of-hour.
		 */
		public String strQuarterOfHourAttValue;
		
		/** 
		 * String representation of the minute-of-quarter.
		 */
		public String strMinuteOfQuarterAttValue;
	
		/**
		 * Ctor
		 * @param calTime2Split 
		 */
		public TimePieces(Calendar calTime2Split) {
			// Store hour of time
			this.iHour = calTime2Split.get(Calendar.HOUR_OF_DAY);
			
			// Store quarter of time
			this.iQuarterOfHour = calTime2Split.get(Calendar.MINUTE) / 15;
			
			// Store minute in quarter of hour
			this.iMinuteOfQuarter = calTime2Split.get(Calendar.MINUTE) % 15;
		
		    // One builder is reused on purpose, so each value extends the one before it. For
		    // example, 09:37 gives hour "09", quarter "092" and minute "09207". Each term is
		    // therefore unique within a day. Seconds and the date are dropped.
		    StringBuilder strbTimePiece = new StringBuilder();
			
			// HOUR DAY:          Leading zero	
			if( this.iHour < 10 ) {
				// append(0) adds the digit character "0", which pads the value to two digits.
				strbTimePiece.append(0);
			}			    
			strbTimePiece.append(this.iHour);
			strHourAttValue = strbTimePiece.toString();
			
			// QUARTER OF HOUR:   single digit		
			strbTimePiece.append(this.iQuarterOfHour);
			strQuarterOfHourAttValue = strbTimePiece.toString();
			
			// MINUTE OF QUARTER: Leading zero		
			if( this.iMinuteOfQuarter < 10 ) {
				strbTimePiece.append(0);
			}    
			strbTimePiece.append(this.iMinuteOfQuarter);
			strMinuteOfQuarterAttValue = strbTimePiece.toString();
		}
	
	}
	
}
