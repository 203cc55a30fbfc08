package clustering;

import xxl.core.functions.Function;

/**
 * This interface specifies the methods that have to be provided by a clustering
 * algorithm implementation if the number of clusters has to be provided by external
 * calls.
 */

public interface FuzzyKMeansClustering {

	/**
	 * Returns the message passed distance that is used by this FuzzyKMeansClustering
	 * to measure deviations between arbitrary objects under a given similarity measure.
	 */
	public Distance getDistance();
	/**
	 * Returns the fuzzifyer that is used for the computation of the clusters.
	 */
	public double getFuzzifier();
	/**
	 * This method initializes the given instance of the <tt>FuzzyKMeansState</tt> class
	 * and should be called by the {@link #invokeFuzzyKMeans} method before the computation
	 * of intitial memberships is done.
	 * All components of the state object excepting the <tt>int cluster</tt> variable
	 * has to be initialized by this method. 
	 */
	public void initialize (FuzzyKMeansState state);


	/**
	 * Invokes the clustering algorithm for the given number of clusters.
	 * It firstly calls the {@link #initialize} method and then starts the iteration.
	 * When the iteration has finished the specified {@link clustering.FuzzyKMeansState}
	 * object is returned.
	 */
	public FuzzyKMeansState invokeFuzzyKMeans (Object[] data, int dataCount, int clusterCount, double threshold);


	/**
	 * This method computesfuzzy cluster memberships given by the current fuzzy cluster
	 * centers specified in state.kMeans. The computed memberships have to be written into
	 * 'state.fuzzyCluster'.
	 */
	public void computeMemberships (FuzzyKMeansState state);


	/**
	 * This method computes membership degrees for the particular <code>data</code>
	 * depending on the specified <code>cluster means</code>.
	 *
	 * @param kMeans an array of cluster means (cluster centers)
	 * @param clusterCount the number of cluster means
	 * @param data an array of data, for which the membership degrees should be computed
	 * @return membership degrees of dimension data.length*cluster.length
	 */
	public double[][] computeMembership (Object[] kMeans, int clusterCount, Object[] data);


	/**
	 * This method computes a membership degree for the particular <code>data</code>
	 * depending on the specified <code>cluster mean</code>.
	 *
	 * @param kMeans an array of cluster means (cluster centers)
	 * @param clusterCount the number of cluster means
	 * @param data a data object, for which the membership degrees should be computed
	 * @return membership degrees of dimension
	 */
	public double[] computeMembership (Object[] kMeans, int clusterCount, Object data);


	/**
	 * This method computes fuzzy cluster means/centers from the data and the given
	 * fuzzy memberships by the clustering algorithm.
	 * These computed means have to to be written into <tt>state.kMeans</tt>.
	 * The used membership given by the clustering result specified in <tt>state</tt>
	 * depend on the optimization algorithm in that the means should be computed.
	 */
	public void computeClusterCenters (FuzzyKMeansState state);


	/**
	 * Computes the validity of the given fuzzy clustering result and writes it into
	 * state.validity. This is required because the
	 * clustering algorithm does not know if a cluster result is better if it has a greater
	 * or lower validity.
	 */
	public double computeValidity (FuzzyKMeansState state);


	/** Returns the objective function for this clustering. */
	public double computeObjective (FuzzyKMeansState state);


	/**
	 * Returns an standard implementation of the copy method for the objects the
	 * clustering uses to compute the means. Thus this method returns <tt>null</tt>
	 * if the default implementations of the objects the clustering uses are not
	 * available.
	 */
	public Function getCopyFunction ();

}
