/*
 * Implements a date range search in Lucene by splitting each indexed date into nested time buckets
 * and the query range into a union of whole buckets. At indexing time prepare4FastDateRangeSearch
 * reads a stored date string and adds eight untokenized fields, one per granularity from decade
 * down to minute, with values built by DatePieces. At construction init parses the two range terms
 * and covers the range greedily with the coarsest aligned buckets that fit. It ORs one TermQuery
 * per bucket into m_theBigQuery, which the service plugin may then expand. Searching, scoring,
 * rewriting and printing delegate to that BooleanQuery.
 */
package org.garvivik.util.lucene;

import de.dfki.inquisitor.text.DateParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.Field.TermVector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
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
 * The inherited RangeQuery only carries the field, the two terms and the inclusive flag; matching
 * is done by m_theBigQuery, so each constructor runs init before the query can be used.
 */
public class FastDateRangeQuery extends RangeQuery {

	public FastDateRangeQuery(final Term lowerDateTerm, final Term upperDateTerm, final boolean inclusive) {
		super(lowerDateTerm, upperDateTerm, inclusive);
		// Fetches the plugin from the KafkaRCP runnable-plugin registry by its jar key; if the
		// lookup yields null, init skips the expansion step. It is assigned before init because
		// init reads it.
		m_luceneServicePlugin = (LuceneServicePlugin) KafkaRCP.getRunnablePlugins().get("org.garvivik.index.LuceneServicePlugin.jar");
		init();
	}


	public FastDateRangeQuery(final Term lowerDateTerm, final Term upperDateTerm, final boolean inclusive, final LuceneServicePlugin luceneServicePlugin) {
		super(lowerDateTerm, upperDateTerm, inclusive);
		m_luceneServicePlugin = luceneServicePlugin;
		init();
	}


	/**
	 * Must be applied to a document before it is indexed so the bucket terms built by init can
	 * match it. Returns without adding anything when the field is absent or DateParser yields
	 * null. The date is read in the default time zone of a new GregorianCalendar, as in init.
	 */
	public static void prepare4FastDateRangeSearch(final Document document, final String strDateFieldName) {
		final String strOriginDate = document.get(strDateFieldName);
		if (strOriginDate == null) return;

		final Date originDate = DateParser.parseDateString(strOriginDate);
		if (originDate == null) return;

		final Calendar calOriginDate = new GregorianCalendar();
		calOriginDate.setTime(originDate);

		final DatePieces datePieces = new DatePieces(calOriginDate);

		StringBuilder strbFieldName = new StringBuilder();
		// Store.YES keeps the piece readable from the document; UN_TOKENIZED indexes the whole
		// value as a single term, which the exact TermQuery matches in init rely on.
		strbFieldName.append(strDateFieldName).append(attDecadeSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strDecadeAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attYearSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strYearOfDecadeAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attMonthSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strMonthAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attThirdOfMonthSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strThirdOfMonthAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attDayOfThirdSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strDayOfThirdAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attHourSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strHourAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attQuarterOfHourSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strQuarterOfHourAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);

		strbFieldName = new StringBuilder();
		strbFieldName.append(strDateFieldName).append(attMinuteOfQuarterSuffix);
		document.add(
				new Field(
					strbFieldName.toString(),
					datePieces.strMinuteOfQuarterAttValue,
					Store.YES,
					Index.UN_TOKENIZED,
					TermVector.WITH_POSITIONS_OFFSETS
				)
		);
	}


	/**
	 * Splits a calendar date into eight numbers and builds one string per granularity, each a
	 * prefix of the next, so a value names its bucket together with every enclosing bucket.
	 */
	static class DatePieces {

		public int iDecade;
		public int iYearOfDecade;
		public int iMonth;
		public int iThirdOfMonth;
		public int iDayOfThird;
		public int iHour;
		public int iQuarterOfHour;
		public int iMinuteOfQuarter;

		public String strDecadeAttValue;
		public String strYearOfDecadeAttValue;
		public String strMonthAttValue;
		public String strThirdOfMonthAttValue;
		public String strDayOfThirdAttValue;
		public String strHourAttValue;
		public String strQuarterOfHourAttValue;
		public String strMinuteOfQuarterAttValue;

		public DatePieces(final Calendar calDate2Split) {
			// Decade is the year divided by ten and yearOfDecade its last digit, e.g. 2023 gives
			// 202 and 3.
			iDecade = calDate2Split.get(Calendar.YEAR) / 10;
			iYearOfDecade = calDate2Split.get(Calendar.YEAR) % 10;
			iMonth = calDate2Split.get(Calendar.MONTH) + 1;

			// A month is split into three parts starting on days 1, 10 and 20; days 30 and 31
			// would give third 3, so they are folded into the last part. So dayOfThird is 1 to 9
			// in the first part, 0 to 9 in the second and 0 to 11 in the last, e.g. the 25th gives
			// third 2, day 5.
			iThirdOfMonth = calDate2Split.get(Calendar.DATE) / 10;
			if (iThirdOfMonth == 3) iThirdOfMonth = 2;
			iDayOfThird = calDate2Split.get(Calendar.DATE) - (iThirdOfMonth * 10);

			iHour = calDate2Split.get(Calendar.HOUR_OF_DAY);

			// Quarter is 0 to 3 and minuteOfQuarter 0 to 14, e.g. minute 37 gives quarter 2,
			// minute 7.
			iQuarterOfHour = calDate2Split.get(Calendar.MINUTE) / 15;
			iMinuteOfQuarter = calDate2Split.get(Calendar.MINUTE) % 15;

			// The builder is never cleared, so each value extends the previous one; month,
			// dayOfThird, hour and minuteOfQuarter are zero-padded so each always takes two
			// characters. For 2023-03-25 14:37 the values are 202, 2023, 202303, 2023032,
			// 202303205, 20230320514, 202303205142 and 20230320514207.
			final StringBuilder strbDatePiece = new StringBuilder();
			strbDatePiece.append(iDecade);
			strDecadeAttValue = strbDatePiece.toString();

			strbDatePiece.append(iYearOfDecade);
			strYearOfDecadeAttValue = strbDatePiece.toString();

			if (iMonth < 10) strbDatePiece.append(0);
			strbDatePiece.append(iMonth);
			strMonthAttValue = strbDatePiece.toString();

			strbDatePiece.append(iThirdOfMonth);
			strThirdOfMonthAttValue = strbDatePiece.toString();

			if (iDayOfThird < 10) strbDatePiece.append(0);
			strbDatePiece.append(iDayOfThird);
			strDayOfThirdAttValue = strbDatePiece.toString();

			if (iHour < 10) strbDatePiece.append(0);
			strbDatePiece.append(iHour);
			strHourAttValue = strbDatePiece.toString();

			strbDatePiece.append(iQuarterOfHour);
			strQuarterOfHourAttValue = strbDatePiece.toString();

			if (iMinuteOfQuarter < 10) strbDatePiece.append(0);
			strbDatePiece.append(iMinuteOfQuarter);
			strMinuteOfQuarterAttValue = strbDatePiece.toString();
		}
	}


	/**
	 * Like the other Query overrides below, delegates to m_theBigQuery, which exists once a
	 * constructor has returned.
	 */
	public Query combine(final Query[] queries) {
		return m_theBigQuery.combine(queries);
	}


	/**
	 * Only another FastDateRangeQuery can be equal; the rest of the comparison is the inherited
	 * RangeQuery one.
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof FastDateRangeQuery))
			return false;
		else
			return super.equals(o);
	}


	public void extractTerms(final Set terms) {
		m_theBigQuery.extractTerms(terms);
	}


	public float getBoost() {
		return m_theBigQuery.getBoost();
	}


	public Similarity getSimilarity(final Searcher searcher) {
		return m_theBigQuery.getSimilarity(searcher);
	}


	public int hashCode() {
		return m_theBigQuery.hashCode();
	}


	/**
	 * Builds m_theBigQuery as a disjunction of bucket terms whose buckets tile, without overlap,
	 * the span from calLowerDate up to but not including calUpperDate. Both term texts must be
	 * parseable by DateParser; reversed bounds are swapped rather than rejected.
	 */
	private void init() {
		final String strField2Search = getField();
		Date lowerDate = DateParser.parseDateString(getLowerTerm().text());
		Date upperDate = DateParser.parseDateString(getUpperTerm().text());
		if (lowerDate.after(upperDate)) { // fault tolerance
			Date tmpDate = lowerDate;
			lowerDate = upperDate;
			upperDate = tmpDate;
		}

		final Calendar calLowerDate = new GregorianCalendar();
		calLowerDate.setTime(lowerDate);

		final Calendar calUpperDate = new GregorianCalendar();
		calUpperDate.setTime(upperDate);

		m_theBigQuery = new BooleanQuery();
		// The loop stops before reaching calUpperDate, so an inclusive range moves the end one
		// minute later, while an exclusive one moves the start one minute later so the lower
		// minute is left out.
		if (isInclusive())
			// make sure that lower and upper date are part of the search space.
			calUpperDate.add(Calendar.MINUTE, 1);
		else
			calLowerDate.add(Calendar.MINUTE, 1);
		// calCurrentDate starts as the very calLowerDate object, so add calls move it in place;
		// each bucket branch replaces it with a clone advanced to the end of that bucket.
		Calendar calCurrentDate = calLowerDate;
		// Each pass tries buckets from coarsest to finest and takes the first one that starts
		// exactly at the current time and ends at or before calUpperDate. E.g. an inclusive range
		// from 2023-03-01 00:00 to 2023-03-15 12:00 ends at 12:01 and yields the first third of
		// March, the days 10 to 14, the hours 0 to 11 of the 15th and the single minute 12:00.
		do {
			if (
					calCurrentDate.get(Calendar.YEAR) % 10 == 0 &&
					calCurrentDate.get(Calendar.DAY_OF_YEAR) == 1 &&
					calCurrentDate.get(Calendar.HOUR_OF_DAY) == 0 &&
					calCurrentDate.get(Calendar.MINUTE) == 0
			) { // try to match the complete decade of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.YEAR, 10);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the decade
					final String strField = strField2Search + attDecadeSuffix;
					final String strValue = new DatePieces(calCurrentDate).strDecadeAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			if (
					calCurrentDate.get(Calendar.DAY_OF_YEAR) == 1 &&
					calCurrentDate.get(Calendar.HOUR_OF_DAY) == 0 &&
					calCurrentDate.get(Calendar.MINUTE) == 0
			) { // try to match the complete year of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.YEAR, 1);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the year
					final String strField = strField2Search + attYearSuffix;
					final String strValue = new DatePieces(calCurrentDate).strYearOfDecadeAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			if (
					calCurrentDate.get(Calendar.DAY_OF_MONTH) == 1 &&
					calCurrentDate.get(Calendar.HOUR_OF_DAY) == 0 &&
					calCurrentDate.get(Calendar.MINUTE) == 0
			) { // try to match the complete month of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.MONTH, 1);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the month
					final String strField = strField2Search + attMonthSuffix;
					final String strValue = new DatePieces(calCurrentDate).strMonthAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			int iCurrentThirdOfMonth = calCurrentDate.get(Calendar.DAY_OF_MONTH) / 10;
			if (iCurrentThirdOfMonth == 3) iCurrentThirdOfMonth = 2;
			final int iDayOfThird = calCurrentDate.get(Calendar.DAY_OF_MONTH) - (iCurrentThirdOfMonth * 10);
			// thirds begin on the days 1, 10 and 20, as in DatePieces
			final boolean bStartOfThird = iCurrentThirdOfMonth == 0 ? iDayOfThird == 1 : iDayOfThird == 0;
			if (
					bStartOfThird &&
					calCurrentDate.get(Calendar.HOUR_OF_DAY) == 0 &&
					calCurrentDate.get(Calendar.MINUTE) == 0
			) { // try to match the complete third-of-month of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				// Thirds 0 and 1 end where the next one starts, on day 10 or 20 of the same month;
				// the last third runs until the first day of the following month, so it spans 9 to
				// 12 days.
				if (iCurrentThirdOfMonth != 2) {
					final int iStartDayOfNextThird = (iCurrentThirdOfMonth + 1) * 10;
					calDate2Check.set(Calendar.DAY_OF_MONTH, iStartDayOfNextThird);
				} else {
					calDate2Check.add(Calendar.MONTH, 1);
					calDate2Check.set(Calendar.DAY_OF_MONTH, 1);
				}
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the third-of-month
					final String strField = strField2Search + attThirdOfMonthSuffix;
					final String strValue = new DatePieces(calCurrentDate).strThirdOfMonthAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			if (
					calCurrentDate.get(Calendar.HOUR_OF_DAY) == 0 &&
					calCurrentDate.get(Calendar.MINUTE) == 0
			) { // try to match the complete day of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.DAY_OF_MONTH, 1);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the day
					final String strField = strField2Search + attDayOfThirdSuffix;
					final String strValue = new DatePieces(calCurrentDate).strDayOfThirdAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			if (calCurrentDate.get(Calendar.MINUTE) == 0) { // try to match the complete hour of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.HOUR, 1);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the hour
					final String strField = strField2Search + attHourSuffix;
					final String strValue = new DatePieces(calCurrentDate).strHourAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			if (calCurrentDate.get(Calendar.MINUTE) % 15 == 0) { // try to match the complete quarter-of-hour of the current date
				final Calendar calDate2Check = (Calendar) calCurrentDate.clone();
				calDate2Check.add(Calendar.MINUTE, 15);
				if (!calUpperDate.before(calDate2Check)) { // calDate2Check <= calUpperDate, so we can use the quarter-of-hour
					final String strField = strField2Search + attQuarterOfHourSuffix;
					final String strValue = new DatePieces(calCurrentDate).strQuarterOfHourAttValue;
					final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
					m_theBigQuery.add(termQuery, Occur.SHOULD);
					calCurrentDate = calDate2Check; // adjust current date
					continue;
				}
			}

			// we have to take the current minute of the current date
			final String strField = strField2Search + attMinuteOfQuarterSuffix;
			// Reached when no larger bucket starts here and fits, e.g. at 12:07 or when fewer than
			// 15 minutes remain; this is the only step that advances by a single minute.
			final String strValue = new DatePieces(calCurrentDate).strMinuteOfQuarterAttValue;
			final TermQuery termQuery = new TermQuery(new Term(strField, strValue));
			m_theBigQuery.add(termQuery, Occur.SHOULD);
			calCurrentDate.add(Calendar.MINUTE, 1); // adjust current date

		} while (calCurrentDate.before(calUpperDate));
		
		// With a plugin, the query is passed through its secondary attribute groups and the result
		// is cast back, so the expansion has to return a BooleanQuery.
		if (m_luceneServicePlugin != null) {
			m_theBigQuery = (BooleanQuery) m_luceneServicePlugin.getSecondaryAttributeGroups().expandQuery(m_theBigQuery);
		}
	}


	/**
	 * The rewritten query is the boolean one, not this object, so the search runs on the bucket
	 * terms.
	 */
	public Query rewrite(final IndexReader reader) throws IOException {
		return m_theBigQuery.rewrite(reader);
	}


	/**
	 * Boost is kept only on m_theBigQuery, so this and getBoost read and write the same value.
	 */
	public void setBoost(final float b) {
		m_theBigQuery.setBoost(b);
	}


	public String toString() {
		return m_theBigQuery.toString();
	}


	public String toString(final String field) {
		return m_theBigQuery.toString(field);
	}


	public Weight weight(final Searcher searcher) throws IOException {
		return m_theBigQuery.weight(searcher);
	}


	/**
	 * Suffixes appended to the date field name for the eight bucket fields;
	 * prepare4FastDateRangeSearch and init build names from these same constants, so indexed and
	 * queried names agree.
	 */
	static final String attDecadeSuffix = "_internal_decade";
	static final String attYearSuffix = "_internal_year_of_decade";
	static final String attMonthSuffix = "_internal_month";
	static final String attThirdOfMonthSuffix = "_internal_third_of_month";
	static final String attDayOfThirdSuffix = "_internal_day_of_third";
	static final String attHourSuffix = "_internal_hour";
	static final String attQuarterOfHourSuffix = "_internal_quarter_of_hour";
	static final String attMinuteOfQuarterSuffix = "_internal_minute_of_quarter";

	LuceneServicePlugin m_luceneServicePlugin;

	/**
	 * The disjunction built by init; it is still null only while a constructor is running.
	 */
	protected BooleanQuery m_theBigQuery;

	static final long serialVersionUID = -6745560292003855955L;

}
