package org.garvivik.util.clustering;

import java.io.Serializable;

/**
 * A point to be clustered. It is identified by its uri, and its coordinates are the features.
 */
public class FeatureVector implements Serializable
{


	private static final long serialVersionUID = 1065128696931992836L;
	private double[] m_features;
	private String m_uri;
	
	/**
	 * Creates a new {@link FeatureVector} by using features as vector features. The FeatureID
	 * uri will identify the object and can be used to find the metadata to the given object coordinates.
	 * 
	 * @param uri
	 * @param features
	 */
	public FeatureVector( String uri, double[] features )
	{
		// The array is stored as given. Changing it afterwards changes every distance computed
		// from it.
		m_features = features;
		m_uri = uri;
	}
	
	/**
	 * @return the features
	 */
	public double[] getFeatures()
	{
		return m_features;
	}
	
	/**
	 * @return the uri
	 */
	public String getUri()
	{
		return m_uri;
	}

	
	@Override
	public boolean equals( Object obj )
	{
		if (obj instanceof FeatureVector)
		{
			FeatureVector featureVector = (FeatureVector) obj;
			// Identity is the uri alone and the features are ignored. Two vectors with the same
			// uri count as one in a set, and uri must be non-null.
			return m_uri.equals(featureVector.getUri());
		}
		return false;
	}
	

	@Override
	public int hashCode()
	{
		return m_uri.hashCode();
	}
	
	
	@Override
	public String toString()
	{
		return m_uri;
	}

	
	/**
	 * Returns the length of the feature vector.
	 * 
	 * @return
	 */
	public int dimension()
	{
		return m_features.length;
	}


}
