package clustering;

import xxl.core.functions.Function;

/**
 * This interface specifies the methods that have to be provided by a clustering
 * algorithm implementation if the number of clusters has to be provided by external
 * calls.
 */

public interface KMeansClustering {

	/**
	 * Invokes the clustering algorithm for the given number of clusters.
	 * It firstly calls the {@link #initialize} method and then starts the iteration.
	 * When the iteration has finished the specified {@link clustering.KMeansState}
	 * object is returned.
	 */
	public KMeansState invokeKMeans (Object[] data, int dataCount, int clusterCount);


	/**
	 * This method initializes the given instance of the <tt>KMeansState</tt> class
	 * and should be called by the {@link #invokeKMeans} method before the computation
	 * of intitial memberships is done.
	 * All components of the state object excepting the <tt>int cluster</tt> variable
	 * has to be initialized by this method.
	 */
	public void initialize (KMeansState state);


	/**
	 * This method computes crisp cluster memberships given by the current cluster
	 * centers computed by the clustering algorithm (these centers are specified in
	 * <tt>state.kMeans</tt>). The computed memberships have to be written to
	 * <tt>state.cluster</tt>.
	 */
	public int computeMemberships (KMeansState state);


	/**
	 * This method computes cluster means/centers from the data and the given
	 * memberships by the clustering algorithm.
	 * These computed means have to to be written into <tt>state.kMeans</tt>.
	 * The used membership given by the clustering result specified in <tt>state</tt>
	 * depend on the optimization algorithm in that the means should be computed.
	 */
	public void computeClusterCenters (KMeansState state);


	/**
	 * Computes the validity of the given clustering result and writes it into
	 * state.validity. This is required because the
	 * clustering algorithm does not know if a cluster result is better if it has a greater
	 * or lower validity.
	 */
	public double computeValidity (KMeansState state);


	/**
	 * Returns the message passed distance that is used by this KMeansClustering
	 * to measure deviations between arbitrary objects under a given similarity measure.
	 */
	public Distance getDistance();


	/**
	 * Returns an standard implementation of the copy method for the objects the
	 * clustering uses to compute the means. Thus this method returns <tt>null</tt>
	 * if the default implementations of the objects the clustering uses are not
	 * available.
	 */
	public Function getCopyFunction ();

}
