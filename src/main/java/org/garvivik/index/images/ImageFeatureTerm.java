package org.garvivik.index.images;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.garvivik.config.AttributeConfig;

/**
 * 
 * Represents special terms used in image retrieval, which can access
 * index directly using a normal TermQuery.
 */
public class ImageFeatureTerm implements Cloneable
{
	public static final int MaximumBucketValue = 100;
	
	protected static final String BucketValuePart = "v";
	protected static final String SegmentValuePart = "seg";
	
	protected List<ImageFeature> termFeatures;
	protected List<Integer> buckets;
	protected int bucketValue;
	protected float boost;
	protected int segment;
	
	/**
	 * 
	 * Constructs an ImageFeatureTerm from a string representation. (For boosting:
	 * simply append ^n.nn to the specified lucene representation term)
	 * 
	 * @param luceneTerm The representation.
	 */
	public ImageFeatureTerm(String luceneTerm)
	{
		// A term is a run of letter and number pairs, such as "seg2" followed by feature-bucket
		// pairs and then "v7". Letters and digits are matched in step and must be adjacent.
		Pattern letters = Pattern.compile("[a-zA-Z]+");
		Pattern numbers = Pattern.compile("\\d+");
		if (luceneTerm.indexOf('^') != -1)
		{
			int boostDelimiter = luceneTerm.indexOf('^');
			// Everything after the first '^' is taken as the boost. A malformed value throws
			// NumberFormatException.
			boost = Float.parseFloat(luceneTerm.substring(boostDelimiter + 1));
			luceneTerm = luceneTerm.substring(0, boostDelimiter);
		}
		else
		{
			boost = 1.0f;
		}
		
		this.termFeatures = new ArrayList<ImageFeature>(3);
		this.buckets = new ArrayList<Integer>(3);
		this.segment = -1;
		
		Matcher featureMatcher = letters.matcher(luceneTerm);
		Matcher bucketMatcher = numbers.matcher(luceneTerm);
		// Parsing stops once either matcher reaches the end, so trailing letters that have no
		// number are ignored.
		while (!featureMatcher.hitEnd() && !bucketMatcher.hitEnd())
		{
			if (featureMatcher.find() && bucketMatcher.find())
			{
				int bucketIndex = Integer.parseInt(bucketMatcher.group());
				ImageFeature feature = ImageFeature.fromLuceneRepresentation(featureMatcher.group());
				
				if (feature != null)
				{
					if (bucketIndex < 0 || bucketIndex >= feature.getHistogramBinCount())
					{
						throw new IllegalArgumentException("Lucene term had wrong bucket index for feature: " 
								+ "\"" + feature + "\". Bucket index was: " + bucketIndex);
					}
					termFeatures.add(feature);
					buckets.add(bucketIndex);
				}
				else if (feature == null && featureMatcher.group().equals(ImageFeatureTerm.BucketValuePart))
				{
					bucketValue = Integer.parseInt(bucketMatcher.group());
					if (bucketValue < 0 || bucketValue > MaximumBucketValue)
					{
						throw new IllegalArgumentException("Bucket value must be inside the interval [0, " 
								+ MaximumBucketValue + "], but was: " + bucketValue);
					}
				}
				else if (feature == null && featureMatcher.group().equals(ImageFeatureTerm.SegmentValuePart))
				{
					segment = Integer.parseInt(bucketMatcher.group());
				}
				else
				{
					throw new IllegalArgumentException(featureMatcher.group() + bucketMatcher.group() 
							+ " does not represent a valid image feature!");
				}
				// This rejects any gap between a name and its number, such as "v-3" or "a b1",
				// although the pair is recorded before the check runs.
				if (featureMatcher.end() != bucketMatcher.start())
				{
					throw new IllegalArgumentException("Invalid lucene term: " + luceneTerm);
				}
			}
		}
		
		// At least one real feature bucket is required, because only "v" or "seg" parts alone are
		// not a valid term.
		if (termFeatures.size() == 0 || buckets.size() == 0)
		{
			throw new IllegalArgumentException("Lucene representation \"" + luceneTerm + "\" did not contain a valid image feature!");
		}
	}
	
	/**
	 * 
	 * Constructs an ImageFeatureTerm from all own parts (segment is invalid!).
	 * 
	 * @param bucketIndices The bucket histogram bin values (non-empty).
	 * @param features The features (non-empty).
	 * @param bucketValue The total bucket value.
	 * @param boost The boost factor.
	 */
	public ImageFeatureTerm(List<Integer> bucketIndices, List<ImageFeature> features, int bucketValue, float boost)
	{
		this.termFeatures = new ArrayList<ImageFeature>(features);
		this.buckets = new ArrayList<Integer>(bucketIndices);
		this.bucketValue = bucketValue;
		this.boost = boost;
		this.segment = -1;
	}
	
	/**
	 * 
	 * Constructs an ImageFeatureTerm from all own parts.
	 * 
	 * @param bucketIndices The bucket histogram bin values (non-empty).
	 * @param features The features (non-empty).
	 * @param bucketValue The total bucket value.
	 * @param boost The boost factor.
	 * @param segment The segment value or -1, if not used.
	 */
	public ImageFeatureTerm(List<Integer> bucketIndices, List<ImageFeature> features, int bucketValue, float boost, int segment)
	{
		this.termFeatures = new ArrayList<ImageFeature>(features);
		this.buckets = new ArrayList<Integer>(bucketIndices);
		this.bucketValue = bucketValue;
		this.boost = boost;
		this.segment = segment;
	}
	
	protected ImageFeatureTerm() {}
	
	/**
	 * Returns if this feature includes the specified feature type.
	 * 
	 * @param feature The feature
	 * @return True, if the feature is contained.
	 */
	public boolean containsFeature(ImageFeature feature)
	{
		return termFeatures.contains(feature);
	}
	
	/**
	 * 
	 * Returns the bucket value.
	 * 
	 * @return The bucket value.
	 */
	public int getBucketValue()
	{
		return bucketValue;
	}
	
	/**
	 * 
	 * Returns the image segment.
	 * 
	 * @return The segment id.
	 */
	public int getSegment()
	{
		return segment;
	}
	
	/**
	 * 
	 * Returns whether this term has a valid segment.
	 * 
	 * @return True, if it has a valid segment.
	 */
	public boolean hasSegment()
	{
		return segment != -1;
	}
	
	/**
	 * 
	 * Returns the boost factor.
	 * 
	 * @return The boost factor
	 */
	public float getBoost()
	{
		return boost;
	}
	
	/**
	 * 
	 * Sets the boost.
	 * 
	 * @param boost The new boost factor.
	 */
	public void setBoost(float boost)
	{
		this.boost = boost;
	}
	
	/**
	 * 
	 * Applies a boost factor.
	 * 
	 * @param boost The additional boost factor.
	 */
	public void applyBoost(float boost)
	{
		this.boost *= boost;
	}
	
	/**
	 * 
	 * Applies a boost factor to a specific feature.
	 * 
	 * @param boost The additional boost factor.
	 */
	public void applyFeatureBoost(float boost)
	{
		if (boost <= 1.0f)
		{
			this.boost *= boost;
		}
		else
		{
			// A boost above 1 pulls the current boost toward 1 instead of multiplying it. For
			// example, 0.5 with a factor of 2 becomes 1 − 0.5/2 = 0.75.
			this.boost = 1 - (1 - this.boost) / boost;
		}
	}
	
	/**
	 * 
	 * Returns all terms nearby a specific feature.
	 * 
	 * @param feature The feature type
	 * @param parameters The nearby parameters for that feature
	 * @return The set of nearby terms or an empty set, if the feature is not involved.
	 */
	public Set<ImageFeatureTerm> getNearbyTerms(ImageFeature feature, AttributeConfig.AttributeQueryParameters parameters)
	{
		if (!termFeatures.contains(feature))
		{
			return Collections.emptySet();
		}
		
		int featureIndex = termFeatures.indexOf(feature);
		Set<ImageFeatureTerm> result = new HashSet<ImageFeatureTerm>();
		
		int originalBucketValue = buckets.get(featureIndex);
		// The range is clipped to [0, binCount−1]. The lower range is cast to int, while the upper
		// range is compared unconverted.
		for (int newBucketValue = Math.max(originalBucketValue - (int)parameters.getLowerRange(), 0)
				; newBucketValue <= Math.min(originalBucketValue + parameters.getUpperRange(), feature.getHistogramBinCount() - 1)
				; newBucketValue++)
		{
			// skip identical term
			if (newBucketValue == originalBucketValue)
			{
				continue;
			}
			ImageFeatureTerm term = clone();
			term.buckets.set(featureIndex, newBucketValue);
			
			// lower part of nearby terms is scaled by the lower range, higher part by the upper range
			if (newBucketValue < originalBucketValue)
			{
				if (parameters.getBoost() <=1.0f)
				{
					// The weight falls linearly with distance, so a distance of 1 with a range of
					// 2 gives 1 − 1/3 ≈ 0.67, and it never reaches 0 inside the range.
					term.applyBoost(1.0f - ((float)Math.abs(newBucketValue - originalBucketValue)/(parameters.getLowerRange() + 1)));
					term.applyBoost(parameters.getBoost());
				}
				else
				{
					// A boost above 1 widens the divisor, which softens the falloff instead of
					// scaling the result.
					term.applyBoost(1.0f - ((float)Math.abs(newBucketValue - originalBucketValue)/(parameters.getBoost()*(parameters.getLowerRange() + 1))));
				}
			}
			else
			{
				if (parameters.getBoost() <=1.0f)
				{
					term.applyBoost(1.0f - ((float)Math.abs(newBucketValue - originalBucketValue)/(parameters.getUpperRange() + 1)));
					term.applyBoost(parameters.getBoost());
				}
				else
				{
					term.applyBoost(1.0f - ((float)Math.abs(newBucketValue - originalBucketValue)/(parameters.getBoost()*(parameters.getUpperRange() + 1))));
				}
			}
			
			result.add(term);
		}
		return result;
	}
	
	/**
	 * 
	 * Returns a set of nearby terms given an integer range specifying 1% steps only.
	 * 
	 * @param maxRange The range
	 * @param applyBoost Should the boost be applied after it or not. (If yes, works like symmetric AttributeQueryParameter)
	 * @return The set
	 */
	public Set<ImageFeatureTerm> getNearbyPercentageTerms(int maxRange, boolean applyBoost)
	{
		// Integer arithmetic is used here, so 10% of bucket value 7 gives range 0 and no
		// neighbours. The resulting values are not clamped to [0, MaximumBucketValue].
		int range = maxRange * bucketValue / 100;
		if (range == 0)
		{
			return Collections.emptySet();
		}
		
		Set<ImageFeatureTerm> result = new HashSet<ImageFeatureTerm>();
		for (int i = -range; i <= range; i++)
		{
			if (i == 0)
			{
				continue;
			}
			ImageFeatureTerm term = clone();
			term.bucketValue += i;
			if (applyBoost)
			{
				term.applyBoost(1.0f - ((float)Math.abs(i) / (range + 1)));
			}
			result.add(term);
		}
		return result;
	}
	
	public TermQuery toLuceneTermQuery(String luceneAttribute)
	{
		TermQuery query = new TermQuery(new Term(luceneAttribute, toLuceneRepresentation()));
		query.setBoost(boost);
		return query;
	}
	
	public String toLuceneRepresentation()
	{
		StringBuilder builder = new StringBuilder();
		// The segment must come first and "v" must come last, which is the order the parsing
		// constructor expects back.
		if (hasSegment())
		{
			builder.append(SegmentValuePart).append(segment);
		}
		for (int index = 0; index < termFeatures.size(); index++)
		{
			builder.append(termFeatures.get(index).getLuceneRepresentation()).append(buckets.get(index));
		}
		builder.append(BucketValuePart).append(bucketValue);
		return builder.toString();
	}
	
	public String toString()
	{
		return boost == 1.0f ? toLuceneRepresentation() : toLuceneRepresentation() + "^" + String.valueOf(boost);
	}
	
	/**
	 * The boost is deliberately left out, so terms that differ only in weight are treated as equal
	 * and collapse in sets.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof ImageFeatureTerm)
		{
			ImageFeatureTerm term = (ImageFeatureTerm)obj;
			return segment == term.segment 
					&& buckets.equals(term.buckets) 
					&& termFeatures.equals(term.termFeatures) 
					&& bucketValue == term.bucketValue;
		}
		return false;
	}
	
	public int hashCode()
	{
		return segment ^ buckets.hashCode() ^ termFeatures.hashCode() ^ bucketValue; 
	}
	
	/**
	 * The lists are copied so that nearby-term variants can change their buckets without affecting
	 * this term.
	 */
	public ImageFeatureTerm clone()
	{
		ImageFeatureTerm clonedTerm = new ImageFeatureTerm();
		clonedTerm.termFeatures = new ArrayList<ImageFeature>(this.termFeatures);
		clonedTerm.buckets = new ArrayList<Integer>(this.buckets);
		clonedTerm.bucketValue = bucketValue;
		clonedTerm.boost = boost;
		clonedTerm.segment = segment;
		return clonedTerm;
	}
}
