/*
 * Holds fixed term strings: color and Tamura texture terms at a middle, lowest and highest bucket,
 * the same terms with a seg4 prefix, strings that should match nothing, and term arrays for
 * multi-term queries.
 */
package org.garvivik.index.images;

public final class LuceneTermTestInstances {

	// term structure: rXgXbX or coaXconXdirX
	// X = bucket number (0-7)
	// example: r4g5b7
	
	// valid tags
	public static final String ValidColorData = "r4g4b4v18";
	/**
	 * Buckets 0 and 7 are the two ends of the range given in the term structure note above.
	 */
	public static final String ValidColorDataLowBucket = "r0g0b0v18";
	public static final String ValidColorDataHighBucket = "r7g7b7v18";
	
	/**
	 * Combined terms chain the coa, con and dir parts; the three terms below each keep just one of
	 * them.
	 */
	public static final String ValidTamuraCombinedData = "coa4con4dir4v18";
	public static final String ValidTamuraCombinedDataLowBucket = "coa0con0dir0v18";
	public static final String ValidTamuraCombinedDataHighBucket = "coa7con7dir7v18";
	public static final String ValidTamuraCoarsenessData = "coa4v18";
	public static final String ValidTamuraContrastData = "con4v18";
	public static final String ValidTamuraDirectionalityData = "dir4v18";

	// valid segmented tags
	public static final String ValidSegmentedColorData = "seg4r4g4b4v18";
	/**
	 * Segmented forms put seg4 in front of the unsegmented terms above.
	 */
	public static final String ValidSegmentedColorDataLowBucket = "seg4r0g0b0v18";
	public static final String ValidSegmentedColorDataHighBucket = "seg4r7g7b7v18";

	public static final String ValidSegmentedTamuraCombinedData = "seg4coa4con4dir4v18";
	public static final String ValidSegmentedTamuraCombinedDataLowBucket = "seg4coa0con0dir0v18";
	public static final String ValidSegmentedTamuraCombinedDataHighBucket = "seg4coa7con7dir7v18";
	public static final String ValidSegmentedTamuraCoarsenessData = "seg4coa4v18";
	public static final String ValidSegmentedTamuraContrastData = "seg4con4v18";
	public static final String ValidSegmentedTamuraDirectionalityData = "seg4dir4v18";
	
	// should find no results
	public static final String[] InvalidData = {"Hallo Welt!", "r9g4b4v23", "r4g4b4v122", "bitte2danke4v33"};
	
	public static final String[] OverlappingSamePercentageTermQuery = {"r4g4b4v18", "r5g4b4v18"};
	/**
	 * Unlike the pair above, these two terms also differ in their v part, 18 against 17.
	 */
	public static final String[] OverlappingDifferentPercentageTermQuery = {"r4g4b4v18", "r5g4b4v17"};
	/**
	 * One coarseness term for each bucket from 1 to 7, each with its own v value.
	 */
	public static final String[] TestQueryCoarseness = {"coa1v10", "coa2v2", "coa3v14", "coa4v19", "coa5v9", "coa6v23", "coa7v23"};
	
}
