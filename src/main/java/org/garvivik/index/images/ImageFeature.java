package org.garvivik.index.images;

/**
 * 
 * This enumeration represents all different types of image features
 * with their corresponding range of values and value bucket count.
 *
 */
public enum ImageFeature
{
	/**
	 * The SIFT range 0.0 to 0.2 split into 128 buckets gives a step size of 0.2 / 128 = 0.0015625
	 * per bucket.
	 */
	SIFT("sift", 0.0f, 0.2f, 128);
	
	private final String configurationKey;
	private final String luceneRepresentation;
	private final float minimumValue;
	private final float maximumValue;
	private final float histogramStepSize;
	private final int maximumBucketIndex;
	
	private ImageFeature(String luceneRepresentation, float minimumValue, float maximumValue, int maximumBucketIndex)
	{
		// The configuration key is the lower-cased constant name, so SIFT is looked up as "sift".
		this.configurationKey = this.toString().toLowerCase();
		this.luceneRepresentation = luceneRepresentation;
		this.minimumValue = minimumValue;
		this.maximumValue = maximumValue;
		this.maximumBucketIndex = maximumBucketIndex;
		// A bucket count of zero would make the step size infinite, because float division by zero
		// does not throw.
		this.histogramStepSize = (maximumValue - minimumValue) / maximumBucketIndex;
	}
	
	/**
	 * 
	 * Returns the key under which this feature can be found inside
	 * a configuration file.
	 * 
	 * @return The configuration key.
	 */
	public String getConfigurationKey()
	{
		return configurationKey;
	}
	
	/**
	 * Returns the string representation used in Lucene Terms.
	 * Should consist only of upper and lower case letters.
	 * 
	 * @return The lucene representation
	 */
	public String getLuceneRepresentation()
	{
		return luceneRepresentation;
	}
	
	/**
	 * 
	 * Returns the minimum value that this type of image feature represents in
	 * the normalized vectors.
	 * 
	 * @return The minimum value.
	 */
	public float getMinimumValue()
	{
		return minimumValue;
	}
	
	/**
	 * 
	 * Returns the maximum value that this feature type itself represents in
	 * the normalized vectors.
	 * 
	 * @return The maximum value.
	 */
	public float getMaximumValue()
	{
		return maximumValue;
	}
	
	/**
	 * 
	 * Returns the count of bins needed to represent all image feature values.
	 * 
	 * @return The bin count.
	 */
	public int getHistogramBinCount()
	{
		// This returns the bucket count passed to the constructor, so valid bucket indices run
		// from 0 to this value minus one.
		return maximumBucketIndex;
	}
	
	/**
	 * Returns the size of one single bin.
	 * 
	 * @return The step size.
	 */
	public float getHistogramStepSize()
	{
		return histogramStepSize;
	}
	
	/**
	 * Returns null when no constant matches, and callers treat that as "not a feature" rather than
	 * an error.
	 */
	public static ImageFeature fromLuceneRepresentation(String luceneRepresentation)
	{
		for (ImageFeature f : ImageFeature.values())
		{
			if (f.getLuceneRepresentation().equals(luceneRepresentation))
			{
				return f;
			}
		}
		return null;
	}
}
