package org.garvivik.util.clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

/**
 * Incremental clusterer that keeps at most maxK clusters by merging cluster centers that lie within a
 * growing distance threshold d.
 */
public class DoublingIncrementalClusterer implements Serializable
{
	
	private static final long 					serialVersionUID 					= 6576126511836245330L;
	/**
	 * Stays true until more than maxK vectors have arrived. Until then every vector becomes its
	 * own cluster and m_d is not set.
	 */
	private boolean								m_initState 						= true;
	private int									m_maxK;					
	private Map<Integer, Set<FeatureVector>> 	m_clusters;										
	private Map<Integer, FeatureVector> 		m_clusterCenters;
	/**
	 * Last ID handed out. IDs start at 1 and are never reused, so after merges they are no longer
	 * 1..size.
	 */
	private int									m_maxClusterID;
    private double 								m_d;
    private double 								m_alpha;
    private double 								m_beta;
    /**
     * -1 until the first vector fixes the dimension. Every later vector must have the same length.
     */
    private int									m_dimension 						= -1;				

    /**
     * Creates a clusterer holding at most maxK clusters. A feature vector joins its nearest cluster if the
     * distance is at most alpha * d; on each merge, d is multiplied by beta.
     * 
     * @param maxK
     * @param alpha
     * @param beta
     */
	public DoublingIncrementalClusterer( int maxK, double alpha, double beta )
	{
		m_maxK 				= maxK;	
        m_alpha 			= alpha;
        m_beta 				= beta;
        m_maxClusterID 		= 0;
        m_clusterCenters 	= new HashMap<Integer, FeatureVector>();
        m_clusters 			= new HashMap<Integer, Set<FeatureVector>>();
	}
	
	
	/**
	 * Creates a DoublingIncrementalClusterer with alpha and beta set to 2.
	 * 
	 * @param maxK
	 */
	public DoublingIncrementalClusterer( int maxK )
	{
		// d doubles on each merge, and a vector joins an existing cluster when it is within 2 * d.
		this(maxK, 2, 2);
	}
	
	
	/**
	 * @param featureVector
	 */
	public void add( FeatureVector featureVector )
	{
		if (m_dimension == -1)
		{
			m_dimension = featureVector.dimension();
		}
		else if (m_dimension != featureVector.dimension())
		{
			throw new IllegalArgumentException("Wrong dimension of feature vector '" + featureVector + 
											   "', has to be " + m_dimension + ", but is " +
											   featureVector.dimension());
		}
		
		if (m_initState)
		{
			// if we are in the init state, we collect the first maxK cluster centers without doing any
			// further steps
			addAsNewCluster(featureVector);
			// The init phase ends at maxK + 1 clusters. For example, with maxK 3 it ends at the
			// fourth vector.
			if (m_clusters.size() > m_maxK)
			{
				// after collecting the first maxK cluster centers, we calculate an initial value for
				// d and remember to skip this step if further cluster centers are added
				setInitialD();
				// The initial d must be set before merge, because merge first multiplies it by
				// beta.
				m_initState = false;
				merge();
			}
		}
		else
		{
			// search for best matching cluster for given featureVector
			double minDistance = Double.POSITIVE_INFINITY;
			int nearestClusterCenter = -1;
			Iterator<Integer> iterator = m_clusterCenters.keySet().iterator();
			while (iterator.hasNext())
			{
				int clusterID = iterator.next();
				FeatureVector center = m_clusterCenters.get(clusterID);
				double distance = distance(featureVector, center);
				// Ties keep the first center met in map iteration order.
				if (distance < minDistance)
				{
					minDistance = distance;
					nearestClusterCenter = clusterID;
				}
			}
			
			// Joining never moves the center. The center stays the vector that founded the
			// cluster.
			if (minDistance <= m_alpha * m_d)
			{
				// delivered featureVector is added as a member to the best matching cluster
				m_clusters.get(nearestClusterCenter).add(featureVector);
			}
			else
			{
				// a new cluster center is created and the AlphaBetaNet is merged to hold the 
				// precondition of maxK clusters
				addAsNewCluster(featureVector);
				
				if (m_clusters.size() > m_maxK)
				{
					merge();
				}
			}
		}
	}
	
	
	/**
	 * Adds the delivered {@link FeatureVector} as new cluster center to the AlphaBetaNet.
	 * 
	 * @param featureVector
	 */
	private void addAsNewCluster( FeatureVector featureVector )
	{
		int id = getNewClusterID();
		m_clusterCenters.put(id, featureVector);
		Set<FeatureVector> cluster = new HashSet<FeatureVector>();
		cluster.add(featureVector);
		m_clusters.put(id, cluster);
	}
	
	
	/**
	 * Calculates the min distance between all cluster centers of the AlphaBetaNet with maxK+1 nodes.
	 * The 'min' is the initial value for d.
	 */
	private void setInitialD()
	{
		m_d = Double.POSITIVE_INFINITY; // = "min"
		// cluster IDs are 1..size here, as no merge has happened yet
		for (int i : m_clusterCenters.keySet())
        {
            // Each unordered pair is compared once. For example, 4 centers give 6 pairs.
            for (int j = i + 1; j <= m_clusterCenters.size(); j++)
            {
                FeatureVector center1 = m_clusterCenters.get(i);
                FeatureVector center2 = m_clusterCenters.get(j);
                double distance = distance(center1, center2);
                if (distance < m_d)
                {
                    m_d = distance;
                }
            }
        }
	}
	
	
	/**
	 * Merges cluster centers that are closer to each other than beta * m_d. The merged cluster centers will be reduced
	 * to one so that the number of clusters maxK holds.
	 */
	private void merge()
	{
		// d grows before linking. For example, d 1.5 with beta 2 links centers up to 3.0 apart.
		if (m_d == 0)
		{
			m_d = minPositiveCenterDistance();
		}
		m_d = m_beta * m_d;
		// keep track of the cluster centers neighborhood so that they can be later merged
		Map<Integer, HashSet<Integer>> connections 	= new HashMap<Integer, HashSet<Integer>>();
		
		// start with an empty neighborhood for each cluster center
		for (int clusterID : m_clusterCenters.keySet())
        {
            connections.put(clusterID, new HashSet<Integer>());
        }
		
		// retrieve all cluster centers
		List<Integer> clusterIDs = new LinkedList<Integer>(m_clusterCenters.keySet());
		
		// find all tuples of cluster centers with a distance <= m_d as they should be merged.
		// the found information is saved in connections
		for (int i = 0; i < clusterIDs.size(); i++)
        {
            for (int j = i + 1; j < clusterIDs.size(); j++)
            {
                int id1 				= clusterIDs.get(i);
                int id2 				= clusterIDs.get(j);
                FeatureVector center1 	= m_clusterCenters.get(id1);
                FeatureVector center2 	= m_clusterCenters.get(id2);
                if (distance(center1, center2) <= m_d)
                {
                	// if the distance between two cluster centers is <= m_d, both are added to each others
                	// neighborhood
                    connections.get(id1).add(id2);
                    connections.get(id2).add(id1);
                }
            }
        }
		
		// all found connections must be examined for the merging process, starting with a retrieved list of
		// all cluster IDs.
		List<Integer> clusters = new ArrayList<Integer>(m_clusterCenters.keySet());
		// Fixed seed, and a new Random on each call, so the same input gives the same merge order
		// on every run.
		Random random = new Random(19790105);
        do
		{
			// retrieve a random cluster id as the merging order should be random
			int clusterID = clusters.get(random.nextInt(clusters.size()));
			
			// take a random cluster and find all connected clusters
			Set<Integer> connected = connections.get(clusterID);
			// The chosen cluster counts as its own neighbour, so it leaves the candidate list and
			// the loop always shrinks that list.
			connected.add(clusterID);
			
			// remove clusters that are already merged from the list of cluster candidates that could
			// be merged
			Iterator<Integer> iterator = connected.iterator();
			while (iterator.hasNext())
			{
				Integer id = iterator.next();
				// Neighbours already absorbed earlier in this round are dropped. Linking is not
				// transitive, so centers connected only through an absorbed cluster stay apart.
				if (clusters.contains(id))
				{
					clusters.remove(id);
				}
				else
				{
					iterator.remove();
				}
			}
			
			// merge all connected clusters by adding their feature vectors and remove the clusters from
			// the AlphaBetaNet.
			// As we start to merge with a random cluster, we do not have to merge this very cluster.
			iterator = connected.iterator();
			while (iterator.hasNext())
			{
				int id = iterator.next();
				// The picked cluster keeps its ID and center, and the members of its neighbours
				// move into it.
				if (id != clusterID)
				{
					Set<FeatureVector> cluster = m_clusters.get(id);
					m_clusters.get(clusterID).addAll(cluster);
					m_clusters.remove(id);
					m_clusterCenters.remove(id);
				}
			}	
		} while (!clusters.isEmpty());
        
        // Each recursion grows d by beta again until at most maxK clusters remain.
        if (m_clusters.size() > m_maxK)
        {
            // if now still too many clusters existing, do merging again (otherwise maxK does not hold)
            // this situation may occur if there are much clusters with distance <= m_d
            merge();
        }
        
	}
	
	
	/**
	 * Returns the smallest non-zero distance between two cluster centers, or 0 if there is none.
	 */
	private double minPositiveCenterDistance()
	{
		double min = 0;
		List<FeatureVector> centers = new ArrayList<FeatureVector>(m_clusterCenters.values());
		for (int i = 0; i < centers.size(); i++)
		{
			for (int j = i + 1; j < centers.size(); j++)
			{
				double distance = distance(centers.get(i), centers.get(j));
				if (distance > 0 && (min == 0 || distance < min))
				{
					min = distance;
				}
			}
		}
		return min;
	}
	
	
	/**
	 * Returns the euclidean distance between two FeatureVectors.
	 * 
	 * @param featureVector1
	 * @param featureVector2
	 * @return
	 */
	private double distance( FeatureVector featureVector1, FeatureVector featureVector2 )
	{
		double sum = 0;
	    double[] vector1 = featureVector1.getFeatures();
	    double[] vector2 = featureVector2.getFeatures();
	    // The loop runs over the length of the first vector. add ensures that stored vectors all
	    // share one dimension.
	    for (int i = 0; i < vector1.length; i++)
	    {
	    	sum += (vector1[i] - vector2[i]) * (vector1[i] - vector2[i]);
	    }
	    return Math.sqrt(sum);
	}
	
	
	/**
	 * Returns the AlphaBetaNet's cluster ID for a given but not internally known FeatureVector.<br>
	 * 'External' means, that there exists a FeatureVector v and the parameter is equivalent but not the same
	 * object. For example: v.equals(vv) and v != vv
	 * 
	 * @param featureVector
	 * @return
	 */
	public int classifyExternal(FeatureVector featureVector)
	{
		// Only distances to centers count, so the result can differ from the cluster that holds an
		// equal vector. Returns -1 when there are no clusters.
		double minDistance = Double.POSITIVE_INFINITY;
		int nearestClusterCenter = -1;
		Iterator<Integer> iterator = m_clusterCenters.keySet().iterator();
		while (iterator.hasNext())
		{
			int clusterID = iterator.next();
			FeatureVector center = m_clusterCenters.get(clusterID);
			double distance = distance(featureVector, center);
			if (distance < minDistance)
			{
				minDistance = distance;
				nearestClusterCenter = clusterID;
			}
		}
		return nearestClusterCenter;
	}
	
	
	/**
	 * Returns the AlphaBetaNet's cluster ID for a given but internally known FeatureVector.<br>
	 * 'Internal' means, that there exists a FeatureVector v and the parameter is equivalent and also the same
	 * object. For example: v.equals(vv) and v == vv
	 * 
	 * @param featureVector
	 * @return
	 */
	public int classifyInternal(FeatureVector featureVector)
	{
		// nearest center is not necessarily the respective center (due to initial merges, i.e.)
		
		Iterator<Entry<Integer, Set<FeatureVector>>> iterator = m_clusters.entrySet().iterator();
		// contains uses FeatureVector.equals, which compares the uri only, so a different object
		// with the same uri is found too.
		while (iterator.hasNext())
		{
			Entry<Integer, Set<FeatureVector>> entry = iterator.next();
			if (entry.getValue().contains(featureVector))
			{
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("The given FeatureVector is not internal! classifyExternal() " +
										   "should be used.");
	}
	
	
	/**
	 * Returns the parameter alpha of the AlphaBetaNet.
	 * 
	 * @return
	 */
	public double getAlpha()
	{
		return m_alpha;
	}
	
	
	/**
	 * Returns the parameter beta of the AlphaBetaNet.
	 * 
	 * @return
	 */
	public double getBeta()
	{
		return m_beta;
	}
	
	
	/**
	 * Returns the FeatureVectors of all currently existing cluster centers of the AlphaBetaNet.
	 * 
	 * @return
	 */
	public Set<FeatureVector> getClusterCenters()
	{
		// Returns a copy, so changes to the result do not affect the clusterer.
		Set<FeatureVector> centers = new HashSet<FeatureVector>();
		centers.addAll(m_clusterCenters.values());
		return centers;
	}
	

	public int getMaxK()
	{
		return m_maxK;
	}

	
	/**
	 * Returns the current number of clusters of the AlphaBetaNet.
	 * 
	 * @return
	 */
	public int numberOfClusters()
	{
		return m_clusters.size();
	}
	
	
	/**
	 * Returns the member FeatureVectors of the AlphaBetaNet's cluster with ID clusterID.
	 * Returns null, if the clusterID does not exist.
	 * 
	 * @param clusterID
	 * @return
	 */
	public Set<FeatureVector> getCluster(int clusterID)
	{
		// Returns the live member set, not a copy.
		return m_clusters.get(clusterID);
	}

	
	/**
	 * Returns the member FeatureVectors of the AlphaBetaNet's cluster belonging to clusterCenter.
	 * Returns null, if the delivered {@link FeatureVector} is not a cluster center (anymore).
	 */
	public Set<FeatureVector> getCluster(FeatureVector clusterCenter)
	{		
		// nearest center is not necessarily the respective center (due to initial merges)
		Iterator<Entry<Integer, FeatureVector>> iterator = m_clusterCenters.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<Integer, FeatureVector> entry = iterator.next();
			// equals compares the uri only.
			if (entry.getValue().equals(clusterCenter))
			{
				return m_clusters.get(entry.getKey());
			}
		}
		return null;
	}

	
	/**
	 * Returns the cluster center of the AlphaBetaNet's cluster with ID clusterID.
	 * 
	 * @param clusterID
	 * @return
	 */
	public FeatureVector getClusterCenter(int clusterID)
	{
		return m_clusterCenters.get(clusterID);
	}


	/**
	 * Returns a set of all clusters IDs in the AlphaBetaNet.
	 */
	public Set<Integer> getClusterIDs()
	{
		// This is the live key set of the cluster map, not a copy. It changes as clusters are
		// added or merged.
		return m_clusters.keySet();
	}


	/**
	 * Returns a new valid ID for a new cluster.
	 * 
	 * @return
	 */
	private int getNewClusterID()
	{
		// Pre-increment, so the first ID is 1, which setInitialD relies on.
		return ++m_maxClusterID;
	}
	

}
